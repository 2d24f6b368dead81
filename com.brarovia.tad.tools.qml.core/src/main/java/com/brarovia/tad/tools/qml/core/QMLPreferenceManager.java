/*
 * Keeps one QMLProjectPreferences per project in a single shared instance, creating it on the
 * first request for that project.
 */
package com.brarovia.tad.tools.qml.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Hands out the QML preferences of projects.
 */
public final class QMLPreferenceManager {

	private static final QMLPreferenceManager INSTANCE = new QMLPreferenceManager();

	private final Map<IProject, QMLProjectPreferences> preferences = new HashMap<IProject, QMLProjectPreferences>();

	private QMLPreferenceManager() {
	}

	public static QMLPreferenceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized so that two threads asking for the same new project get the same object and the
	 * HashMap is never changed concurrently.
	 */
	public synchronized QMLProjectPreferences getPreferences(IProject project) {
		QMLProjectPreferences projectPreferences = preferences.get(project);
		if (projectPreferences == null) {
			projectPreferences = new QMLProjectPreferences(project);
			preferences.put(project, projectPreferences);
		}
		return projectPreferences;
	}
}
