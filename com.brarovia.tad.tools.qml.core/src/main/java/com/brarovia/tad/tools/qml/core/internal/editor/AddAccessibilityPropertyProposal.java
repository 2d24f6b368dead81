/*
 * Quick-fix proposal that inserts a missing accessibility property into the QML object whose id
 * starts at the problem's offset. apply runs under the model context's write access. There it
 * walks the compilation unit with AddPropertyVisitor, which appends a named value to the first
 * matching object's members and stops the walk. It then calls updateAfterASTChanges; the IDocument
 * passed to apply is not edited directly.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class AddAccessibilityPropertyProposal implements ICompletionProposal {

    private final IQMLModelContext modelContext;
    private final ProblemLocation problem;
    private final String propertyName;
    /**
     * Selects the inserted value: STRING adds a placeholder string literal, ID adds a placeholder
     * simple name.
     */
    private final Type type;

    public enum Type {
        STRING, ID
    }

    private class AddPropertyVisitor extends ASTVisitor.Adapter {

        @Override
        public State visit(ASTQMLObject element) {
            ASTName id = element.getObjectID();
            // Objects are matched by the start index of their id name, so the problem offset is
            // expected to point at the object's id.
            if (id.getStartCharIndex() == problem.getOffset()) {
                ASTList<ASTQMLMember> members = element.getMembers();
                if (type == Type.STRING) {
                    members.add(new ASTQMLNamedValue(propertyName, new ASTString("TODO: Add property content")));
                } else {
                    members.add(new ASTQMLNamedValue(propertyName, new ASTSimpleName("todoLabelId")));
                }
                // ABORT ends the walk after the first match, so the property is added only once.
                return State.ABORT;
            }
            return State.CONTINUE;
        }
    }

    public AddAccessibilityPropertyProposal(IQMLModelContext modelContext, ProblemLocation problem, String propertyName,
            Type type) {
        this.modelContext = modelContext;
        this.problem = problem;
        this.propertyName = propertyName;
        this.type = type;
    }

    @Override
    public void apply(IDocument document) {
        modelContext.writeAccess("Add missing a11y property " + propertyName, new Runnable() {

            @Override
            public void run() {
                // The AST change and updateAfterASTChanges both happen inside the same write
                // access, in that order.
                ASTQML qml = modelContext.getCompilationUnit();
                qml.accept(new AddPropertyVisitor());
                modelContext.updateAfterASTChanges();
            }
        });
    }

    @Override
    public Point getSelection(IDocument document) {
        // Returning null leaves caret placement after the insertion to the framework.
        return null;
    }

    @Override
    public IContextInformation getContextInformation() {
        return null;
    }

    @Override
    public String getAdditionalProposalInfo() {
        StringBuffer sb = new StringBuffer();
        // The info text is an HTML page that starts with HTMLPrinter's prolog and uses the hover
        // stylesheet.
        HTMLPrinter.insertPageProlog(sb, 0, QMLDocumentHover.STYLESHEET);
        sb.append(String.format("Add accessibility property '%s' so that no more annotation is shown on the ruler column.",
                propertyName));
        return sb.toString();
    }

    @Override
    public String getDisplayString() {
        return String.format("Add property '%s'", propertyName);
    }

    @Override
    public Image getImage() {
        return QMLCorePlugin.getImage("icons/add_accessibility_property.png");
    }

}
