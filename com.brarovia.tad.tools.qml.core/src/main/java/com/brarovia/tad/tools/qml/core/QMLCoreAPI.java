package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditorManager;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.internal.processing.ProcessingASTVisitor;
import com.brarovia.tad.tools.qml.core.internal.processing.ProcessingContext;

/**
 * Java entry point for introspection of BlackBerry plugin model.
 * 
 * 
 */
public final class QMLCoreAPI {
	/**
	 * Static entry point only. It is never instantiated.
	 */
	private QMLCoreAPI() {
	}

	/**
	 * Obtain instance of marker updater.
	 * 
	 * @return qml markers updater
	 */
	public static QMLMarkerUpdaterManager getMarkerUpdaterManager() {
		return QMLMarkerUpdaterManager.getInstance();
	}

	/**
	 * @return singleton instance of QML text information provider
	 */
	public static IQMLDocumentProvider getQMLDocumentProvider() {
		return QMLDocumentProvider.getInstance();
	}

	/**
	 * Check if {@code QML Preview or Rendering} is enabled, i.e., user wants to
	 * see additional information on state of QML during preprocessing.
	 * 
	 * @return true if preprocess dump was enabled
	 */
	public static boolean isPreprocessPreviewEnabled() {
		// An unset key reads as false from the preference store, so the preview stays off by
		// default.
		return QMLCorePlugin.getDefault().getPreferenceStore()
				.getBoolean(QMLCorePlugin.PREF_PREPROCESS_PREVIEW);
	}

	/**
	 * Process a model in a CDK-sh fashion. Not recommended for quick
	 * concatenation of strings without looking at the performance for multiple
	 * short texts.
	 * 
	 * @param context
	 * @param dump optional string for preprocess dump
	 * @param missingComponentReplacementText the text to use if QML component cannot be resolved
	 * @param allowSelectionHook passed on to the preprocessing
	 * @return null for invalid or incomplete model or an actual effort of CDK-sh
	 *         preprocessing (which may also be also an empty string)
	 * @see #isPreprocessPreviewEnabled()
	 */
	public static String preprocess(IQMLModelContext context, StringBuilder dump, String missingComponentReplacementText, boolean allowSelectionHook) {
		// The old path ignores missingComponentReplacementText and allowSelectionHook. Callers
		// cannot rely on them when this option is set.
		if (QMLCoreOptions.OPTION_USE_OLD_QML_PREVIEW_PREPROCESSING) {
			return ProcessingASTVisitor.process(context, dump);
		} else {
			return ProcessingContext.process(context, dump, missingComponentReplacementText, allowSelectionHook);
		}
	}

	/**
	 * Obtain the access point to the QML Editor Manager.
	 * 
	 * @return QML Editor Manager instance
	 */
	public static IQMLEditorManager getQMLEditorManager() {
		// Shared manager instance. Every call hands back the same object from
		// QMLEditorManager.getInstance().
		return QMLEditorManager.getInstance();
	}
}
