package com.brarovia.tad.tools.qml.core.model;

/**
 * A parameter of an invokable or signal.
 */
public interface IParameterInfo {

	/**
	 * Null when unknown.
	 */
	ITypeInfo getTypeInfo();

	String getParameterName();
}
