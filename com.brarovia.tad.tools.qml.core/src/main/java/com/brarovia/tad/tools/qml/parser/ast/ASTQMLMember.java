package com.brarovia.tad.tools.qml.parser.ast;

/**
 * A member of a QML object: a named value, a property, a signal or a function.
 */
public abstract class ASTQMLMember extends ASTElement {
}
