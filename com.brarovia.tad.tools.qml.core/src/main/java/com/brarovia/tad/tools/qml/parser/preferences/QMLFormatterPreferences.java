package com.brarovia.tad.tools.qml.parser.preferences;

import org.eclipse.core.runtime.Platform;

/**
 * Formatter settings of the QML parser. They are read from the instance scope of the parser's
 * preference node, falling back to the default scope and then to {@link #getDefaultValue(String)}.
 */
public class QMLFormatterPreferences {
	private static final String QUALIFIER = "com.brarovia.tad.tools.qml.parser"; //$NON-NLS-1$
	private static final String INDENT_POLICY = "com.brarovia.tad.tools.qml.parser.formatter.indent.policy"; //$NON-NLS-1$
	private static final String INDENT_WIDTH = "com.brarovia.tad.tools.qml.parser.formatter.indent.width"; //$NON-NLS-1$
	private static final String INDENT_TABS = "com.brarovia.tad.tools.qml.parser.formatter.indent.tabs"; //$NON-NLS-1$

	/**
	 * Returns the built-in value of a formatter key, or null for an unknown key.
	 */
	public static String getDefaultValue(String key) {
		if (INDENT_POLICY.equals(key)) {
			return INDENT_TABS;
		}
		return INDENT_WIDTH.equals(key) ? "4" : null; //$NON-NLS-1$
	}

	/**
	 * Width of one indent level in columns, also the width of a tab.
	 */
	public static int getIndentLength() {
		return Integer.parseInt(get(INDENT_WIDTH));
	}

	/**
	 * One indent level: a tab, or as many spaces as the indent width.
	 */
	public static String getIndentString() {
		if (INDENT_TABS.equals(get(INDENT_POLICY))) {
			return "\t"; //$NON-NLS-1$
		}
		return " ".repeat(getIndentLength()); //$NON-NLS-1$
	}

	private static String get(String key) {
		return Platform.getPreferencesService().getString(QUALIFIER, key, getDefaultValue(key), null);
	}
}
