/*
 * Resolves the names of a QML file part by part and offers names as completion proposals, with one
 * context per scope. A lookup starts in a SCOPE or OBJECT context. Each SemanticInfo that resolve
 * returns carries the member context in which the next dotted part is looked up, so "a.b.c" walks
 * from one context to the next. resolve and propose switch on the same mode and consult the same
 * sources in a similar order, so the names offered follow the names resolved. The QMLSemantics
 * supplies model info, ids, variables, scope objects and cached enums, and every field here is
 * final.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.IASTAssistHandler;
import com.brarovia.tad.tools.qml.core.IASTAssistHandler.Relevance;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo.Kind;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A scope names are looked up in: the binding names of an object, the members of a value, what a
 * type name, enum or import alias gives access to, or what JavaScript code sees at an element.
 * It also offers its names as proposals.
 */
public class ResolutionContext {

	/**
	 * Decides which fields a context reads: component for OBJECT, MEMBERS and STATIC, enumInfo for
	 * ENUM, prefix for NAMESPACE, and element for SCOPE.
	 */
	enum Mode {
		/** Binding names of an object: properties, signal handlers, attached properties, "id". */
		OBJECT,
		/** Members of a value: properties, signals and invokables. */
		MEMBERS,
		/** What a type name gives access to: the values of its enums. */
		STATIC,
		/**
		 * The values of a single enum, as created when code names the enum directly.
		 */
		ENUM,
		/** The components of an imported library alias. */
		NAMESPACE,
		/** The names JavaScript code sees at an element. */
		SCOPE,
		IDS
	}

	private static final String ID = "id"; //$NON-NLS-1$

	/**
	 * Globals of the JavaScript engine, known without type information.
	 */
	private static final Set<String> JS_GLOBALS = new HashSet<String>(Arrays.asList("Array", "Boolean", "Date", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"Error", "Function", "Infinity", "JSON", "Math", "NaN", "Number", "Object", "Qt", "RegExp", "String", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"arguments", "console", "decodeURI", "decodeURIComponent", "encodeURI", "encodeURIComponent", "escape", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"eval", "isFinite", "isNaN", "parseFloat", "parseInt", "print", "qsTr", "qsTranslate", "undefined", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"unescape")); //$NON-NLS-1$

	/**
	 * Members every object has in JavaScript.
	 */
	private static final Set<String> OBJECT_MEMBERS = new HashSet<String>(Arrays.asList("destroy", "toString")); //$NON-NLS-1$ //$NON-NLS-2$

	final QMLSemantics semantics;
	private final Mode mode;
	/**
	 * Null for SCOPE, ENUM and NAMESPACE contexts, which never read it; toString checks for this.
	 */
	private final IBaseComponentInfo component;
	private final IEnumInfo enumInfo;
	/**
	 * The grouped or attached property whose members these are, or null.
	 */
	private final IPropertyInfo group;
	/**
	 * The name of the group or the alias followed by '.', otherwise "".
	 */
	private final String prefix;
	/**
	 * The object being bound, which is handed to filters and to nested group contexts; null for
	 * member contexts built from a value type.
	 */
	private final ASTQMLObject object;
	/**
	 * Set only for SCOPE contexts, where it anchors the lookups of variables and of the scope
	 * object.
	 */
	private final ASTElement element;

	ResolutionContext(QMLSemantics semantics, Mode mode, IBaseComponentInfo component, IEnumInfo enumInfo,
			IPropertyInfo group, String prefix, ASTQMLObject object, ASTElement element) {
		this.semantics = semantics;
		this.mode = mode;
		this.component = component;
		this.enumInfo = enumInfo;
		this.group = group;
		this.prefix = prefix;
		this.object = object;
		this.element = element;
	}

	/**
	 * A group such as a font property yields the prefix "font.", while a plain object yields "".
	 */
	static ResolutionContext forObject(QMLSemantics semantics, IBaseComponentInfo component, IPropertyInfo group,
			ASTQMLObject object) {
		return new ResolutionContext(semantics, Mode.OBJECT, component, null, group,
				group != null ? group.getQMLName() + '.' : "", object, null); //$NON-NLS-1$
	}

