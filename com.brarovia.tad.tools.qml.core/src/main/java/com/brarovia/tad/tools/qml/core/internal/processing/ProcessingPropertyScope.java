/*
 * Visitor for the value of a property on a hosting component. It passes each QML object it reaches
 * to ProcessingContext.processObjectAsComponent, together with the hosting component, that
 * property's info and the property's type info, and returns SKIP after each.
 */
package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

public class ProcessingPropertyScope extends ASTVisitor.Adapter {

    private final ProcessingContext context;
    private final IBaseComponentInfo hostingComponent;
    private final IPropertyInfo hostingPropertyInfo;

    ProcessingPropertyScope(final ProcessingContext context, final IBaseComponentInfo hostingComponent, final IPropertyInfo hostingPropertyInfo) {
        this.context = context;
        this.hostingComponent = hostingComponent;
        this.hostingPropertyInfo = hostingPropertyInfo;
    }

    @Override
    public ASTVisitor.State visit(final ASTQMLObject object) {
        // The fourth argument is null here, whereas ProcessingQMLPropertyScope supplies a
        // component info in that place and passes null for the first two.
        context.processObjectAsComponent(hostingComponent, hostingPropertyInfo, hostingPropertyInfo.getTypeInfo(), null, object);
        return ASTVisitor.State.SKIP;
    }
}
