package com.brarovia.tad.tools.qml.core.model;

import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Indexes the QML files, custom components and assets of one project.
 */
public interface IFileIndexer {

	interface IndexerListener {

		/**
		 * With isNewSnapshot true every QML file of the snapshot counts as changed.
		 */
		void contentChanged(IIndexerSnapshot current, Collection<IResource> changedFiles, boolean isNewSnapshot);
	}

	/**
	 * Null for the static indexer.
	 */
	IProject getProject();

	void addIndexerListener(IndexerListener listener);

	void removeIndexerListener(IndexerListener listener);

	IIndexerSnapshot getSnapshot();
}