	static ResolutionContext forMembers(QMLSemantics semantics, IBaseComponentInfo component, IPropertyInfo group,
			ASTQMLObject object) {
		return new ResolutionContext(semantics, Mode.MEMBERS, component, null, group,
				group != null ? group.getQMLName() + '.' : "", object, null); //$NON-NLS-1$
	}

	/**
	 * The members of a value of that type, or null when they are unknown.
	 */
	static ResolutionContext forValue(QMLSemantics semantics, ITypeInfo type, IPropertyInfo property) {
		// Arrays and types without a component have no members, so a dotted part after an
		// array-valued name resolves to nothing.
		IComponentInfo componentInfo = type != null && !type.isArray() ? type.getComponentInfoOrNull() : null;
		if (componentInfo == null) {
			return null;
		}
		// The property becomes the group only when it is grouped, so only then do the members
		// carry its name as prefix.
		return forMembers(semantics, componentInfo, property != null && property.isGroupedProperty() ? property : null, null);
	}

	static ResolutionContext forScope(QMLSemantics semantics, ASTElement element) {
		return new ResolutionContext(semantics, Mode.SCOPE, null, null, null, "", null, element); //$NON-NLS-1$
	}

	/**
	 * The prefix is an import alias followed by '.', as built in resolveInScope.
	 */
	static ResolutionContext forNamespace(QMLSemantics semantics, String prefix) {
		return new ResolutionContext(semantics, Mode.NAMESPACE, null, null, null, prefix, null, null);
	}

	boolean isScope() {
		return mode == Mode.SCOPE;
	}

	/**
	 * Looks the name up here. Null when it is not found.
	 * 
	 * @param part the name element, or null
	 * @param parent the preceding part, or null
	 */
	SemanticInfo resolve(String name, ASTExpression part, SemanticInfo parent) {
		IModelInfo modelInfo = semantics.getModelInfo();
		switch (mode) {
			case OBJECT: {
				// "id" is a binding name only at object level and never inside a group block; it
				// has no model info and takes the object-id type.
				if (group == null && ID.equals(name)) {
					return new QMLPropertyInitSemanticInfo(semantics, null, ITypeInfoRepository.QML_OBJECT_ID, parent, this,
							part, null);
				}
				// Properties are checked first, so a property hides a signal or attached name of
				// the same name.
				IPropertyInfo propertyInfo = Utils.find(component.getPropertyInfoList(), name, false);
				if (propertyInfo != null) {
					IComponentInfo groupInfo = propertyInfo.isGroupedProperty()
							? propertyInfo.getTypeInfo().getComponentInfoOrNull() : null;
					// A grouped property with a known component gets an OBJECT context for that
					// component, with itself as group and on the same object, so the next part is
					// resolved as a binding name under the prefix "font.".
					return new QMLPropertyInitSemanticInfo(semantics, propertyInfo, propertyInfo.getTypeInfo(), parent, this,
							part, groupInfo != null ? forObject(semantics, groupInfo, propertyInfo, object) : null);
				}
				ISignalInfo signalInfo = Utils.find(component.getSignalInfoList(), name, true);
				// A handler name is also accepted when the signal name derived from it maps,
				// through Utils.getPropertyID, to a property of the component; in that case the
				// SemanticInfo holds a null signal info.
				String signal = Utils.getSignalName(name);
				String changedProperty = signal != null ? Utils.getPropertyID(signal) : null;
				if (signalInfo != null || changedProperty != null
						&& Utils.find(component.getPropertyInfoList(), changedProperty, false) != null) {
					return new SemanticInfo(Kind.SIGNAL_HANDLER, signalInfo, null, parent, this, part, null);
				}
				// Attached names are looked up only outside groups (empty prefix) and only of
				// ATTACHED_PROPERTY_INFO kind, so context properties never resolve as binding
				// names.
				IPropertyInfo attached = prefix.isEmpty() ? semantics.findAttached(name) : null;
				return attached != null && attached.getKind() == IAtomInfo.Kind.ATTACHED_PROPERTY_INFO
						? attached(attached, parent, part, true) : null;
			}
			case MEMBERS:
				return member(component, name, part, parent, object, true);
			case STATIC:
				// Enums are searched in list order, and the first one holding a value of that name
				// wins.
				for (IEnumInfo info : component.getEnumInfoList()) {
					SemanticInfo value = enumValue(info, name, part, parent);
					if (value != null) {
						return value;
					}
				}
				return null;
			case ENUM:
				return enumValue(enumInfo, name, part, parent);
			case NAMESPACE:
				// For example, with the alias "QC" the prefix is "QC.", so "Button" is looked up
				// as the QML name "QC.Button".
				IBaseComponentInfo componentInfo = modelInfo.getComponentInfoOrNullForQMLName(prefix + name);
				return componentInfo != null ? component(componentInfo, part, parent) : null;
			case SCOPE:
				return resolveInScope(modelInfo, name, part, parent);
			default:
				return null;
		}
	}

