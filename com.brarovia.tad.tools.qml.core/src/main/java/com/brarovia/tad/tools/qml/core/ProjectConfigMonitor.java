package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLConfigUpdater;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Manages and notifies {@link QMLConfigUpdater} instances. Every QML Project
 * monitored will get its own instance of {@link QMLConfigUpdater}, which will
 * handle the resource changes Project specific.
 * 
 * 
 */
public class ProjectConfigMonitor {

	/**
	 * Set by start() and cleared by stop().
	 */
	private static ICProjectDescriptionListener projectDescriptionListener;

	/**
	 * getUpdater does not lock, so callers hold the lock on this list while looking up and then
	 * adding or removing.
	 */
	private static final List<QMLConfigUpdater> updaters = new LinkedList<QMLConfigUpdater>();



	private static IResourceChangeListener masterListener;


	private ProjectConfigMonitor() {

	}

	/**
	 * Start monitoring the QML Projects.
	 */
	public static void start() {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// setup all the current projects
		final IProject[] projects = workspace.getRoot().getProjects();
		// Closed projects and projects without the nature are skipped here. The master listener
		// picks them up later when they are opened.
		for (final IProject project : projects) {
			try {
				if (project.isOpen()
						&& project.getNature(QMLNature.NATURE_ID) != null) {
					updaters.add(new QMLConfigUpdater(project, true, true));
				}
			} catch (final CoreException e) {
				QMLCorePlugin.getDefault().getLog().log(
						new Status(IStatus.WARNING, QMLCorePlugin.ID_PLUGIN,
								"Problem occurred when detecting required nature for project: " + project, e));
			}
		}

		// add a master listener to detect new creation of QML project to
		// setup a specific listener.
		masterListener = new IResourceChangeListener() {
			@Override
			public void resourceChanged(final IResourceChangeEvent evt) {
				// Only POST_CHANGE events are handled. Pre-close and pre-delete events carry no
				// delta, so getDelta() would return null.
				if (evt.getType() != IResourceChangeEvent.POST_CHANGE) {
					return;
				}

				// the only thing we monitor is re-opening or opening for first
				// time a new Project. clean up of defunct/closed projects
				IResourceDelta[] childDeltas = evt.getDelta().getAffectedChildren();

				// Only the direct children of the workspace root are checked, and only projects
				// are handled.
				for (IResourceDelta childDelta : childDeltas) {
					IResource resource = childDelta.getResource();
					if (resource.getType() != IResource.PROJECT) {
						continue;
					}

					final IProject project = (IProject) resource;
					try {
						if (project.isOpen() && QMLNature.isQMLProject(project)) {
							// new listener required
							synchronized (updaters) {
								// Looked up by name, so repeated deltas for a project that is
								// already tracked do not create a second updater.
								QMLConfigUpdater updater = getUpdater(resource);
								if (updater == null) {
									updater = new QMLConfigUpdater(project, true, true);
									updaters.add(updater);

									// force the updater to run for
									// the first time
									updater.resourceChanged(evt);
								}
							}
						}
						// defunct QML Project, remove any currently running
						// updaters
						else if (!project.isOpen()) {
							// The updater is only dropped from the list. It is not handed the
							// event.
							synchronized (updaters) {
								QMLConfigUpdater updater = getUpdater(resource);
								if (updater != null) {
									updaters.remove(updater);
								}
							}
						}
					} catch (final CoreException e) {
						QMLCorePlugin.getDefault().getLog().log(
								new Status(IStatus.WARNING, QMLCorePlugin.ID_PLUGIN,
										"Problem occurred when detecting required nature for project: " + project, e));
					}

				}
			}
		};
		workspace.addResourceChangeListener(masterListener);

		projectDescriptionListener = new ICProjectDescriptionListener() {
			@Override
			public void handleEvent(CProjectDescriptionEvent event) {
				final IProject project = event.getProject();
				try {
					// Same open/closed handling as in the resource listener, but any description
					// change also pushes a configuration update.
					if (project.isOpen() && QMLNature.isQMLProject(project)) {

						// configuration changed...now update ASAP
						synchronized (updaters) {
							QMLConfigUpdater updater = getUpdater(project);
							if (updater == null) {
								updater = new QMLConfigUpdater(project, true, true);
								updaters.add(updater);
							}
							// Runs for both a new and an existing updater, so every description
							// change reaches the project's updater.
							updater.updateConfiguration();
						}
					}
					// defunct QML Project, remove any currently running
					// updaters
					else if (!project.isOpen()) {
						synchronized (updaters) {
							QMLConfigUpdater updater = getUpdater(project);
							if (updater != null) {
								updaters.remove(updater);
							}
						}
					}
				} catch (final CoreException e) {
					QMLCorePlugin.getDefault().getLog().log(
							new Status(IStatus.WARNING, QMLCorePlugin.ID_PLUGIN,
									"Problem occurred when detecting required nature for project: " + project, e));
				}
			}
		};

		// Only APPLIED events reach handleEvent.
		CoreModel.getDefault().addCProjectDescriptionListener(projectDescriptionListener, CProjectDescriptionEvent.APPLIED);
	}


	/**
	 * @param resource
	 * @return updater associated with specific resources, or null
	 */
	private static QMLConfigUpdater getUpdater(IResource resource) {
		// Matches on the resource's name, not on identity.
		String name = resource.getName();
		QMLConfigUpdater found = null;
		for (QMLConfigUpdater candidate : updaters) {
			if (name.equals(candidate.getProject().getName())) {
				found = candidate;
				break;
			}
		}
		return found;
	}

	/**
	 * Chosen instead of the IResource overload whenever the argument's static type is IProject.
	 * Matches with equals().
	 */
	private static QMLConfigUpdater getUpdater(IProject project) {
		QMLConfigUpdater found = null;
		for (QMLConfigUpdater candidate : updaters) {
			if (project.equals(candidate.getProject())) {
				found = candidate;
				break;
			}
		}
		return found;
	}

	/**
	 * Stop monitoring the QML Projects.
	 */
	public static void stop() {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// Each updater is unregistered from the workspace as a resource listener and dropped, so
		// start() sets them up afresh.
		synchronized (updaters) {
			for (IResourceChangeListener listener : updaters) {
				workspace.removeResourceChangeListener(listener);
			}
			updaters.clear();
		}

		// The master listener is removed after the updaters. Both listener fields are nulled, so
		// start() can register fresh ones.
		workspace.removeResourceChangeListener(masterListener);
		masterListener = null;

		CoreModel.getDefault().removeCProjectDescriptionListener(projectDescriptionListener);
		projectDescriptionListener = null;
	}
}
