package com.brarovia.tad.tools.qml.parser.ast;

/**
 * A value: a JavaScript expression, a QML object, a block used as a handler body, or a property
 * type.
 */
public abstract class ASTExpression extends ASTElement {
}
