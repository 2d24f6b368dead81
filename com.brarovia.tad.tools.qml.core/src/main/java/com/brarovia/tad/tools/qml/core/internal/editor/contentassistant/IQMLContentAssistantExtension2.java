package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

/**
 * Content assistant that reports its sessions to {@link IQMLCompletionListener}s and shows a status
 * message in its popup.
 */
public interface IQMLContentAssistantExtension2 {

	/**
	 * A listener that also implements {@link IQMLCompletionListenerExtension} is told of restarts.
	 */
	void addCompletionListener(IQMLCompletionListener listener);

	void setStatusMessage(String message);
}
