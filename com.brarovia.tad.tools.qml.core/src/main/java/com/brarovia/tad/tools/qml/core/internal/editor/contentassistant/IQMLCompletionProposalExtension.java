package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

import com.brarovia.tad.tools.qml.core.IASTAssistHandler;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension3;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;

/**
 * QML completion proposal: replaces a prefix of known length and has a relevance for sorting.
 */
public interface IQMLCompletionProposalExtension extends ICompletionProposal, ICompletionProposalExtension,
		ICompletionProposalExtension3, ICompletionProposalExtension6 {

	IASTAssistHandler.Relevance getRelevance();

	/**
	 * The length of the text the proposal replaces, which starts at getPrefixCompletionStart.
	 */
	int getPrefixLength();

	/**
	 * Makes this proposal replace the same text as the given one.
	 */
	void alignWith(IQMLCompletionProposalExtension proposal);
}
