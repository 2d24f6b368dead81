package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

/**
 * A content assist session event of a {@link QMLContentAssistant}.
 */
public class QMLContentAssistEvent {

	/**
	 * The assistant whose session this is.
	 */
	public final QMLContentAssistant assistant;

	/**
	 * The processor of the session, or null when not known.
	 */
	public final IContentAssistProcessor processor;

	/**
	 * True when the session was started by auto activation.
	 */
	public final boolean isAutoActivated;

	QMLContentAssistEvent(QMLContentAssistant assistant, IContentAssistProcessor processor, boolean isAutoActivated) {
		this.assistant = assistant;
		this.processor = processor;
		this.isAutoActivated = isAutoActivated;
	}
}
