/*
 * Defines a completion proposal that adds one import to the QML compilation unit's header when
 * applied. ImportDesc holds the namespace and the "major.minor" version taken from an export info,
 * with value equality so the processor can drop duplicates. apply edits the AST under the model
 * context's write access and then calls updateAfterASTChanges; it does not touch the IDocument it
 * is given. The display string names the import, and the tooltip text and icon are fixed.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLHeaderItem;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;

import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class QMLUnknownComponentProposal implements ICompletionProposal {

    /**
     * Describes an import statement to be added for an unknown component.
     */
    public final static class ImportDesc {

        private final String namespace;
        private final String version;

        public ImportDesc(IExportInfo exportInfo) {
            namespace = exportInfo.getPluginName();
            // The two version ints are joined with a dot, so major 2 and minor 15 give "2.15".
            version = exportInfo.getVersionMajor() + "." + exportInfo.getVersionMinor();
        }

        public ASTQMLImport createASTQMLImport() {
            return new ASTQMLImport(namespace, version);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImportDesc that = (ImportDesc) o;

            // The comparison is null-safe: two null namespaces count as equal, and a null and a
            // non-null do not.
            if (namespace != null ? !namespace.equals(that.namespace) : that.namespace != null) return false;
            if (version != null ? !version.equals(that.version) : that.version != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, which HashSet and HashMap need. The result is 31
            // times the namespace hash plus the version hash, with 0 for a null field.
            int result = namespace != null ? namespace.hashCode() : 0;
            result = 31 * result + (version != null ? version.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Also shown to the user through getDisplayString, so namespace "a.b" with version
            // "1.2" appears as Import "a.b 1.2".
            return namespace + " " + version;
        }
    }

    private ImportDesc importDesc;
    private IQMLModelContext context;

    public QMLUnknownComponentProposal(ImportDesc importDesc, IQMLModelContext context) {
        this.importDesc = importDesc;
        this.context = context;
    }

    @Override
    public void apply(IDocument document) {
        // The header edit and the update both run inside writeAccess under the label "Add Import".
        context.writeAccess("Add Import", new Runnable() {
            @Override
            public void run() {
                ASTList<ASTQMLHeaderItem> importList = context.getCompilationUnit().getHeaderItems();
                ASTQMLImport newImport = importDesc.createASTQMLImport();
                // The new import is appended after every existing header item.
                importList.add(newImport);
                // Called last, once the new node is already in the header list.
                context.updateAfterASTChanges();
            }
        });
    }

    @Override
    public Point getSelection(IDocument document) {
        // Returning null tells JFace not to set a new selection after the proposal is applied.
        return null;
    }

    @Override
    public String getAdditionalProposalInfo() {
        // Formatted HTML text displayed in the tooltip window of the proposal.
        StringBuffer sb = new StringBuffer();
        // Begins the tooltip with the page prolog and the hover stylesheet, so the text is styled
        // like the editor's hovers.
        HTMLPrinter.insertPageProlog(sb, 0, QMLDocumentHover.STYLESHEET);
        sb.append("Add import statement for the unknown component.");
        return sb.toString();
    }

    @Override
    public String getDisplayString() {
        return "Import \"" + importDesc + "\"";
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