	private SemanticInfo resolveInScope(IModelInfo modelInfo, String name, ASTExpression part, SemanticInfo parent) {
		// Precedence: JavaScript variables and parameters, then ids, then members of the scope
		// object and the root, then attached and context properties, context invokables, aliases
		// and engine globals, component names, and finally enums.
		SemanticInfo info = semantics.findVariable(element, name, part, parent, this);
		if (info == null) {
			info = semantics.idContext.resolveID(name, parent, this);
		}
		ASTQMLObject scopeObject = semantics.getScopeObject(element);
		ASTQMLObject root = semantics.getRootObject();
		// When the scope object is the root, the second slot is null so the root is not searched
		// twice; all=false keeps bare names from reaching enum values or destroy/toString.
		for (ASTQMLObject owner : new ASTQMLObject[] { scopeObject, root != scopeObject ? root : null }) {
			IBaseComponentInfo ownerInfo = owner != null ? semantics.getObjectComponent(owner) : null;
			// Once a name is found, later owners are skipped, so a member of the nearer object
			// hides a root member of the same name.
			if (info == null && ownerInfo != null) {
				info = member(ownerInfo, name, part, parent, owner, false);
			}
		}
		if (info != null) {
			return info;
		}
		// Here any entry of the attached list matches, context properties included; each gets a
		// MEMBERS context rather than an OBJECT one.
		IPropertyInfo attached = semantics.findAttached(name);
		if (attached != null) {
			return attached(attached, parent, part, false);
		}
		IInvokableInfo invokable = Utils.find(modelInfo.getContextInvokableInfoList(), name, false);
		if (invokable != null) {
			return invokable(invokable, part, parent);
		}
		// Script aliases and engine globals become opaque JavaScript objects with no member
		// context, so any further dotted parts stay unresolved.
		if (semantics.isScriptAlias(name) || JS_GLOBALS.contains(name)) {
			return new SemanticInfo(Kind.JS_OBJECT, null, ITypeInfoRepository.JAVASCRIPT_OBJECT, parent, this, part, null);
		}
		if (semantics.isLibraryAlias(name)) {
			return new SemanticInfo(Kind.NAMESPACE, null, null, parent, this, part, forNamespace(semantics, name + '.'));
		}
		// Component names are checked after aliases, so an alias hides a component with the same
		// QML name.
		IBaseComponentInfo componentInfo = modelInfo.getComponentInfoOrNullForQMLName(name);
		if (componentInfo != null) {
			return component(componentInfo, part, parent);
		}
		// findEnum matches only names with an uppercase first letter; the ENUM context lets the
		// next part name one of its values.
		IEnumInfo enumByName = semantics.findEnum(name);
		return enumByName == null ? null : new SemanticInfo(Kind.ENUM, enumByName, null, parent, this, part,
				new ResolutionContext(semantics, Mode.ENUM, null, enumByName, null, "", null, null)); //$NON-NLS-1$
	}

