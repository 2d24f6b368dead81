package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.model.ITypeInfo.Group;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo.SimpleValueKind;

import java.util.List;

/**
 * Creates and compares types.
 */
public interface ITypeInfoRepository {

	/**
	 * How well a value of one type fits where another is required, best first.
	 */
	enum TypeMatch {
		/**
		 * The value fits as it is.
		 */
		DIRECT,
		/**
		 * An object with a member that fits directly.
		 */
		FIRST_INDIRECT,
		/**
		 * The value may fit after a conversion or through members.
		 */
		INDIRECT,
		/**
		 * The value cannot fit.
		 */
		NONE
	}

	ITypeInfo VOID = TypeInfoRepository.createBuiltinType(Group.VOID, null, "void"); //$NON-NLS-1$
	/**
	 * A variant that takes anything.
	 */
	ITypeInfo VARIANT = TypeInfoRepository.createBuiltinType(Group.VARIANT, null, "variant"); //$NON-NLS-1$
	/**
	 * The type of the id property.
	 */
	ITypeInfo QML_OBJECT_ID = TypeInfoRepository.createBuiltinType(Group.QML_OBJECT_ID, null, "id"); //$NON-NLS-1$
	ITypeInfo JAVASCRIPT_OBJECT = TypeInfoRepository.createBuiltinType(Group.JAVASCRIPT_OBJECT, null, "Object"); //$NON-NLS-1$
	ITypeInfo QML_BOOL = TypeInfoRepository.createBuiltinType(Group.SIMPLE, SimpleValueKind.BOOLEAN, "bool"); //$NON-NLS-1$
	ITypeInfo QML_INT = TypeInfoRepository.createBuiltinType(Group.SIMPLE, SimpleValueKind.INT, "int"); //$NON-NLS-1$
	ITypeInfo QML_REAL = TypeInfoRepository.createBuiltinType(Group.SIMPLE, SimpleValueKind.REAL, "real"); //$NON-NLS-1$
	ITypeInfo QML_STRING = TypeInfoRepository.createBuiltinType(Group.SIMPLE, SimpleValueKind.STRING, "string"); //$NON-NLS-1$
	ITypeInfo QML_URL = TypeInfoRepository.createBuiltinType(Group.SIMPLE, SimpleValueKind.URL, "url"); //$NON-NLS-1$
	ITypeInfo QML_DATE = TypeInfoRepository.createBuiltinType(Group.SIMPLE, SimpleValueKind.DATE, "date"); //$NON-NLS-1$

	/**
	 * The type of a property, of the return value of an invokable, of a component, of an enum or
	 * of the enum of an enum value; null for anything else.
	 */
	ITypeInfo getTypeForAtomInfo(IAtomInfo atomInfo);

	ITypeInfo getTypeForComponentInfo(IComponentInfo componentInfo, boolean isArray);

	ITypeInfo getTypeForEnumInfo(IEnumInfo enumInfo, boolean isArray);

	/**
	 * A variant limited to the alternatives; no alternatives means anything.
	 */
	ITypeInfo getVariantType(List<ITypeInfo> alternatives, boolean isArray);

	/**
	 * The array of items of that type.
	 */
	ITypeInfo getArrayType(ITypeInfo itemType);

	/**
	 * The item type of an array type; other types come back unchanged.
	 */
	ITypeInfo getArrayItemType(ITypeInfo arrayType);

	/**
	 * How well a value of type actual fits where type required is wanted. With allowIndirect
	 * false, INDIRECT and FIRST_INDIRECT become NONE.
	 */
	TypeMatch getTypeMatch(ITypeInfo required, ITypeInfo actual, boolean allowIndirect, Scope scope);
}
