package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The QML settings of one project, kept in the project scope under the plug-in id. Besides plain
 * values ("suppress-dialog": "always", "never" or unset to ask) it keeps sets of names, e.g. the
 * whitelisted identifiers under "white-list". Every change is saved at once.
 */
public class QMLProjectPreferences {

	/**
	 * The value stored for each name of a set.
	 */
	private static final String MARKER = "true"; //$NON-NLS-1$

	private final IProject project;

	QMLProjectPreferences(IProject project) {
		this.project = project;
	}

	/**
	 * Looked up on each use: a project deleted and made again under its name gets a new node.
	 */
	private IEclipsePreferences node() {
		return new ProjectScope(project).getNode(QMLCorePlugin.ID_PLUGIN);
	}

	/**
	 * Null when unset.
	 */
	public String getValue(String key) {
		return node().get(key, null);
	}

	public void setValue(String key, String value) {
		node().put(key, value);
		save();
	}

	public void resetValue(String key) {
		node().remove(key);
		save();
	}

	/**
	 * Adds the name to the set kept under the qualifier.
	 */
	public void addValueMarker(String qualifier, String name) {
		node().node(qualifier).put(name, MARKER);
		save();
	}

	/**
	 * Replaces the set kept under the qualifier.
	 */
	public void setMarkerForNames(String qualifier, Set<String> names) {
		Preferences markers = node().node(qualifier);
		try {
			markers.clear();
		} catch (BackingStoreException e) {
			QMLCorePlugin.warning(e);
		}
		for (String name : names) {
			markers.put(name, MARKER);
		}
		save();
	}

	/**
	 * The set kept under the qualifier; empty when there is none.
	 */
	public Set<String> getNamesForQualifier(String qualifier) {
		try {
			if (node().nodeExists(qualifier)) {
				return new HashSet<String>(Arrays.asList(node().node(qualifier).keys()));
			}
		} catch (BackingStoreException e) {
			QMLCorePlugin.warning(e);
		}
		return new HashSet<String>();
	}

	private void save() {
		try {
			node().flush();
		} catch (BackingStoreException e) {
			QMLCorePlugin.warning(e);
		}
	}
}