	/**
	 * A property, signal or invokable of the component; with all, also an enum value or a member
	 * every object has.
	 */
	private SemanticInfo member(IBaseComponentInfo info, String name, ASTExpression part, SemanticInfo parent,
			ASTQMLObject owner, boolean all) {
		// Order within a component: property, then signal, then invokable, then (with all) enum
		// value, then a common object member.
		IPropertyInfo propertyInfo = Utils.find(info.getPropertyInfoList(), name, false);
		if (propertyInfo != null) {
			ITypeInfo type = propertyInfo.getTypeInfo();
			// Passing the property lets forValue mark a grouped property as the group of its
			// members.
			ResolutionContext members = forValue(semantics, type, propertyInfo);
			return new SemanticInfo(Kind.REF_PROPERTY, propertyInfo, type, parent, this, part, members);
		}
		ISignalInfo signalInfo = Utils.find(info.getSignalInfoList(), name, false);
		if (signalInfo != null) {
			return new SemanticInfo(Kind.SIGNAL_EMIT, signalInfo, signalInfo.getReturnTypeInfo(), parent, this, part, null);
		}
		IInvokableInfo invokableInfo = Utils.find(info.getInvokableInfoList(), name, false);
		if (invokableInfo != null) {
			return invokable(invokableInfo, part, parent);
		}
		// Only the MEMBERS mode passes true; scope lookups pass false.
		if (all) {
			for (IEnumInfo enumInfo : info.getEnumInfoList()) {
				SemanticInfo value = enumValue(enumInfo, name, part, parent);
				if (value != null) {
					return value;
				}
			}
			if (OBJECT_MEMBERS.contains(name)) {
				return new SemanticInfo(Kind.JS_OBJECT, null, null, parent, this, part, null);
			}
		}
		return null;
	}

	private SemanticInfo invokable(IInvokableInfo info, ASTExpression part, SemanticInfo parent) {
		ITypeInfo type = info.getReturnTypeInfo();
		// The kind depends only on the class of the declaring component; the member context comes
		// from the return type, so a call's result can be dotted further.
		Kind kind = info.getDeclaringComponent() instanceof ObjectComponentInfo ? Kind.FUNCTION : Kind.INVOKABLE;
		return new SemanticInfo(kind, info, type, parent, this, part, forValue(semantics, type, null));
	}

	private SemanticInfo attached(IPropertyInfo info, SemanticInfo parent, ASTExpression part, boolean binding) {
		IComponentInfo componentInfo = info.getTypeInfo().getComponentInfoOrNull();
		// As a binding name, the attached members are binding names on the current object; in code
		// they are read as values, without an object.
		ResolutionContext members = componentInfo == null ? null
				: binding ? forObject(semantics, componentInfo, info, object) : forMembers(semantics, componentInfo, info, null);
		// Context properties reach this method from resolveInScope and become plain property
		// references.
		Kind kind = info.getKind() == IAtomInfo.Kind.ATTACHED_PROPERTY_INFO ? Kind.ATTACHED_PROPERTY : Kind.REF_PROPERTY;
		return new SemanticInfo(kind, info, info.getTypeInfo(), parent, this, part, members);
	}

	private SemanticInfo component(IBaseComponentInfo info, ASTExpression part, SemanticInfo parent) {
		// A type name opens a STATIC context, so "Type.Value" resolves to an enum value of that
		// component.
		return new SemanticInfo(Kind.COMPONENT, info, null, parent, this, part,
				new ResolutionContext(semantics, Mode.STATIC, info, null, null, "", null, null)); //$NON-NLS-1$
	}

	private SemanticInfo enumValue(IEnumInfo info, String name, ASTExpression part, SemanticInfo parent) {
		IEnumValueInfo value = Utils.find(info.getEnumValueInfoList(), name, false);
		return value == null ? null : new SemanticInfo(Kind.ENUM_VALUE, value,
				semantics.getTypeRepository().getTypeForAtomInfo(value), parent, this, part, null);
	}

	/**
	 * Offers the names of this scope to the handler. With parts, the dotted name typed so far, the
	 * proposals come from the scope its parts but the last lead to.
	 * 
	 * @param filter null accepts all
	 * @param inCode true in JavaScript code and values, false for binding names
	 */
	public void addProposals(QMLSemantics semantics, IASTAssistHandler handler, SemanticAnalyzer.Filter filter,
			String[] parts, boolean inCode) {
		ResolutionContext context = this;
		if (parts != null) {
			// The parts of the own prefix lead here already.
			int i = prefix.isEmpty() ? 0 : prefix.split("\\.").length; //$NON-NLS-1$
			// The last part is the partial word being completed, so it is never resolved.
			for (; i < parts.length - 1 && context != null; i++) {
				SemanticInfo info = context.resolve(parts[i], null, null);
				// A part that does not resolve, or that has no member context, ends the walk with
				// null, and then nothing is proposed.
				context = info != null ? info.getMemberContext() : null;
			}
		}
		if (context != null) {
			context.propose(handler, filter, inCode);
		}
	}

