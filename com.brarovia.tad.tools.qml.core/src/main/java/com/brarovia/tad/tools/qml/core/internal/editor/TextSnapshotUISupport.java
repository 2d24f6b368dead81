/*
 * Builds a TextSnapshot that pairs a document's whole text with an empty range marking one offset,
 * taken either directly or from the viewer's caret.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.model.SemanticModelUISupport;
import com.brarovia.tad.tools.qml.parser.TextRange;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class TextSnapshotUISupport {
    public static TextSnapshot createTextSnapshot(IDocument document, int offset) {
        // A null document yields a snapshot with empty text rather than failing.
        String text = "";
        if (document != null) {
            text = document.get();
        }
        
        TextRange range = TextRange.forOffsetLength(offset, 0);
        return new TextSnapshot(text, range);
    }
    
    public static TextSnapshot createTextSnapshot(ITextViewer sourceViewer, IDocument document) {
        int offset = 0;
        
        if (sourceViewer != null) {
            // The widget's caret offset is mapped through getUnfoldedOffset to an offset in the
            // unfolded document; with no viewer the offset stays 0.
            offset = SemanticModelUISupport.getUnfoldedOffset(sourceViewer, sourceViewer.getTextWidget().getCaretOffset());
        }
        
        return createTextSnapshot(document, offset);
    }
}
