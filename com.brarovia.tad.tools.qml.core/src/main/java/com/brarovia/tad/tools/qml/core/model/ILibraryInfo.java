package com.brarovia.tad.tools.qml.core.model;

/**
 * An importable QML module, e.g. "bb.cascades 1.0".
 */
public interface ILibraryInfo {

	/**
	 * True when the library comes from the built-in model rather than from the project.
	 */
	boolean isFromStaticModelInfo();

	String getPluginName();

	int getVersionMajor();

	int getVersionMinor();
}
