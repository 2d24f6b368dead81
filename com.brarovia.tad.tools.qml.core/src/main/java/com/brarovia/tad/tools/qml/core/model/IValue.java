package com.brarovia.tad.tools.qml.core.model;

/**
 * The value of a property or an item of an array value: an ISimpleValue, IComponentValue or
 * IArrayValue.
 */
public interface IValue {

	/**
	 * The property or array value holding this value.
	 */
	IValueOwner getOwner();
}
