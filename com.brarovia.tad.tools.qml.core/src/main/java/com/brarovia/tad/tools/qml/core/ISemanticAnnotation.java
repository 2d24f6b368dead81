package com.brarovia.tad.tools.qml.core;

/**
 * A problem found by the semantic analysis of a QML file. Annotations are compared by value, so
 * the same problem reported twice is equal.
 */
public interface ISemanticAnnotation {

	/**
	 * Only WARNING and ERROR become markers.
	 */
	enum Kind {
		INFO, WARNING, ERROR
	}

	Kind getKind();

	/**
	 * The problem id the quick fixes look at, e.g. 1 and 3 for an unknown component, 11 for a
	 * component with no accessibility property set.
	 */
	int getProblemId();

	String getMessage();

	/**
	 * The text the problem is about, e.g. the unknown identifier or component name.
	 */
	String getSource();

	/**
	 * 1-based; negative when unknown.
	 */
	int getLine();

	/**
	 * Negative when unknown.
	 */
	int getColumn();

	int getStartOffset();

	/**
	 * Exclusive.
	 */
	int getStopOffset();
}
