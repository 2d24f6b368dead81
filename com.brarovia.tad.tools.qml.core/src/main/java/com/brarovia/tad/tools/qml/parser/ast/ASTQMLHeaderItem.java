package com.brarovia.tad.tools.qml.parser.ast;

/**
 * An item of the document header, before the root object.
 */
public abstract class ASTQMLHeaderItem extends ASTElement {
}
