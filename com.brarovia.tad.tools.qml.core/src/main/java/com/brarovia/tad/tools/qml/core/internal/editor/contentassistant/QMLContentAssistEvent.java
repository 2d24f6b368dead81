package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

/**
 * A content assist session event of a {@link QMLContentAssistant}.
 */
public class QMLContentAssistEvent {

	/**
	 * The assistant whose session this is.
	 */
	public final QMLContentAssistant assistant;

	QMLContentAssistEvent(QMLContentAssistant assistant) {
		this.assistant = assistant;
	}
}
