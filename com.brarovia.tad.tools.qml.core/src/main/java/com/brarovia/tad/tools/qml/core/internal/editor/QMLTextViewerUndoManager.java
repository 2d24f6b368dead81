/*
 * Connects a JFace text viewer to the undo manager that QMLDocumentUndoManagerRegistry holds for
 * the viewer's current document, so the viewer's undo and redo act on that document's history.
 * connect registers for input changes and attaches the current document. When the viewer's input
 * changes, the old document is released before the new one is attached, so each registry connect
 * is paired with a disconnect. Every history call goes to the document undo manager. While no
 * document is attached, those calls do nothing or return false or null.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.IUndoManagerExtension;
import org.eclipse.text.undo.DocumentUndoEvent;
import org.eclipse.text.undo.IDocumentUndoListener;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * Undo manager of the QML text viewer. It works on the document's shared
 * {@link QMLDocumentUndoManager}, so typing and model operations end up in one undo history.
 */
class QMLTextViewerUndoManager implements IUndoManager, IUndoManagerExtension, ITextInputListener,
		IDocumentUndoListener {

	/**
	 * Kept so that a document attached later gets the same limit as the current one.
	 */
	private int undoLevel;
	private ITextViewer viewer;
	private IDocument document;
	private IDocumentUndoManager documentUndoManager;

	QMLTextViewerUndoManager(int undoLevel) {
		this.undoLevel = undoLevel;
	}

	@Override
	public void connect(ITextViewer textViewer) {
		// A second connect while a viewer is held is ignored, so disconnect must come first.
		if (viewer == null && textViewer != null) {
			viewer = textViewer;
			viewer.addTextInputListener(this);
			connectDocument(viewer.getDocument());
		}
	}

	@Override
	public void disconnect() {
		if (viewer != null) {
			viewer.removeTextInputListener(this);
			disconnectDocument();
			viewer = null;
		}
	}

	private void connectDocument(IDocument newDocument) {
		if (newDocument != null) {
			document = newDocument;
			// The registry connect must come before the lookup, and disconnectDocument undoes it
			// with the matching registry disconnect.
			QMLDocumentUndoManagerRegistry.connect(document);
			documentUndoManager = QMLDocumentUndoManagerRegistry.getDocumentUndoManager(document);
			documentUndoManager.connect(this);
			documentUndoManager.setMaximalUndoLevel(undoLevel);
			documentUndoManager.addDocumentUndoListener(this);
		}
	}

	private void disconnectDocument() {
		// Checking the manager makes the call harmless when no document was ever attached or when
		// it is called twice.
		if (documentUndoManager != null) {
			documentUndoManager.removeDocumentUndoListener(this);
			documentUndoManager.disconnect(this);
			QMLDocumentUndoManagerRegistry.disconnect(document);
			documentUndoManager = null;
			document = null;
		}
	}

	@Override
	public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
		// Releases the old document before the switch, so no listener stays on it.
		disconnectDocument();
	}

	@Override
	public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
		connectDocument(newInput);
	}

	/**
	 * Reveals the text an undo or redo changed.
	 */
	@Override
	public void documentUndoNotification(DocumentUndoEvent event) {
		// Only undo and redo events move the selection, and only while the widget is alive; for
		// example, undone text "abc" at offset 10 selects and reveals 10 to 13, and null text
		// gives an empty selection at 10.
		if ((event.getEventType() & (DocumentUndoEvent.UNDONE | DocumentUndoEvent.REDONE)) != 0 && viewer != null
				&& viewer.getTextWidget() != null && !viewer.getTextWidget().isDisposed()) {
			int length = event.getText() == null ? 0 : event.getText().length();
			viewer.setSelectedRange(event.getOffset(), length);
			viewer.revealRange(event.getOffset(), length);
		}
	}

	@Override
	public void beginCompoundChange() {
		if (documentUndoManager != null) {
			documentUndoManager.beginCompoundChange();
		}
	}

	@Override
	public void endCompoundChange() {
		if (documentUndoManager != null) {
			documentUndoManager.endCompoundChange();
		}
	}

	@Override
	public void setMaximalUndoLevel(int undoLevel) {
		// Negative limits are clamped, so -5 becomes 0.
		this.undoLevel = Math.max(0, undoLevel);
		if (documentUndoManager != null) {
			documentUndoManager.setMaximalUndoLevel(this.undoLevel);
		}
	}

	@Override
	public void reset() {
		if (documentUndoManager != null) {
			documentUndoManager.reset();
		}
	}

	@Override
	public boolean undoable() {
		return documentUndoManager != null && documentUndoManager.undoable();
	}

	@Override
	public boolean redoable() {
		return documentUndoManager != null && documentUndoManager.redoable();
	}

	@Override
	public void undo() {
		try {
			// Nothing happens without an undoable change, and a failing operation is logged as a
			// warning instead of thrown; redo works the same way.
			if (undoable()) {
				documentUndoManager.undo();
			}
		} catch (ExecutionException e) {
			QMLCorePlugin.warning(e);
		}
	}

	@Override
	public void redo() {
		try {
			if (redoable()) {
				documentUndoManager.redo();
			}
		} catch (ExecutionException e) {
			QMLCorePlugin.warning(e);
		}
	}

	@Override
	public IUndoContext getUndoContext() {
		// Null while no document is attached.
		return documentUndoManager != null ? documentUndoManager.getUndoContext() : null;
	}
}
