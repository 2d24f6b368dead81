package com.brarovia.tad.tools.qml.core.model;

/**
 * What the user sees of a model element.
 */
public interface IDisplayDesc extends IDisplayIconDesc {

	String getDisplayName();

	/**
	 * Null when absent.
	 */
	String getShortDesc();

	/**
	 * Null when absent.
	 */
	String getLongDesc();
}
