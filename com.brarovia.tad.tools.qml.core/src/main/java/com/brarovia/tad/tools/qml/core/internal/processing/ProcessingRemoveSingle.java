/*
 * Visitor that removes a whole QML property or named value when the context has given its value
 * expression an action whose isRemove() is true. The removal itself is delegated to the context's
 * removeQMLProperty or removeNamedValue, after which SKIP is returned. Entries without a value,
 * with no action, or with an action that is not a removal return CONTINUE.
 */
package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.core.internal.processing.ProcessingContext.ProcessingAction;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

public class ProcessingRemoveSingle extends ASTVisitor.Adapter {

    private final ProcessingContext context;

    public ProcessingRemoveSingle(final ProcessingContext context) {
        this.context = context;
    }

    public ASTVisitor.State visit(final ASTQMLProperty qmlProperty) {
        final ASTExpression value = qmlProperty.getPropertyValue();
        if (value != null) {
            final ProcessingAction action = context.getAction(value);
            // The action is looked up on the value node, not on the property, yet the whole
            // property is removed along with it.
            if (action != null && action.isRemove()) {
                context.removeQMLProperty(qmlProperty);
                return ASTVisitor.State.SKIP;
            }
        }
        return ASTVisitor.State.CONTINUE;
    }

    @Override
    public ASTVisitor.State visit(final ASTQMLNamedValue namedValue) {
        // Named values follow the same rule: a null value is treated as nothing to remove.
        final ASTExpression value = namedValue.getValue();
        if (value != null) {
            final ProcessingAction action = context.getAction(value);
            if (action != null && action.isRemove()) {
                context.removeNamedValue(namedValue);
                return ASTVisitor.State.SKIP;
            }
        }
        return ASTVisitor.State.CONTINUE;
    }
}
