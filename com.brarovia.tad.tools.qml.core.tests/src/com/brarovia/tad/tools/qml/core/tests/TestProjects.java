package com.brarovia.tad.tools.qml.core.tests;

import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

import com.brarovia.tad.tools.qml.core.QMLNature;

/**
 * Workspace set-up shared by the tests.
 */
public final class TestProjects {

	private TestProjects() {
	}

	/**
	 * Creates a project with the QML nature and the given (empty) files, folders made as needed,
	 * in one workspace operation, so the listeners see one change.
	 */
	public static IProject createQMLProject(String name, String... files) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		workspace.run(monitor -> {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { QMLNature.NATURE_ID });
			project.setDescription(description, null);
			for (String path : files) {
				createFile(project.getFile(path));
			}
		}, null);
		return project;
	}

	public static void createFile(IFile file) throws CoreException {
		createFolders(file.getParent());
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
	}

	private static void createFolders(IContainer container) throws CoreException {
		if (container instanceof IFolder && !container.exists()) {
			createFolders(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/**
	 * Spins the display until the condition holds or the time is up.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			while (display != null && display.readAndDispatch()) {
				// keep the workbench going
			}
			Thread.sleep(50);
		}
		return true;
	}

	public static void delete(IProject project) throws CoreException {
		if (project != null && project.exists()) {
			project.delete(true, true, null);
		}
	}
}