	void propose(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, boolean inCode) {
		IModelInfo modelInfo = semantics.getModelInfo();
		switch (mode) {
			case OBJECT:
				// Each property goes through proposeProperty, which consults the filter and
				// computes the type match.
				for (IPropertyInfo info : component.getPropertyInfoList()) {
					proposeProperty(handler, filter, info, object, inCode);
				}
				// Signals are offered at top level and in attached groups, but not inside a plain
				// grouped property.
				if (group == null || group.getKind() != IAtomInfo.Kind.PROPERTY_INFO) {
					for (ISignalInfo info : component.getSignalInfoList()) {
						if (accept(filter, info, object)) {
							handler.insertAsSignal(info.getQMLFunctionName(), info.getQMLName(), info.getParameterInfoList(),
									inCode, Relevance.SIGNAL, info);
						}
					}
				}
				// Attached properties (not context properties) and "id" are offered only at top
				// level, matching what resolve accepts.
				if (group == null) {
					proposeAttached(handler, filter, inCode, false);
					if (filter == null || filter.accept(ID)) {
						handler.insertAsPropertyWithIDInfo(ID, prefix, false, inCode, null, Relevance.PROPERTY, false);
					}
				}
				break;
			case MEMBERS:
				proposeMembers(handler, filter, component, object, inCode);
				break;
			case STATIC:
				for (IEnumInfo info : component.getEnumInfoList()) {
					proposeValues(handler, filter, info);
				}
				break;
			case ENUM:
				proposeValues(handler, filter, enumInfo);
				break;
			case NAMESPACE:
				for (IComponentInfo info : modelInfo.getComponentInfoList()) {
					String name = modelInfo.getFirstQMLNameForComponentInfo(info);
					if (name != null && modelInfo.getComponentInfoOrNullForQMLName(prefix + name) == info) {
						handler.insertAsObjectName(info);
					}
				}
				break;
			case SCOPE:
				// Variables come first, innermost declarations first, in the order getVariables
				// builds; the match passed on is the one that filter.accept(name) has just stored.
				for (String name : semantics.getVariables(element).keySet()) {
					if (filter == null || filter.accept(name)) {
						handler.insertAsWordWithVarImage(name, filter != null ? filter.getLastTypeMatch() : null,
								Relevance.JS_VAR);
					}
				}
				semantics.idContext.propose(handler, filter, inCode);
				ASTQMLObject scopeObject = semantics.getScopeObject(element);
				ASTQMLObject root = semantics.getRootObject();
				// Same owner order as resolveInScope, but here both owners are proposed instead of
				// only the first that matches.
				for (ASTQMLObject owner : new ASTQMLObject[] { scopeObject, root != scopeObject ? root : null }) {
					IBaseComponentInfo ownerInfo = owner != null ? semantics.getObjectComponent(owner) : null;
					if (ownerInfo != null) {
						proposeMembers(handler, filter, ownerInfo, owner, inCode);
					}
				}
				// Unlike binding names, code can also use context properties, so they are included
				// here.
				proposeAttached(handler, filter, inCode, true);
				for (IInvokableInfo info : modelInfo.getContextInvokableInfoList()) {
					proposeInvokable(handler, filter, info, null, inCode);
				}
				// Aliases are offered without consulting the filter and without a type match.
				for (String alias : semantics.getAliases()) {
					handler.insertAsWordWithVarImage(alias, null, Relevance.JS_VAR);
				}
				// When the handler expects an enum type, the values of that enum are offered as a
				// direct match.
				ITypeInfo required = handler.getReqType();
				if (required != null && required.getEnumInfoOrNull() != null) {
					handler.insertAsEnum(required.getEnumInfoOrNull(), TypeMatch.DIRECT);
				}
				break;
			default:
				break;
		}
	}

