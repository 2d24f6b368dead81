package com.brarovia.tad.tools.qml.core.model;

/**
 * A category of the component palette.
 */
public interface IPaletteCategoryInfo {

	String getDisplayName();

	/**
	 * True for categories filled from the project, such as its custom components.
	 */
	boolean isDynamic();
}
