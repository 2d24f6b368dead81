/*
 * Stand-in for the CDT core's project description event: its type and project.
 */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public class CProjectDescriptionEvent {
	public static final int APPLIED = 4;

	private final int type;
	private final IProject project;

	public CProjectDescriptionEvent(int type, IProject project) {
		this.type = type;
		this.project = project;
	}

	public int getEventType() {
		return type;
	}

	public IProject getProject() {
		return project;
	}
}
