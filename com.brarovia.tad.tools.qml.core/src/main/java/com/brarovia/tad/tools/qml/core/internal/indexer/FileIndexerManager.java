/*
 * Maps each open project with the QML nature to its own FileIndexer and tells the registered
 * ChangeListeners when one is created or about to be disposed. start builds indexers for the
 * projects already present and then registers for pre-close, pre-delete and post-change events.
 * resourceChanged drops indexers on the first two; on post-change it keeps the map in step with
 * project state and hands each project's added, removed or content-changed resources to that
 * project's indexer. The map is guarded by this object's monitor, while listener callbacks and
 * disposal run outside it.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.QMLNature;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IFileIndexerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps one indexer per open QML project, following the workspace: projects opening, closing,
 * gaining or losing the QML nature, and the changed files, which go to the indexer of their
 * project. The static indexer serves inputs outside QML projects.
 */
public class FileIndexerManager implements IFileIndexerManager, IResourceChangeListener {

	public static final FileIndexerManager INSTANCE = new FileIndexerManager();

	/**
	 * Insertion-ordered, so getFileIndexers lists indexers in creation order; only read or written
	 * under this object's monitor.
	 */
	private final Map<IProject, FileIndexer> indexers = new LinkedHashMap<IProject, FileIndexer>();
	/**
	 * Copy-on-write, so listeners can be added or removed while a notification loop runs, without
	 * locking.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
	private FileIndexer staticIndexer;

	private FileIndexerManager() {
	}

	/**
	 * Creates the indexers of the open QML projects and starts following the workspace.
	 */
	public void start() {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			getProjectIndexer(project);
		}
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
				IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.POST_CHANGE);
	}

	public void stop() {
		// Unregistering first keeps resource events from creating new indexers while the existing
		// ones are removed; getProjects returns a copy, so the loop may shrink the map.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		for (IProject project : getProjects()) {
			removeIndexer(project);
		}
	}

	/**
	 * Indexes every project again, e.g. after the problem severities changed.
	 */
	public void forceIndexerReload() {
		for (IFileIndexer indexer : getFileIndexers()) {
			((FileIndexer) indexer).reload();
		}
	}

	public synchronized Collection<IFileIndexer> getFileIndexers() {
		return new ArrayList<IFileIndexer>(indexers.values());
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The indexer of an open QML project, created when missing; the static indexer for any other
	 * project and for null.
	 */
	public IFileIndexer getProjectIndexer(IProject project) {
		FileIndexer indexer;
		// Lookup and creation share one monitor hold, so two threads cannot both create an indexer
		// for the same project.
		synchronized (this) {
			indexer = indexers.get(project);
			if (indexer != null || !isQMLProject(project)) {
				return indexer != null ? indexer : getStaticIndexer();
			}
			indexer = new FileIndexer(project, FileIndexer.loadStaticModelInfo(project));
			indexers.put(project, indexer);
		}
		// Listeners run after the monitor is released, and only the call that actually created the
		// indexer notifies them.
		for (ChangeListener listener : listeners) {
			listener.indexerCreated(indexer);
		}
		return indexer;
	}

	public synchronized IFileIndexer getStaticIndexer() {
		if (staticIndexer == null) {
			staticIndexer = new FileIndexer(null, FileIndexer.loadStaticModelInfo(null));
		}
		return staticIndexer;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		// Pre-close and pre-delete events carry the project itself, so its indexer goes before the
		// project closes or disappears.
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			if (event.getResource() instanceof IProject) {
				removeIndexer((IProject) event.getResource());
			}
			return;
		}
		final Map<IProject, List<IResource>> changes = new HashMap<IProject, List<IResource>>();
		try {
			// The delta walk reaches a project before its children, so the list put for a QML
			// project already exists when its resources are added below.
			event.getDelta().accept(delta -> {
				IResource resource = delta.getResource();
				if (resource.getType() == IResource.ROOT) {
					return true;
				}
				if (resource.getType() == IResource.PROJECT) {
					IProject project = (IProject) resource;
					// A closed project, or one without the QML nature, loses its indexer, and
					// returning false skips its children.
					if (!isQMLProject(project)) {
						removeIndexer(project);
						return false;
					}
					getProjectIndexer(project);
					changes.put(project, new ArrayList<IResource>());
					return true;
				}
				// Added and removed resources change what exists; files may also change content.
				if (delta.getKind() != IResourceDelta.CHANGED
						|| (delta.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0) {
					// For example, a saved file reports CHANGED with the CONTENT flag and is
					// collected; a CHANGED delta with neither CONTENT nor REPLACED is skipped.
					changes.get(resource.getProject()).add(resource);
				}
				return true;
			});
		} catch (CoreException e) {
			QMLCorePlugin.warning(e);
		}
		// The indexer is fetched again under the monitor, because the project may have lost it
		// since the walk; a project with an empty list schedules nothing.
		for (Map.Entry<IProject, List<IResource>> entry : changes.entrySet()) {
			FileIndexer indexer;
			synchronized (this) {
				indexer = indexers.get(entry.getKey());
			}
			if (indexer != null && !entry.getValue().isEmpty()) {
				indexer.scheduleIndexing(entry.getValue(), false);
			}
		}
	}

	private synchronized Collection<IProject> getProjects() {
		return new ArrayList<IProject>(indexers.keySet());
	}

	private void removeIndexer(IProject project) {
		FileIndexer indexer;
		synchronized (this) {
			// A second removal of the same project finds nothing and does nothing; listeners hear
			// of the indexer before dispose is called, both outside the monitor.
			indexer = indexers.remove(project);
		}
		if (indexer != null) {
			for (ChangeListener listener : listeners) {
				listener.indexerIsGoingoToBeDestroyed(indexer);
			}
			indexer.dispose();
		}
	}

	private static boolean isQMLProject(IProject project) {
		try {
			// Null and closed projects are rejected before the nature is queried; a CoreException
			// is logged and counts as not QML.
			return project != null && project.isOpen() && QMLNature.isQMLProject(project);
		} catch (CoreException e) {
			QMLCorePlugin.warning(e);
			return false;
		}
	}
}
