package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.text.undo.DocumentUndoManager;

/**
 * Document undo manager whose model operations form one undo step each. Model operations may nest;
 * only the outermost one opens and closes the compound change, and compound changes asked for by
 * the text viewer meanwhile are ignored.
 */
public class QMLDocumentUndoManager extends DocumentUndoManager {

	private int realDepth;

	public QMLDocumentUndoManager(IDocument document) {
		super(document);
	}

	public void beginCompoundChangeReal() {
		if (realDepth++ == 0) {
			super.beginCompoundChange();
		}
	}

	public void endCompoundChangeReal() {
		if (--realDepth == 0) {
			super.endCompoundChange();
		}
	}

	@Override
	public void beginCompoundChange() {
		if (realDepth == 0) {
			super.beginCompoundChange();
		}
	}

	@Override
	public void endCompoundChange() {
		if (realDepth == 0) {
			super.endCompoundChange();
		}
	}
}
