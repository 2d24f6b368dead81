package com.brarovia.tad.tools.qml.core.internal.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Severity keys of the QML problems with their default values. A value is one of "error",
 * "warning", "info" or "ignore".
 */
public final class QMLSemanticValidatorConstants {

	private static final String PREFIX = "com.brarovia.tad.tools.qml.core."; //$NON-NLS-1$

	private static final Map<String, String> DEFAULTS = new LinkedHashMap<String, String>();

	static {
		String error = ProblemSeveritiesConfigurationBlock.ERROR;
		String warning = ProblemSeveritiesConfigurationBlock.WARNING;
		add("semantic.problem.common.unknown.identifier", error); //$NON-NLS-1$
		add("semantic.problem.common.incorrect.identifier", error); //$NON-NLS-1$
		add("semantic.problem.common.unknown.member", error); //$NON-NLS-1$
		add("semantic.problem.qmlobject.unkonw.component.type", error); //$NON-NLS-1$
		add("semantic.problem.qmlobject.unkonw.unnecessary.id.quotes", warning); //$NON-NLS-1$
		add("semantic.problem.asset.not.found", warning); //$NON-NLS-1$
		add("asset.problem.asset.no.default", warning); //$NON-NLS-1$
		add("semantic.problem.asset.unkonwn.scheme", warning); //$NON-NLS-1$
		add("semantic.problem.asset.unkonwn.asset.expression", warning); //$NON-NLS-1$
		add("semantic.problem.asset.not.supported.file", warning); //$NON-NLS-1$
		add("semantic.problem.import.unkonwn.library", error); //$NON-NLS-1$
		add("semantic.problem.import.unkonwn.version.library", error); //$NON-NLS-1$
		add("semantic.problem.import.folder.not.exist", error); //$NON-NLS-1$
		add("semantic.problem.import.js.require.as.clause", error); //$NON-NLS-1$
		add("semantic.problem.invalid.invoke.no.return.function", warning); //$NON-NLS-1$
		add("semantic.problem.deprecated.element", warning); //$NON-NLS-1$
		add("semantic.problem.no.accessibility", warning); //$NON-NLS-1$
	}

	private QMLSemanticValidatorConstants() {
	}

	private static void add(String key, String defaultValue) {
		DEFAULTS.put(PREFIX + key, defaultValue);
	}

	public static Iterable<String> getAllKeys() {
		return DEFAULTS.keySet();
	}

	/**
	 * Returns the default severity of the key, or null for a key not listed here.
	 */
	public static String getDefaultValue(String key) {
		return DEFAULTS.get(key);
	}
}
