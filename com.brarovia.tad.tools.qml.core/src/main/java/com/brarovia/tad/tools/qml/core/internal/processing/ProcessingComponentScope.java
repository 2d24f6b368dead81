/*
 * Walks the body of one QML object on behalf of the component hosting it, and decides for each
 * property declaration and named value whether it is kept, retyped, walked further or marked for
 * removal in the shared ProcessingContext. Property declarations first record alias or GUI-typed
 * declarations, then pass their initializer to a ProcessingQMLPropertyScope whose constraint
 * depends on what the property name resolves to. Unnamed child objects go into the host's default
 * property or, through a nested scope, into a grouped property. Other named values survive only
 * when they resolve to a property or signal of the host, or to an attached property. Every visit
 * returns SKIP, so deeper nodes are reached only through the scopes started here.
 */
package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

public class ProcessingComponentScope extends ASTVisitor.Adapter {
	private final ProcessingContext context;
	/**
	 * Component whose property and signal declarations decide what survives; for a grouped
	 * property it is the group's component type.
	 */
	private final IBaseComponentInfo hostingComponent;

	public ProcessingComponentScope(ProcessingContext context, IBaseComponentInfo hostingComponent) {
		super();
		this.context = context;
		this.hostingComponent = hostingComponent;
	}

	public ASTVisitor.State visit(ASTQMLProperty property) {

		ASTName propertyType = ASTQMLPropertyType.getTypeName(property.getPropertyType());
		if (propertyType != null) {
			String propertyTypeID = propertyType.getID();
			// Alias properties are only queued here, because resolveAliasProperties judges them
			// after the whole document has been walked; an alias is never retyped by the next
			// branch.
			if ("alias".equals(propertyTypeID)) {
				context.addUnresolvedAliasProperty(property);
			} else if (context.isQtGuiType(propertyTypeID)) {
				context.replaceWithVariantType(property);
			}
		}

		ASTExpression propertyValue = property.getPropertyValue();
		if (propertyValue != null) {

			// A name resolving to a component passes that component as the constraint, a property
			// passes its type, and anything else walks the value with no constraint.
			IAtomInfo atomInfo = context.resolveAtomInfoForLastPart(property.getPropertyName());
			if (atomInfo instanceof IComponentInfo) {
				propertyValue.accept(new ProcessingQMLPropertyScope(context, null, (IComponentInfo) atomInfo));
			} else if (atomInfo instanceof IPropertyInfo) {
				propertyValue.accept(new ProcessingQMLPropertyScope(context, ((IPropertyInfo) atomInfo).getTypeInfo(),
						null));
			} else {
				propertyValue.accept(new ProcessingQMLPropertyScope(context, null, null));
			}
		}
		return ASTVisitor.State.SKIP;
	}

