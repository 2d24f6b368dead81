package com.brarovia.tad.tools.qml.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Marks projects holding QML files. It adds no builder.
 */
public class QMLNature implements IProjectNature {

	public static final String NATURE_ID = "com.brarovia.tad.tools.qml.core.qmlNature"; //$NON-NLS-1$

	private IProject project;

	/**
	 * The project must be open.
	 */
	public static boolean isQMLProject(IProject project) throws CoreException {
		return project.hasNature(NATURE_ID);
	}

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
