/*
 * Builds immutable type values and grades how well a value of one type fits where another is
 * required. The factory methods and withArray build new TypeInfo objects each time, so callers
 * compare types with isEquivalentTo, never by identity. getTypeMatch calls the recursive match,
 * which checks, in this order, unknown types, void and error, equality, variants and arrays, then
 * branches on the required group. memberMatch calls match again with withMembers false, so an
 * object's properties are searched one level deep only.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.model.ITypeInfo.Group;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo.SimpleValueKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates types and grades how well they fit each other. Types are values: two types of the same
 * group, item, component, enum and alternatives are equal.
 */
public class TypeInfoRepository implements ITypeInfoRepository {

	/**
	 * The shared constants of ITypeInfoRepository come from here: they carry no component, enum or
	 * alternatives, and their name is what getDisplayName shows.
	 */
	static ITypeInfo createBuiltinType(Group group, SimpleValueKind kind, String name) {
		return new TypeInfo(group, kind, null, null, Collections.<ITypeInfo> emptyList(), false, name);
	}

	/**
	 * True for the type of the id property.
	 */
	public static boolean isQMLObjectIDKind(ITypeInfo typeInfo) {
		return typeInfo != null && typeInfo.getGroup() == Group.QML_OBJECT_ID;
	}

	public ITypeInfo getTypeForAtomInfo(IAtomInfo atomInfo) {
		if (atomInfo instanceof IPropertyInfo) {
			return ((IPropertyInfo) atomInfo).getTypeInfo();
		} else if (atomInfo instanceof IInvokableInfo) {
			return ((IInvokableInfo) atomInfo).getReturnTypeInfo();
		} else if (atomInfo instanceof IComponentInfo) {
			return getTypeForComponentInfo((IComponentInfo) atomInfo, false);
		} else if (atomInfo instanceof IEnumInfo) {
			return getTypeForEnumInfo((IEnumInfo) atomInfo, false);
		} else if (atomInfo instanceof IEnumValueInfo) {
			IEnumInfo enumInfo = ((IEnumValueInfo) atomInfo).getEnumInfo();
			// An enum value without an enum gets no type, like an atom of any other kind.
			return enumInfo != null ? getTypeForEnumInfo(enumInfo, false) : null;
		}
		return null;
	}

	public ITypeInfo getTypeForComponentInfo(IComponentInfo componentInfo, boolean isArray) {
		// The name stays null, so getDisplayName falls back to the component's QML or display
		// name.
		return new TypeInfo(Group.COMPONENT, null, componentInfo, null, Collections.<ITypeInfo> emptyList(), isArray, null);
	}

	public ITypeInfo getTypeForEnumInfo(IEnumInfo enumInfo, boolean isArray) {
		return new TypeInfo(Group.ENUM, null, null, enumInfo, Collections.<ITypeInfo> emptyList(), isArray, null);
	}

	public ITypeInfo getVariantType(List<ITypeInfo> alternatives, boolean isArray) {
		// Copied before wrapping, so later changes to the caller's list cannot alter this type or
		// its hash.
		List<ITypeInfo> list = Collections.unmodifiableList(new ArrayList<ITypeInfo>(alternatives));
		return new TypeInfo(Group.VARIANT, null, null, null, list, isArray, "variant"); //$NON-NLS-1$
	}

	public ITypeInfo getArrayType(ITypeInfo itemType) {
		// The cast only works for types built by this class.
		return ((TypeInfo) itemType).withArray(true);
	}

	public ITypeInfo getArrayItemType(ITypeInfo arrayType) {
		// Keeps group, kind, component, enum and alternatives and only drops the array flag;
		// list<int> gives int.
		return arrayType.isArray() ? ((TypeInfo) arrayType).withArray(false) : arrayType;
	}

	public TypeMatch getTypeMatch(ITypeInfo required, ITypeInfo actual, boolean allowIndirect, Scope scope) {
		TypeMatch match = match(required, actual, scope, true);
		// For example, an INDIRECT match with allowIndirect false comes back as NONE.
		if (!allowIndirect && match != TypeMatch.DIRECT) {
			return TypeMatch.NONE;
		}
		return match;
	}

