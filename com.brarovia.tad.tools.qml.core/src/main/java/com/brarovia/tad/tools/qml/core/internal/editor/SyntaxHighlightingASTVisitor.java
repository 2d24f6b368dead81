/*
 * Applies editor colours and font styles to a JFace TextPresentation while walking a parsed QML
 * syntax tree. Each visit override picks the AST node that names the construct: the object id, a
 * member name, a property's type and name, the invoked method, or a signal or function name. It
 * turns that node's character span into an SWT StyleRange, using the StyleManager colour for a
 * QMLStyle, then returns the adapter's own visit result to continue the traversal. Both highlight
 * overloads skip null nodes, so constructs without that part are left unstyled.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.Adapter;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.State;

import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.custom.StyleRange;

/**
 * This visitor apply styles to the editor's source text to highlight the different code elements.
 *
 */
public class SyntaxHighlightingASTVisitor extends Adapter {
    private TextPresentation presentation;
    private StyleManager colorManager;
    
    /**
     * Constructor for this visitor.
     * @param presentation Representation of the style to apply for the document.
     * @param colorManager The color registry to get meaningful colors from.
     */
    public SyntaxHighlightingASTVisitor(TextPresentation presentation, StyleManager colorManager) {
        this.presentation = presentation;
        this.colorManager = colorManager;
    }

    @Override
    public State visit(ASTQMLObject element) {
        highlight(element.getObjectID(), QMLStyle.OBJECT);
        return super.visit(element);
    }
    
    @Override
    public State visit(ASTQMLNamedValue element) {
        highlight(element.getName(), QMLStyle.MEMBER);
        return super.visit(element);
    }
    
    public State visit(ASTQMLProperty element) {
        highlight(element.getPropertyType(), QMLStyle.TYPE);
        highlight(element.getPropertyName(), QMLStyle.MEMBER);
        
        return super.visit(element);
    }
    
    
    public State visit(ASTMethodInvocation element) {
        ASTExpression method = element.getMethod();
        // Only the called name is styled, not its receiver: for a field access, only the field
        // name node gets the INVOCATION style.
        if (method instanceof ASTFieldAccess) {
            highlight(((ASTFieldAccess)method).getFieldName(), QMLStyle.INVOCATION);
        } else if (method instanceof ASTQualifiedName) {
            ASTQualifiedName qualifiedName = (ASTQualifiedName) method;
            // For a dotted name such as console.log with two parts, only the last part is styled.
            // Its own start index and the length of its ID, here 3, give the range, so the console
            // prefix keeps whatever style it had. A single-part name is styled whole.
            if (qualifiedName != null && qualifiedName.getPartNum() > 1) {
                ASTSimpleName part = qualifiedName.getParts().getLast();
                highlight(method, part.getStartCharIndex(), part.getID().length(), QMLStyle.INVOCATION);
            } else {
                highlight(method, QMLStyle.INVOCATION);
            }
        } else if (method instanceof ASTSimpleName) {
            highlight(method, QMLStyle.INVOCATION);
        }
        return super.visit(element);
    }

    public State visit(ASTQMLSignal element) {
        highlight(element.getName(), QMLStyle.SIGNAL);
        return super.visit(element);
    }

    public State visit(ASTQMLFunction element) {
        highlight(element.getName(), QMLStyle.FUNCTION);
        return super.visit(element);
    }
    
    /**
     * Length is the stop index minus the start index; for example, start 10 and stop 16 give a
     * six-character range beginning at offset 10.
     */
    private void highlight(ASTElement element, QMLStyle style) {
        if (element != null) {
            highlight(element, element.getStartCharIndex(), element.getStopCharIndex()-element.getStartCharIndex(), style);
        }
    }

    private void highlight(ASTElement element, int start, int length, QMLStyle style) {
        if (element != null) {
            // replaceStyleRange replaces whatever styles already cover these characters instead of
            // merging with them. The background is passed as null, so only the foreground colour
            // and font style are set.
            presentation.replaceStyleRange(new StyleRange(start, length, colorManager.getColor(style.getRGB()), null, style.getFont()));
        }
    }
}
