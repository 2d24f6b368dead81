package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.contentassist.ContentAssistant;

/**
 * Preference keys and defaults of QML content assist.
 */
public final class ContentAssistPreference {

	public static final String AUTOACTIVATION_DELAY = "content_assist_autoactivation_delay"; //$NON-NLS-1$
	public static final String AUTOINSERT = "content_assist_autoinsert"; //$NON-NLS-1$
	public static final String AUTOACTIVATION_TRIGGERS_DOT = "content_assist_autoactivation_triggers_dot"; //$NON-NLS-1$
	public static final String AUTOACTIVATION_TRIGGERS_ALPHANUMERIC = "content_assist_autoactivation_triggers_alphanumeric"; //$NON-NLS-1$

	private ContentAssistPreference() {
	}

	public static void initializeDefaultValues(IPreferenceStore store) {
		store.setDefault(AUTOACTIVATION_DELAY, 200);
		store.setDefault(AUTOINSERT, true);
		store.setDefault(AUTOACTIVATION_TRIGGERS_DOT, true);
		store.setDefault(AUTOACTIVATION_TRIGGERS_ALPHANUMERIC, false);
	}

	/**
	 * Applies the delay and insertion settings. Auto activation stays on; which characters trigger
	 * it is asked of the assistant each time.
	 */
	public static void configure(ContentAssistant assistant, IPreferenceStore store) {
		assistant.enableAutoActivation(true);
		assistant.setAutoActivationDelay(store.getInt(AUTOACTIVATION_DELAY));
		assistant.enableAutoInsert(store.getBoolean(AUTOINSERT));
	}

	/**
	 * True when the key is one of the content assist preferences.
	 */
	public static boolean affectsBehavior(String property) {
		return property.startsWith("content_assist_"); //$NON-NLS-1$
	}
}