	@Override
	public ASTVisitor.State visit(ASTQMLNamedValue namedValue) {

		// Default named values carry an unnamed child object, so the cast below assumes the value
		// is an ASTQMLObject or null.
		if (namedValue.isDefault()) {
			ASTQMLObject value = (ASTQMLObject) namedValue.getValue();
			ASTName objectID = value != null ? value.getObjectID() : null;
			// Without an object ID there is nothing to resolve the child's type from, so it is
			// dropped.
			if (objectID == null) {
				context.removeNamedValue(namedValue);
			} else {
				IAtomInfo resolvedInfo = context.resolveAtomInfoForLastPart(objectID);
				if (resolvedInfo instanceof IBaseComponentInfo) {
					IPropertyInfo defaultPropertyInfo = hostingComponent.getDefaultPropertyInfo();
					if (defaultPropertyInfo == null) {
						context.removeNamedValue(namedValue);
					} else {

						context.processObjectAsComponent(hostingComponent, defaultPropertyInfo,
								defaultPropertyInfo.getTypeInfo(), null, value);
					}
					return ASTVisitor.State.SKIP;
				} else if (resolvedInfo instanceof IPropertyInfo) {
					IPropertyInfo propertyInfo = (IPropertyInfo) resolvedInfo;
					if (!propertyInfo.isGroupedProperty()) {
						context.removeNamedValue(namedValue);
					} else if (hostingComponent.getPropertyInfoOrNullFor(propertyInfo.getPropertyID()) == null) {
						context.removeNamedValue(namedValue);
					} else {
						IComponentInfo groupPropertyComponentInfo = propertyInfo.getTypeInfo().getComponentInfoOrNull();
						if (groupPropertyComponentInfo == null) {
							context.removeNamedValue(namedValue);
						} else {
							value.accept(new ProcessingComponentScope(context, groupPropertyComponentInfo));
							return ASTVisitor.State.SKIP;
						}
					}
				} else {

					// An unresolved lowercase ID is treated as grouped-property syntax and removed
					// rather than being pushed into the default property.
					if (hasGroupPropertySyntax(namedValue)) {
						context.removeNamedValue(namedValue);
						return ASTVisitor.State.SKIP;
					}

					IPropertyInfo defaultPropertyInfo = hostingComponent.getDefaultPropertyInfo();
					if (defaultPropertyInfo == null) {
						context.removeNamedValue(namedValue);
						return ASTVisitor.State.SKIP;
					}

					// Unresolved capitalized objects still go through the default property, where
					// processObjectAsComponent may swap them for a replacement component or remove
					// them.
					context.processObjectAsComponent(hostingComponent, defaultPropertyInfo,
							defaultPropertyInfo.getTypeInfo(), null, value);
					return ASTVisitor.State.SKIP;
				}
			}
			return ASTVisitor.State.SKIP;
		}

		ASTName astName = namedValue.getName();
		ASTExpression value = namedValue.getValue();

		// An id binding registers the hosting component under that ID and is always kept.
		if (astName != null && "id".equals(astName.getID())) {
			context.addComponentID(value, hostingComponent);
			return ASTVisitor.State.SKIP;
		}

		IAtomInfo firstPartResolvedInfo = context.resolveAtomInfoForFirstPart(astName);
		IAtomInfo lastPartResolvedInfo = context.resolveAtomInfoForLastPart(astName);

		// For a qualified name such as a.b the first part resolves a and the last part b; for a
		// simple name both lookups resolve the same name.
		boolean isAttachedProperty = firstPartResolvedInfo != null
				&& context.getModelInfo().getAttachedPropertyInfoList().contains(firstPartResolvedInfo);

		if (lastPartResolvedInfo instanceof IPropertyInfo) {
			IPropertyInfo resolvedPropertyInfo = (IPropertyInfo) lastPartResolvedInfo;
			// For a simple name the first and last parts are the same property, so this also
			// accepts the host's own properties, not just dotted ones.
			if (isAttachedProperty || (firstPartResolvedInfo instanceof IPropertyInfo && hostingComponent
					.getPropertyInfoOrNullFor(((IPropertyInfo) firstPartResolvedInfo).getPropertyID()) != null)) {
				if (value != null) {
					value.accept(new ProcessingPropertyScope(context, hostingComponent, resolvedPropertyInfo));
				}
				return ASTVisitor.State.SKIP;
			}
		}

		if (lastPartResolvedInfo instanceof ISignalInfo) {
			ISignalInfo resolvedSignalInfo = (ISignalInfo) lastPartResolvedInfo;
			// Signal handlers are kept when they are attached or the host declares the signal, and
			// their bodies are not walked.
			if (isAttachedProperty
					|| hostingComponent.getSignalInfoOrNullFor(resolvedSignalInfo.getSignalID()) != null) {
				return ASTVisitor.State.SKIP;
			}
		}

		// Anything unresolved or foreign to the host is removed, except the size bindings kept on
		// Control replacements.
		context.removeNamedValueExceptControl(namedValue);
		return ASTVisitor.State.SKIP;
	}

	/**
	 * True only for a default named value whose object ID starts with a lowercase letter, so
	 * "anchors" gives true while "Rectangle", an empty ID or a null ID give false.
	 */
	private boolean hasGroupPropertySyntax(ASTQMLNamedValue namedValue) {
		if (namedValue.isDefault()) {
			ASTExpression value = namedValue.getValue();
			if (value instanceof ASTQMLObject) {
				ASTQMLObject object = (ASTQMLObject) value;
				ASTName objectID = object.getObjectID();
				if (objectID != null) {
					String id = objectID.getID();
					if (id != null && id.length() > 0 && Character.isLowerCase(id.charAt(0))) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
