package com.brarovia.tad.tools.qml;

import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;
import com.brarovia.tad.tools.qml.core.model.IFileIndexerManager;

/**
 * Entry point to the QML services of the tools.
 */
public final class QMLAPI {

	private QMLAPI() {
	}

	/**
	 * The manager of the indexers of the QML projects.
	 */
	public static IFileIndexerManager getFileIndexerManager() {
		return FileIndexerManager.INSTANCE;
	}
}
