package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLEditorHover;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.ui.IEditorPart;

/**
 * Base of the QML editor hovers: keeps the editor and finds the word under the mouse.
 */
public abstract class DefaultQMLEditorHover implements IQMLEditorHover {

	private IEditorPart editor;

	public IEditorPart getEditor() {
		return editor;
	}

	@Override
	public void setEditor(IEditorPart editor) {
		this.editor = editor;
	}

	/**
	 * The identifier around offset, or an empty region at offset when there is none; never null.
	 */
	@Override
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		IDocument document = textViewer.getDocument();
		int start = offset;
		int end = offset;
		if (document != null) {
			try {
				while (start > 0 && Character.isJavaIdentifierPart(document.getChar(start - 1))) {
					start--;
				}
				while (end < document.getLength() && Character.isJavaIdentifierPart(document.getChar(end))) {
					end++;
				}
			} catch (BadLocationException e) {
				return new Region(offset, 0);
			}
		}
		return new Region(start, end - start);
	}
}
