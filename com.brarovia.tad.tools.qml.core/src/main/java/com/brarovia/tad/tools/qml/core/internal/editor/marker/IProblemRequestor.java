package com.brarovia.tad.tools.qml.core.internal.editor.marker;

/**
 * Receives the problems of a document, one reporting cycle at a time. The problems of a cycle
 * replace those of the cycle before.
 */
public interface IProblemRequestor {

	void beginReporting();

	void acceptProblem(QMLProblem problem);

	void endReporting();
}
