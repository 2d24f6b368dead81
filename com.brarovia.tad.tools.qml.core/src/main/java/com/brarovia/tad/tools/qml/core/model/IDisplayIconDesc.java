package com.brarovia.tad.tools.qml.core.model;

/**
 * Icons of a model element, given as image paths of the plug-in.
 */
public interface IDisplayIconDesc {

	/**
	 * Null when there is none.
	 */
	String getSmallImage();

	/**
	 * Null when there is none.
	 */
	String getLargeImage();

	/**
	 * Asked when an image is missing here, e.g. the icons of the super component. The chain ends
	 * in null.
	 */
	IDisplayIconDesc getFallback();
}
