package com.brarovia.tad.tools.qml.core.model;

import java.util.Collection;

import org.eclipse.core.resources.IProject;

/**
 * Keeps one indexer per QML project plus a static indexer for files without a project.
 */
public interface IFileIndexerManager {

	interface ChangeListener {

		void indexerCreated(IFileIndexer indexer);

		void indexerIsGoingoToBeDestroyed(IFileIndexer indexer);
	}

	Collection<IFileIndexer> getFileIndexers();

	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);

	IFileIndexer getProjectIndexer(IProject project);

	/**
	 * Knows only the built-in model.
	 */
	IFileIndexer getStaticIndexer();
}
