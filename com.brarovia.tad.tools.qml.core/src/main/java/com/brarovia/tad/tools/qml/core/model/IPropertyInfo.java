package com.brarovia.tad.tools.qml.core.model;

/**
 * Type information of a property.
 */
public interface IPropertyInfo extends IAtomInfo {

	ITypeInfo getTypeInfo();

	String getPropertyID();

	String getQMLName();

	IBaseComponentInfo getDeclaringComponent();

	/**
	 * True for a grouped property such as "anchors"; its type is the component of the group.
	 */
	boolean isGroupedProperty();

	boolean isReadOnly();
}
