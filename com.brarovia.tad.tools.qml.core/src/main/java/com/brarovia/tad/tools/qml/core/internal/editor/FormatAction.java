package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Formats the selected text range through the model context that the editor adapts to.
 */
public class FormatAction extends TextEditorAction implements IAction {
    /**
     * Initializes the action
     *
     * @param   bundle   the resource bundle
     * @param   prefix   the prefix to use for keys in <code>bundle</code>
     * @param   editor   the text editor
     */
    protected FormatAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }


    /*
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        ITextEditor editor= getTextEditor();
        final IQMLModelContext context = editor.getAdapter(IQMLModelContext.class);
        // Editors that do not adapt to IQMLModelContext make this action do nothing.
        if (context != null) {
        	context.writeAccess("Format", new Runnable() {
				public void run() {
		            // The cast requires the editor to be an IQMLEditor. The edit runs under write
		            // access labelled "Format".
		            context.formatTextRange(SWTUtil.getActualTextSelectionRange((IQMLEditor) editor));
				}        		
        	});
        }
    }
    
}