	/**
	 * withMembers lets an object whose own property fits directly count as FIRST_INDIRECT.
	 */
	private TypeMatch match(ITypeInfo required, ITypeInfo actual, Scope scope, boolean withMembers) {
		// An unknown type may be anything.
		if (required == null || actual == null) {
			return TypeMatch.INDIRECT;
		}
		// Checked before equality, so void never fits even another void.
		if (actual.isError() || actual.isVoid() || required.isVoid()) {
			return TypeMatch.NONE;
		}
		if (required.isEquivalentTo(actual)) {
			return TypeMatch.DIRECT;
		}
		// An array variant skips this branch and is matched item by item in the array branch.
		if (required.isVariant() && !required.isArray()) {
			List<ITypeInfo> alternatives = required.getVariantTypeInfoList();
			if (alternatives.isEmpty()) {
				// Reached before the array checks, so a variant taking anything accepts even an
				// array value.
				return TypeMatch.DIRECT;
			}
			TypeMatch best = TypeMatch.NONE;
			for (ITypeInfo alternative : alternatives) {
				TypeMatch match = match(alternative, actual, scope, withMembers);
				// Keeps the lowest ordinal, i.e. the best fit over all alternatives.
				if (match.ordinal() < best.ordinal()) {
					best = match;
				}
			}
			return best;
		}
		if (actual.isVariant()) {
			// The real type of a variant value is only known at run time, so it may fit but never
			// fits directly.
			return TypeMatch.INDIRECT;
		}
		boolean qml = scope == Scope.QML;
		if (required.isArray()) {
			// Items are matched with withMembers false, so an array never fits through an object's
			// members.
			TypeMatch match = match(getArrayItemType(required), getArrayItemType(actual), scope, false);
			// A single object may be bound to a list property in QML.
			if (!actual.isArray() && !qml && match == TypeMatch.DIRECT) {
				// For example, list<Item> required and a single Item given: DIRECT in QML,
				// downgraded to INDIRECT in JavaScript.
				return TypeMatch.INDIRECT;
			}
			return match;
		}
		if (actual.isArray()) {
			// A list can stand where a single value is required only in JavaScript.
			return qml ? TypeMatch.NONE : TypeMatch.INDIRECT;
		}
		Group actualGroup = actual.getGroup();
		switch (required.getGroup()) {
			case COMPONENT:
				if (actualGroup == Group.COMPONENT) {
					// DIRECT when the actual component is the required one or derives from it.
					if (required.isComponentInfoAllowed(actual.getComponentInfoOrNull())) {
						return TypeMatch.DIRECT;
					}
					return memberMatch(required, actual, scope, withMembers);
				}
				return actualGroup == Group.JAVASCRIPT_OBJECT ? TypeMatch.INDIRECT : TypeMatch.NONE;

			case SIMPLE:
				if (actualGroup == Group.SIMPLE) {
					if (required.isNumber() && actual.isNumber()) {
						// int and real fit each other either way.
						return TypeMatch.DIRECT;
					}
					if (required.getSimpleValueKind() == SimpleValueKind.URL && actual.isString()) {
						return qml ? TypeMatch.DIRECT : TypeMatch.INDIRECT;
					}
					// In QML any other simple value fits a string only indirectly, and bool into
					// int is NONE; in JavaScript every simple mismatch is INDIRECT.
					return !qml || required.isString() ? TypeMatch.INDIRECT : TypeMatch.NONE;
				}
				if (actualGroup == Group.ENUM) {
					if (required.isNumber()) {
						return TypeMatch.DIRECT;
					}
					// An enum value counts as a number; a string needs a conversion.
					return required.isString() ? TypeMatch.INDIRECT : TypeMatch.NONE;
				}
				if (actualGroup == Group.COMPONENT) {
					return memberMatch(required, actual, scope, withMembers);
				}
				return actualGroup == Group.JAVASCRIPT_OBJECT || actualGroup == Group.JAVASCRIPT_ERROR_OBJECT
						? TypeMatch.INDIRECT : TypeMatch.NONE;

			case ENUM:
				if (actualGroup == Group.SIMPLE) {
					// Only an int may be converted to an enum value.
					return actual.getSimpleValueKind() == SimpleValueKind.INT ? TypeMatch.INDIRECT : TypeMatch.NONE;
				}
				return actualGroup == Group.COMPONENT ? memberMatch(required, actual, scope, withMembers) : TypeMatch.NONE;

			case JAVASCRIPT_OBJECT:
				// Anything that is not a simple or enum value fits an Object directly.
				return actualGroup == Group.SIMPLE || actualGroup == Group.ENUM ? TypeMatch.INDIRECT : TypeMatch.DIRECT;

			default:
				// Required error, id or error object types fit only through the equality check
				// above.
				return TypeMatch.NONE;
		}
	}

	/**
	 * An object that does not fit may still lead to the type through its members.
	 */
	private TypeMatch memberMatch(ITypeInfo required, ITypeInfo actual, Scope scope, boolean withMembers) {
		IComponentInfo componentInfo = actual.getComponentInfoOrNull();
		if (withMembers && componentInfo != null) {
			for (IPropertyInfo propertyInfo : componentInfo.getPropertyInfoList()) {
				// withMembers false limits the search to the object's own properties; for example,
				// an int required and an object with an int property gives FIRST_INDIRECT.
				if (match(required, propertyInfo.getTypeInfo(), scope, false) == TypeMatch.DIRECT) {
					return TypeMatch.FIRST_INDIRECT;
				}
			}
		}
		// An object never rates NONE here: without a directly fitting property, or in a nested
		// call, it stays INDIRECT.
		return TypeMatch.INDIRECT;
	}

