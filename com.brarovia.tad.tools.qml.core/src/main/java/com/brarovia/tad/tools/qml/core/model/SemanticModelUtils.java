package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Rules for adding objects to the document model, shared by the outline and the visual editor.
 * <p>
 * An object may be added only for a component that is not abstract and is imported into the
 * file. A property takes it when the property is neither read-only nor grouped and its type
 * allows the component. An array value based property must have an array type or be the default
 * property; a single valued property must not hold an object yet. The root object must derive
 * from the root base component.
 */
public class SemanticModelUtils {

	/**
	 * CHECK only tells whether the object could be added and leaves the model unchanged.
	 */
	public enum InsertionAction {
		CHECK, CHECK_AND_ADD
	}

	/**
	 * Which properties of a component may take a new object.
	 */
	public enum AllowanceKind {
		/**
		 * Any property but overly generic ones, e.g. attachedObjects taking any object. The
		 * default property is never considered overly generic.
		 */
		TOO_GENERIC_NOT_ALLOWED,
		/**
		 * Only the attachedObjects property.
		 */
		ATTACHED_OBJECTS_ONLY
	}

	/**
	 * The outcome of an add or of its check.
	 */
	public static final class InsertionResult {

		private final boolean allowed;
		private final IComponent createdObject;

		private InsertionResult(boolean allowed, IComponent createdObject) {
			this.allowed = allowed;
			this.createdObject = createdObject;
		}

		public boolean isAllowedToCreate() {
			return allowed;
		}

		/**
		 * Null for a check or a refused add.
		 */
		public IComponent getCreatedObject() {
			return createdObject;
		}

		/**
		 * Makes the created object the model's selection and returns its AST element. Null, and
		 * nothing selected, when no object was created.
		 */
		public ASTElement selectCreatedObject(String selectionSourceID) {
			if (createdObject == null || !createdObject.isConnectedToModel()) {
				return null;
			}
			IModel model = createdObject.getModel();
			model.setSelection(createdObject, selectionSourceID);
			return model.getContext().getASTElementFor(createdObject);
		}
	}

	private static final String ATTACHED_OBJECTS_ID = "attachedObjects"; //$NON-NLS-1$

	private static final InsertionResult REFUSED = new InsertionResult(false, null);

	private static final InsertionResult ALLOWED = new InsertionResult(true, null);

	/**
	 * The components from the root down to the given one. Empty for null.
	 */
	public static List<IComponent> gatherComponentsUpToRoot(IComponent component) {
		LinkedList<IComponent> list = new LinkedList<IComponent>();
		while (component != null) {
			list.addFirst(component);
			Object owner = component.getOwner();
			// Climbs from the component value through any array value to the property.
			while (owner instanceof IValue) {
				owner = ((IValue) owner).getOwner();
			}
			component = owner instanceof IProperty ? ((IProperty) owner).getOwner() : null;
		}
		return list;
	}

	/**
	 * The array value holding the component, or null when it is not an array item.
	 */
	public static IArrayValue getOwnerArrayValue(IComponent component) {
		if (component != null && component.getOwner() instanceof IComponentValue) {
			IValueOwner valueOwner = ((IComponentValue) component.getOwner()).getOwner();
			if (valueOwner instanceof IArrayValue) {
				return (IArrayValue) valueOwner;
			}
		}
		return null;
	}

	public static InsertionResult addComponentInfoToRoot(IQMLModelContext context, IComponentInfo componentInfo,
			InsertionAction insertionAction) {
		IModelInfo modelInfo = context.getModelInfo();
		IModel model = context.getModel();
		if (!isCreatable(modelInfo, componentInfo) || model.getRootComponent() != null) {
			return REFUSED;
		}
		IComponentInfo rootBase = modelInfo.getRootBaseComponentInfo();
		if (rootBase != null && !componentInfo.isOrIsDerivedFrom(rootBase)) {
			return REFUSED;
		}
		if (insertionAction == InsertionAction.CHECK) {
			return ALLOWED;
		}
		return new InsertionResult(true, model.createRootComponent(componentInfo));
	}

	public static InsertionResult addPaletteItemToRoot(IQMLModelContext context, IPaletteItemInfo paletteItem,
			InsertionAction insertionAction) {
		IComponentInfo componentInfo = PaletteItemInfoUtil.getFirstVisibleOrFirst(context.getModelInfo(), paletteItem);
		return addComponentInfoToRoot(context, componentInfo, insertionAction);
	}

	/**
	 * Appends to an array value based property, otherwise sets the property's value.
	 */
	public static InsertionResult addComponentInfoToProperty(IProperty property, IComponentInfo componentInfo,
			InsertionAction insertionAction) {
		if (!accepts(property, componentInfo, false)) {
			return REFUSED;
		}
		if (insertionAction == InsertionAction.CHECK) {
			return ALLOWED;
		}
		IComponent created = property.isArrayValueBased()
				? ((IArrayValue) property.getValue()).addComponentValue(componentInfo)
				: property.setComponentValue(componentInfo);
		return new InsertionResult(true, created);
	}

	public static InsertionResult addPaletteItemToProperty(IProperty property, IPaletteItemInfo paletteItem,
			InsertionAction insertionAction) {
		IComponentInfo componentInfo = property == null ? null
				: PaletteItemInfoUtil.getFirstVisibleOrFirst(getModelInfo(property), paletteItem);
		return addComponentInfoToProperty(property, componentInfo, insertionAction);
	}

