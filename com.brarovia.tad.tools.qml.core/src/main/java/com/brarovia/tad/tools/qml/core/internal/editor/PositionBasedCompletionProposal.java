package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Proposal that replaces the text of a position, which follows the document's changes.
 */
public class PositionBasedCompletionProposal implements ICompletionProposal, ICompletionProposalExtension2 {

	private final String replacementString;
	private final Position replacementPosition;
	private final int cursorPosition;

	/**
	 * @param cursorPosition the caret offset after applying, relative to the position's start
	 */
	public PositionBasedCompletionProposal(String replacementString, Position replacementPosition, int cursorPosition) {
		this.replacementString = replacementString;
		this.replacementPosition = replacementPosition;
		this.cursorPosition = cursorPosition;
	}

	@Override
	public void apply(IDocument document) {
		try {
			document.replace(replacementPosition.getOffset(), replacementPosition.getLength(), replacementString);
		} catch (BadLocationException e) {
			// the position no longer fits the document
		}
	}

	@Override
	public Point getSelection(IDocument document) {
		return new Point(replacementPosition.getOffset() + cursorPosition, 0);
	}

	@Override
	public String getAdditionalProposalInfo() {
		return null;
	}

	@Override
	public String getDisplayString() {
		return replacementString;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public IContextInformation getContextInformation() {
		return null;
	}

	@Override
	public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
		apply(viewer.getDocument());
	}

	@Override
	public void selected(ITextViewer viewer, boolean smartToggle) {
	}

	@Override
	public void unselected(ITextViewer viewer) {
	}

	/**
	 * Valid while the text typed from the position's start is a prefix of the replacement.
	 */
	@Override
	public boolean validate(IDocument document, int offset, DocumentEvent event) {
		try {
			int start = replacementPosition.getOffset();
			return offset >= start && replacementString.startsWith(document.get(start, offset - start));
		} catch (BadLocationException e) {
			return false;
		}
	}
}
