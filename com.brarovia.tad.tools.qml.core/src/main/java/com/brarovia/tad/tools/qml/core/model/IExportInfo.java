package com.brarovia.tad.tools.qml.core.model;

/**
 * How a component is exported to QML. An empty plugin name with version 0.0 marks a type
 * registered as uncreatable.
 */
public interface IExportInfo {

	/**
	 * The QML name the component is exported under.
	 */
	String getQMLName();

	String getPluginName();

	int getVersionMajor();

	int getVersionMinor();
}
