package com.brarovia.tad.tools.qml.parser.ast;

/**
 * An element attached to another one beside its children: a comment or a parse error. Its parent
 * is the element it is attached to.
 */
public abstract class ASTExtra extends ASTElement {
}
