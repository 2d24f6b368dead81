package com.brarovia.tad.tools.qml.core.internal;

import org.eclipse.core.runtime.Platform;

/**
 * Debug switches of the plug-in. Each is off unless the debug options of the running platform set
 * "com.brarovia.tad.tools.qml.core/&lt;name&gt;" to "true" (see the bundle's .options file). They are
 * read once, when this class loads.
 */
public class QMLCoreOptions {

	/**
	 * Logs the work of the marker updater.
	 */
	public static final boolean OPTION_MARKER_UPDATER_LOG_ENABLED = isSet("markerUpdater/log"); //$NON-NLS-1$

	/**
	 * Uses the old preview preprocessing.
	 */
	public static final boolean OPTION_USE_OLD_QML_PREVIEW_PREPROCESSING = isSet("preview/oldPreprocessing"); //$NON-NLS-1$

	/**
	 * Creates no preview or visual-editor displays in the QML editor.
	 */
	public static final boolean OPTION_QML_EDITOR_VISUAL_EDITOR_AREA_DISABLE = isSet("editor/visualEditorArea/disable"); //$NON-NLS-1$

	/**
	 * Offers the debug mode of the semantic outline.
	 */
	public static final boolean DEBUG_SEMANTIC_OUTLINE_VIEW_MODE = isSet("debug/outline/semantic"); //$NON-NLS-1$

	/**
	 * Offers the debug mode of the syntax outline.
	 */
	public static final boolean DEBUG_SYNTAX_OUTLINE_VIEW_MODE = isSet("debug/outline/syntax"); //$NON-NLS-1$

	private QMLCoreOptions() {
	}

	private static boolean isSet(String name) {
		return "true".equalsIgnoreCase(Platform.getDebugOption(QMLCorePlugin.ID_PLUGIN + "/" + name)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
