/*
 * Delegates each root object's subtree to a ProcessingComponentScope built with the component info
 * that the context reports as compatible, or has the context remove the object when there is none;
 * both visit methods return SKIP, so this visitor never descends below the top level.
 */
package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

/**
 * Top-level visitor. Imports are passed to the context, and each root object is checked for
 * compatibility with QObject.
 */
class ProcessingQMLScope extends ASTVisitor.Adapter {

    private final ProcessingContext context;

    public ProcessingQMLScope(final ProcessingContext context) {
        this.context = context;
    }

    public ASTVisitor.State visit(final ASTQMLImport astImport) {
        context.processAsImport(astImport);
        return ASTVisitor.State.SKIP;
    }

    @Override
    public ASTVisitor.State visit(final ASTQMLObject object) {
        // A null result means no compatible component info was found.
        final IBaseComponentInfo compatibleComponentInfo = context.getGenerallyCompatibleComponentInfo(object, context.getQObjectComponentInfo());
        if (compatibleComponentInfo != null) {
            object.accept(new ProcessingComponentScope(context, compatibleComponentInfo));
        } else {
            context.removeObject(object);
        }
        // SKIP stops this visitor from walking the subtree a second time.
        return ASTVisitor.State.SKIP;
    }
}