	/**
	 * Adds to the first property that accepts the component, the default property if it does.
	 */
	public static InsertionResult addComponentInfoToComponent(IComponent component, IComponentInfo componentInfo,
			AllowanceKind allowanceKind, InsertionAction insertionAction) {
		List<IProperty> propertyList = getPropertiesThatAcceptComponentInfo(component, componentInfo, allowanceKind);
		if (propertyList == null || propertyList.isEmpty()) {
			return REFUSED;
		}
		return addComponentInfoToProperty(propertyList.get(0), componentInfo, insertionAction);
	}

	public static InsertionResult addPaletteItemToComponent(IComponent component, IPaletteItemInfo paletteItem,
			AllowanceKind allowanceKind, InsertionAction insertionAction) {
		IComponentInfo componentInfo = component == null ? null
				: PaletteItemInfoUtil.getFirstVisibleOrFirst(getModelInfo(component), paletteItem);
		return addComponentInfoToComponent(component, componentInfo, allowanceKind, insertionAction);
	}

	/**
	 * Inserts into the array value holding the target, just before it.
	 */
	public static InsertionResult addPaletteItemBeforeTargetComponent(IComponent target, IPaletteItemInfo paletteItem,
			InsertionAction insertionAction) {
		return addPaletteItemNextTo(target, paletteItem, 0, insertionAction);
	}

	/**
	 * Inserts into the array value holding the target, just after it.
	 */
	public static InsertionResult addPaletteItemAfterTargetComponent(IComponent target, IPaletteItemInfo paletteItem,
			InsertionAction insertionAction) {
		return addPaletteItemNextTo(target, paletteItem, 1, insertionAction);
	}

	private static InsertionResult addPaletteItemNextTo(IComponent target, IPaletteItemInfo paletteItem, int shift,
			InsertionAction insertionAction) {
		IArrayValue arrayValue = getOwnerArrayValue(target);
		if (arrayValue == null || !(arrayValue.getOwner() instanceof IProperty)) {
			return REFUSED;
		}
		IProperty property = (IProperty) arrayValue.getOwner();
		IComponentInfo componentInfo = PaletteItemInfoUtil.getFirstVisibleOrFirst(getModelInfo(property), paletteItem);
		if (!accepts(property, componentInfo, false)) {
			return REFUSED;
		}
		if (insertionAction == InsertionAction.CHECK) {
			return ALLOWED;
		}
		// The new object is appended, then moved next to the target.
		IComponent created = arrayValue.addComponentValue(componentInfo);
		IValue createdValue = (IComponentValue) created.getOwner();
		List<IValue> valueList = new ArrayList<IValue>(arrayValue.getValueList());
		valueList.remove(createdValue);
		valueList.add(valueList.indexOf(target.getOwner()) + shift, createdValue);
		arrayValue.reorder(valueList);
		return new InsertionResult(true, created);
	}

	/**
	 * The properties of the component that take an object of that component, the default property
	 * first. Null when the component or the component info is null.
	 */
	public static List<IProperty> getPropertiesThatAcceptComponentInfo(IComponent component, IComponentInfo componentInfo,
			AllowanceKind allowanceKind) {
		if (component == null || componentInfo == null) {
			return null;
		}
		List<IProperty> propertyList = new ArrayList<IProperty>();
		for (IProperty property : component.getPropertyList()) {
			boolean accepted;
			if (allowanceKind == AllowanceKind.ATTACHED_OBJECTS_ONLY) {
				accepted = ATTACHED_OBJECTS_ID.equals(property.getPropertyInfo().getPropertyID())
						&& accepts(property, componentInfo, false);
			} else {
				accepted = accepts(property, componentInfo, !property.isDefaultProperty());
			}
			if (accepted) {
				if (property.isDefaultProperty()) {
					propertyList.add(0, property);
				} else {
					propertyList.add(property);
				}
			}
		}
		return propertyList;
	}

	private static boolean accepts(IProperty property, IComponentInfo componentInfo, boolean refuseTooGeneric) {
		if (property == null || !isCreatable(getModelInfo(property), componentInfo)) {
			return false;
		}
		IPropertyInfo propertyInfo = property.getPropertyInfo();
		ITypeInfo typeInfo = propertyInfo.getTypeInfo();
		if (propertyInfo.isReadOnly() || propertyInfo.isGroupedProperty() || !typeInfo.isComponentInfoAllowed(componentInfo)) {
			return false;
		}
		if (refuseTooGeneric && isTooGeneric(typeInfo)) {
			return false;
		}
		if (property.isArrayValueBased()) {
			return typeInfo.isArray() || property.isDefaultProperty();
		}
		return !(property.getValue() instanceof IComponentValue);
	}

	private static boolean isCreatable(IModelInfo modelInfo, IComponentInfo componentInfo) {
		return modelInfo != null && componentInfo != null && !componentInfo.isAbstract()
				&& modelInfo.isVisibleComponentInfo(componentInfo, Scope.QML);
	}

	/**
	 * A type taking anything, or any object of a component at the top of the hierarchy.
	 */
	private static boolean isTooGeneric(ITypeInfo typeInfo) {
		if (typeInfo.isVariant()) {
			return typeInfo.getVariantTypeInfoList().isEmpty();
		}
		IComponentInfo componentInfo = typeInfo.getComponentInfoOrNull();
		return componentInfo != null && componentInfo.getSuperComponentInfoList().isEmpty();
	}

	private static IModelInfo getModelInfo(IAtom atom) {
		return atom.getModel().getContext().getModelInfo();
	}
}
