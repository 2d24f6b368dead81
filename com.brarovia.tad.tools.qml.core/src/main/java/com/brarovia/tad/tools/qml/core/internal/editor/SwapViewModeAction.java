/*
 * Defines an editor action that swaps the two views of the editor's split view. run casts the
 * editor to QMLEditor and does nothing while the action is disabled.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.TextEditorAction;

public class SwapViewModeAction extends TextEditorAction {
    protected SwapViewModeAction(ResourceBundle bundle, String prefix, QMLEditor editor) {
        super(bundle, prefix, editor);
    }

    @Override
    public void run() {
        if (isEnabled()) {
            QMLEditor editor = (QMLEditor) getTextEditor();
            editor.getSplitView().swapViews();
        }
    }

}
