/*
 * Defines an editor action that removes a block comment around the current text selection, or
 * around the caret when nothing is selected. It finds the model context through the editor's
 * adapter and does the range lookup and the removal inside writeAccess labelled
 * "RemoveBlockComment".
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.util.CommentUtils;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class RemoveBlockCommentAction extends TextEditorAction implements IAction {

    protected RemoveBlockCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }

    @Override
    public void run() {
        final ITextEditor editor = getTextEditor();

        final IQMLModelContext context = editor.getAdapter(IQMLModelContext.class);
        // An editor that does not adapt to IQMLModelContext makes the action do nothing.
        if (context != null) {
            context.writeAccess("RemoveBlockComment", new Runnable() {
                @Override
                public void run() {
                    // Precondition: the editor must be an IQMLEditor, or this cast throws
                    // ClassCastException.
                    TextRange range = SWTUtil.getActualTextSelectionRange((IQMLEditor) editor);
                    if (range == null) {
                        int position = context.getCaretPosition();
                        // Fallback range of one character at the caret: a caret at offset 120
                        // gives offset 120 and length 1.
                        range = TextRange.forOffsetLength(position, 1);
                    }
                    CommentUtils.removeBlockComment(context, range);
                }
            });
        }
    }
}
