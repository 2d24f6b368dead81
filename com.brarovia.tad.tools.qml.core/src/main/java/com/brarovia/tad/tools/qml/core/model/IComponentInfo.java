package com.brarovia.tad.tools.qml.core.model;

/**
 * Type information of a named component.
 */
public interface IComponentInfo extends IBaseComponentInfo {

	/**
	 * The C++ style id, e.g. "bb::cascades::Control". JavaScript objects have ids starting with
	 * "#js::".
	 */
	String getComponentID();

	/**
	 * True for components defined in a QML file of the project.
	 */
	boolean isCustomComponent();
}