	private void proposeMembers(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, IBaseComponentInfo info,
			ASTQMLObject owner, boolean inCode) {
		for (IPropertyInfo propertyInfo : info.getPropertyInfoList()) {
			proposeProperty(handler, filter, propertyInfo, owner, inCode);
		}
		for (ISignalInfo signalInfo : info.getSignalInfoList()) {
			if (accept(filter, signalInfo, owner)) {
				handler.insertAsSignal(signalInfo.getQMLFunctionName(), signalInfo.getQMLName(),
						signalInfo.getParameterInfoList(), inCode, Relevance.SIGNAL, signalInfo);
			}
		}
		for (IInvokableInfo invokableInfo : info.getInvokableInfoList()) {
			proposeInvokable(handler, filter, invokableInfo, owner, inCode);
		}
	}

	private void proposeProperty(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, IPropertyInfo info,
			ASTQMLObject owner, boolean inCode) {
		// accept runs before getTypeMatch, so the filter's last match belongs to this very
		// property.
		if (accept(filter, info, owner)) {
			handler.insertAsProperty(info.getQMLName(), prefix, info.isGroupedProperty(), inCode,
					getTypeMatch(handler, filter, info), Relevance.PROPERTY, info, info.isReadOnly());
		}
	}

	private void proposeInvokable(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, IInvokableInfo info,
			ASTQMLObject owner, boolean inCode) {
		if (accept(filter, info, owner)) {
			handler.insertAsFunction(info.getQMLName(), info.getParameterInfoList(), info.hasVarArgs(), inCode,
					getTypeMatch(handler, filter, info), Relevance.FUNCTION, info);
		}
	}

	/**
	 * The attached properties, proposed with a '.' to go on, and with contextProperties also the
	 * context properties.
	 */
	private void proposeAttached(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, boolean inCode,
			boolean contextProperties) {
		for (IAtomInfo info : semantics.getModelInfo().getAttachedPropertyInfoList()) {
			boolean attached = info.getKind() == IAtomInfo.Kind.ATTACHED_PROPERTY_INFO;
			// Only IPropertyInfo entries are offered, and context properties only when
			// contextProperties is true.
			if (info instanceof IPropertyInfo && (attached || contextProperties) && accept(filter, info, object)) {
				IPropertyInfo propertyInfo = (IPropertyInfo) info;
				// Attached and context properties are always passed as read-only.
				handler.insertAsProperty(propertyInfo.getQMLName(), prefix, attached, inCode,
						getTypeMatch(handler, filter, info), Relevance.PROPERTY, propertyInfo, true);
			}
		}
	}

	private void proposeValues(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, IEnumInfo info) {
		for (IEnumValueInfo value : info.getEnumValueInfoList()) {
			// Enum values are filtered and type-matched like members, using this context's object.
			if (accept(filter, value, object)) {
				handler.insertAsWordWithKeywordImage(value.getEnumValue(), getTypeMatch(handler, filter, value),
						Relevance.ENUM, value);
			}
		}
	}

	/**
	 * Attached groups go to the filter by name, grouped properties by their info.
	 */
	private boolean accept(SemanticAnalyzer.Filter filter, IAtomInfo info, ASTQMLObject owner) {
		if (filter == null) {
			return true;
		}
		if (group != null && group.getKind() != IAtomInfo.Kind.PROPERTY_INFO) {
			return filter.accept(group.getPropertyID(), group.getQMLName(), info, owner);
		}
		// A plain group, or no group at all, is passed as an info that may be null.
		return filter.accept(group, info, owner);
	}

	/**
	 * The match the filter found; without one, how the type of the atom fits the required type.
	 */
	TypeMatch getTypeMatch(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, IAtomInfo info) {
		// Without a filter, or when the filter stored no match, the match is computed against the
		// handler's required type; with neither, the result is null.
		TypeMatch match = filter != null ? filter.getLastTypeMatch() : null;
		ITypeInfo required = handler.getReqType();
		if (match == null && required != null) {
			ITypeInfoRepository repository = semantics.getTypeRepository();
			ITypeInfo type = info != null ? repository.getTypeForAtomInfo(info) : null;
			match = type != null ? repository.getTypeMatch(required, type, true, Scope.JAVASCRIPT) : null;
		}
		return match;
	}

	@Override
	public String toString() {
		// Mode, then the component's display name in parentheses when there is a component, then
		// the prefix.
		return mode + (component != null ? "(" + component.getDisplayDesc().getDisplayName() + ")" : "") + prefix; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
