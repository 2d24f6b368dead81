/*
 * Visitor that passes each QML object it reaches to ProcessingContext.processObjectAsComponent,
 * using a required type info and component info fixed at construction, and returns SKIP after each
 * object.
 */
package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

public class ProcessingQMLPropertyScope extends ASTVisitor.Adapter {

    private final ProcessingContext context;
    private final ITypeInfo requiredTypeInfo;
    private final IComponentInfo requiredComponentInfo;

    ProcessingQMLPropertyScope(final ProcessingContext context, final ITypeInfo requiredTypeInfo, final IComponentInfo requiredComponentInfo) {
        this.context = context;
        this.requiredTypeInfo = requiredTypeInfo;
        this.requiredComponentInfo = requiredComponentInfo;
    }

    @Override
    public ASTVisitor.State visit(final ASTQMLObject object) {
        // Both hosting arguments are null, because these objects are handled only against the
        // required type and component given to the constructor.
        context.processObjectAsComponent(null, null, requiredTypeInfo, requiredComponentInfo, object);
        return ASTVisitor.State.SKIP;
    }
}