	private static final class TypeInfo implements ITypeInfo {

		private final Group group;
		private final SimpleValueKind kind;
		private final IComponentInfo componentInfo;
		private final IEnumInfo enumInfo;
		private final List<ITypeInfo> variants;
		private final boolean array;
		/**
		 * Display name of builtin and variant types.
		 */
		private final String name;

		TypeInfo(Group group, SimpleValueKind kind, IComponentInfo componentInfo, IEnumInfo enumInfo,
				List<ITypeInfo> variants, boolean array, String name) {
			this.group = group;
			this.kind = kind;
			this.componentInfo = componentInfo;
			this.enumInfo = enumInfo;
			this.variants = variants;
			this.array = array;
			this.name = name;
		}

		TypeInfo withArray(boolean isArray) {
			// Gives back this same object when the flag is unchanged.
			return isArray == array ? this : new TypeInfo(group, kind, componentInfo, enumInfo, variants, isArray, name);
		}

		public Group getGroup() {
			return group;
		}

		public SimpleValueKind getSimpleValueKind() {
			// Arrays report no simple kind, so isNumber, isString and isBoolean are false for
			// lists as well.
			return array ? null : kind;
		}

		public boolean isArray() {
			return array;
		}

		public boolean isVoid() {
			return group == Group.VOID;
		}

		public boolean isError() {
			return group == Group.ERROR;
		}

		public boolean isNumber() {
			return !array && (kind == SimpleValueKind.INT || kind == SimpleValueKind.REAL);
		}

		public boolean isString() {
			return !array && kind == SimpleValueKind.STRING;
		}

		public boolean isBoolean() {
			return !array && kind == SimpleValueKind.BOOLEAN;
		}

		public boolean isVariant() {
			return group == Group.VARIANT;
		}

		public List<ITypeInfo> getVariantTypeInfoList() {
			return variants;
		}

		public Iterable<ITypeInfo> getTypeInfoList() {
			// A non-variant type is returned as its own single alternative.
			return group == Group.VARIANT ? variants : Collections.<ITypeInfo> singletonList(this);
		}

		public IComponentInfo getComponentInfoOrNull() {
			return componentInfo;
		}

		public IEnumInfo getEnumInfoOrNull() {
			return enumInfo;
		}

		public boolean isComponentInfoAllowed(IBaseComponentInfo info) {
			if (info == null) {
				return false;
			}
			if (group == Group.COMPONENT) {
				return info.isOrIsDerivedFrom(componentInfo);
			}
			if (group == Group.VARIANT) {
				// A variant taking anything allows every component.
				if (variants.isEmpty()) {
					return true;
				}
				for (ITypeInfo variant : variants) {
					if (variant.isComponentInfoAllowed(info)) {
						return true;
					}
				}
			}
			return false;
		}

		public String getDisplayName(IModelInfo modelInfo) {
			String itemName = name;
			if (componentInfo != null) {
				// Uses the first QML name known to the model, else the component's display name.
				itemName = modelInfo != null ? modelInfo.getFirstQMLNameForComponentInfo(componentInfo) : null;
				if (itemName == null) {
					itemName = componentInfo.getDisplayDesc().getDisplayName();
				}
			} else if (enumInfo != null) {
				itemName = modelInfo != null ? enumInfo.getQMLName(modelInfo) : enumInfo.getDisplayDesc().getDisplayName();
			}
			// For example, an array of int prints as list<int>.
			return array ? "list<" + itemName + ">" : itemName; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public boolean isEquivalentTo(ITypeInfo typeInfo) {
			return equals(typeInfo);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof TypeInfo)) {
				return false;
			}
			TypeInfo that = (TypeInfo) obj;
			// Components and enums are compared by reference; the name is left out, so two
			// variants with the same alternatives are equal.
			return group == that.group && kind == that.kind && array == that.array && componentInfo == that.componentInfo
					&& enumInfo == that.enumInfo && variants.equals(that.variants);
		}

		@Override
		public int hashCode() {
			// Built from the same fields as equals, name excluded, so equal types hash alike.
			int result = group.hashCode() * 31 + (array ? 1 : 0);
			result = result * 31 + (kind == null ? 0 : kind.hashCode());
			result = result * 31 + (componentInfo == null ? 0 : componentInfo.hashCode());
			result = result * 31 + (enumInfo == null ? 0 : enumInfo.hashCode());
			return result * 31 + variants.hashCode();
		}

		@Override
		public String toString() {
			String detail = componentInfo != null ? componentInfo.getComponentID() : enumInfo != null ? enumInfo.toString()
					: kind != null ? kind.toString() : variants.isEmpty() ? "" : variants.toString(); //$NON-NLS-1$
			// For example, an array of a component prints as COMPONENT[](followed by the component
			// ID in parentheses).
			return group + (array ? "[]" : "") + "(" + detail + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
}
