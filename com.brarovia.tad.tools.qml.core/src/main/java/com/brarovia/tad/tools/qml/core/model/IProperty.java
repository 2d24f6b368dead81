package com.brarovia.tad.tools.qml.core.model;

/**
 * One property slot of a component.
 */
public interface IProperty extends IAtom, IValueOwner {

	IPropertyInfo getPropertyInfo();

	/**
	 * Null when unset. An array value based property always holds an IArrayValue, possibly empty.
	 */
	IValue getValue();

	boolean isArrayValueBased();

	/**
	 * True for the default property of the owning component.
	 */
	boolean isDefaultProperty();

	IComponent getOwner();

	/**
	 * Replaces the value by a new object of that component and returns it. Called under write
	 * access.
	 */
	IComponent setComponentValue(IComponentInfo componentInfo);

	/**
	 * Removes the value from the text. Called under write access.
	 */
	void resetValue();
}
