package com.brarovia.tad.tools.qml.core.model;

/**
 * A literal value, e.g. a string, number or URL.
 */
public interface ISimpleValue extends IValue {

	Object getValue();
}
