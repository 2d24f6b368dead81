package com.brarovia.tad.tools.qml.core.model;

/**
 * Type information of a signal.
 */
public interface ISignalInfo extends IInvokableInfo {

	String getSignalID();

	/**
	 * The name of the handler, e.g. "onClicked" for "clicked".
	 */
	String getQMLFunctionName();
}
