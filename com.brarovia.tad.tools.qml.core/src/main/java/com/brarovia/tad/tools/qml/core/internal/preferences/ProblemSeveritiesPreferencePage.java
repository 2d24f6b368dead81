/*
 * Shows the problem severity block for the workspace. The null project makes it edit the instance
 * scope and fall back to the default scope.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Workspace page for the severities of the QML problems.
 */
public class ProblemSeveritiesPreferencePage extends OptionsConfigurationBlockPreferencePage {

	public ProblemSeveritiesPreferencePage() {
		setTitle(PreferencesMessages.ProblemSeveritiesPreferencePage_title);
	}

	@Override
	protected OptionsConfigurationBlock createConfigurationBlock(IWorkbenchPreferenceContainer container) {
		return new ProblemSeveritiesConfigurationBlock(this, null, container);
	}
}
