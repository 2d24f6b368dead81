/*
 * Defines a proposal that records the annotated identifier in the project's "white-list"
 * preference instead of editing the document. apply takes the annotation's source text as the
 * identifier. It reaches the file's project through the annotation's document input and adds the
 * identifier through that project's QMLProjectPreferences. The tooltip tells the user where
 * whitelisted identifiers can be edited or removed.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.QMLPreferenceManager;
import com.brarovia.tad.tools.qml.core.QMLProjectPreferences;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IFileEditorInput;

public class QMLWhitelistProposal implements ICompletionProposal {

    private QMLDocumentProvider.ProblemAnnotation annotation;

    public QMLWhitelistProposal(QMLDocumentProvider.ProblemAnnotation annotation) {
        this.annotation = annotation;
    }

    @Override
    public void apply(IDocument document) {
        String identifier = annotation.getSource();

        Object documentInput = annotation.getDocumentInput();
        // Without a document input apply does nothing, and the identifier is not recorded.
        if (documentInput != null) {
            // Precondition: the input must be an IFileEditorInput; any other type makes this cast
            // throw ClassCastException.
            IFile file = ((IFileEditorInput) documentInput).getFile();
            IProject project = file.getProject();
            QMLProjectPreferences preferences = QMLPreferenceManager.getInstance().getPreferences(
                    project);
            // The identifier is stored under the "white-list" marker key of the project that
            // contains the file.
            preferences.addValueMarker("white-list", identifier);
        }
    }

    @Override
    public Point getSelection(IDocument document) {
        // Null means the editor's selection is left as it is after the proposal is applied.
        return null;
    }

    @Override
    public String getAdditionalProposalInfo() {
        // Formatted HTML text displayed in the tooltip window of the proposal.
        StringBuffer sb = new StringBuffer();
        HTMLPrinter.insertPageProlog(sb, 0, QMLDocumentHover.STYLESHEET);
        sb.append("Add the QML identifier to the whitelist so that no more annotation is shown on the ruler column.<br/><br/>To edit/remove whitelisted identifiers, select the project on the 'Project Explorer', right click and select 'Properties'. "
                + "Select 'QML' on the left pane to open QML property page.");
        return sb.toString();
    }

    @Override
    public String getDisplayString() {
        return "Add to whitelist";
    }

    @Override
    public Image getImage() {
        return QMLCorePlugin.getImage("icons/add_whitelist.gif");
    }

    @Override
    public IContextInformation getContextInformation() {
        return null;
    }
}
