package com.brarovia.tad.tools.qml.core.model;

import java.net.URI;

import org.eclipse.core.resources.IFile;

/**
 * Where a component comes from.
 */
public interface IAtomLocation {

	enum AssetType {
		/**
		 * Not defined by a file, e.g. a framework component.
		 */
		NO_ASSET,
		/**
		 * Defined by a QML file.
		 */
		QML_FILE
	}

	AssetType getAssetType();

	/**
	 * The file of the component, or null.
	 */
	IFile getFile();

	/**
	 * The asset URI of the file, or null.
	 */
	URI getAssetURI();
}
