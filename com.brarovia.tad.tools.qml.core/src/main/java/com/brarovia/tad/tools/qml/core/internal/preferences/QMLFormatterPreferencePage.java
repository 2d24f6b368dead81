/*
 * Hosts the QML formatter block on a preference page and gives it the page container, so its
 * changes are stored when the dialog closes with OK.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Page for the settings of the QML formatter.
 */
public class QMLFormatterPreferencePage extends OptionsConfigurationBlockPreferencePage {

	@Override
	protected OptionsConfigurationBlock createConfigurationBlock(IWorkbenchPreferenceContainer container) {
		return new QMLEditorFormatterPreferenceBlock(this, container);
	}
}
