package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Informed of the start and end of content assist sessions of a {@link QMLContentAssistant} and of
 * the proposal selected in its popup.
 */
public interface IQMLCompletionListener {

	void assistSessionStarted(QMLContentAssistEvent event);

	void assistSessionEnded(QMLContentAssistEvent event);

	void selectionChanged(ICompletionProposal proposal, boolean smartToggle);
}
