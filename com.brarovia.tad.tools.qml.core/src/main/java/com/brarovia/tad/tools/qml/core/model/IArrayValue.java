package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * An ordered list of values.
 */
public interface IArrayValue extends IValue, IValueOwner {

	List<? extends IValue> getValueList();

	/**
	 * Puts the same values in the given order. Called under write access.
	 */
	void reorder(List<IValue> valueList);

	/**
	 * Appends a new object of that component and returns it. Called under write access.
	 */
	IComponent addComponentValue(IComponentInfo componentInfo);
}
