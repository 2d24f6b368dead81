package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * The type of a property, parameter, return value or expression. Types are created by
 * {@link TypeInfoRepository}; an array type keeps the group of its items.
 */
public interface ITypeInfo {

	enum Group {
		VOID, ERROR, SIMPLE, ENUM, COMPONENT, VARIANT, QML_OBJECT_ID, JAVASCRIPT_OBJECT, JAVASCRIPT_ERROR_OBJECT
	}

	/**
	 * The kinds of simple (literal) values.
	 */
	enum SimpleValueKind {
		BOOLEAN, INT, REAL, STRING, URL, DATE
	}

	Group getGroup();

	/**
	 * Null unless this is a single simple value.
	 */
	SimpleValueKind getSimpleValueKind();

	boolean isArray();

	boolean isVoid();

	boolean isError();

	boolean isNumber();

	boolean isString();

	boolean isBoolean();

	boolean isVariant();

	/**
	 * The alternatives of a variant; empty for a variant that takes anything.
	 */
	List<ITypeInfo> getVariantTypeInfoList();

	/**
	 * The alternatives of a variant, otherwise this type alone.
	 */
	Iterable<ITypeInfo> getTypeInfoList();

	/**
	 * The component of a component type, or null.
	 */
	IComponentInfo getComponentInfoOrNull();

	/**
	 * The enum of an enum type, or null.
	 */
	IEnumInfo getEnumInfoOrNull();

	/**
	 * True when an object of that component may be a value of this type. False for null.
	 */
	boolean isComponentInfoAllowed(IBaseComponentInfo componentInfo);

	/**
	 * The name shown to the user; QML names are used when modelInfo is given.
	 */
	String getDisplayName(IModelInfo modelInfo);

	boolean isEquivalentTo(ITypeInfo typeInfo);
}
