/*
 * Extends a property type with the element type T of list<T>. The "list" name stays in the base
 * type, so ASTQMLPropertyType.getTypeName returns "list".
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * The property type "list&lt;T&gt;". Its type name is "list".
 */
public class ASTQMLListType extends ASTQMLPropertyType {
	private final ASTName elementType;

	public ASTQMLListType(ASTName listName, ASTName elementType) {
		super(listName);
		this.elementType = adopt(elementType);
	}

	public ASTName getElementType() {
		return elementType;
	}

	@Override
	public int getType() {
		return QMLParser.QML_LIST_TYPE;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		// Base child first keeps source order: the "list" name precedes the element type.
		super.collectChildren(children);
		children.add(elementType);
	}
}
