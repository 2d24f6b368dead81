package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;

/**
 * The place and kind of a problem annotation a quick fix is asked for.
 */
public class ProblemLocation {

	private final int offset;
	private final QMLDocumentProvider.ProblemAnnotation annotation;

	public ProblemLocation(int offset, QMLDocumentProvider.ProblemAnnotation annotation) {
		this.offset = offset;
		this.annotation = annotation;
	}

	public int getOffset() {
		return offset;
	}

	public int getProblemId() {
		return annotation.getProblemId();
	}

	public QMLDocumentProvider.ProblemAnnotation getAnnotation() {
		return annotation;
	}
}
