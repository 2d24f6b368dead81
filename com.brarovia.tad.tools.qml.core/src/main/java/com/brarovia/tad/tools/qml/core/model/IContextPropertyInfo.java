package com.brarovia.tad.tools.qml.core.model;

/**
 * A property set on the QML context by the application.
 */
public interface IContextPropertyInfo extends IPropertyInfo {

	/**
	 * True for a singleton component; only its type is shown.
	 */
	boolean isSingleton();
}
