package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * A number literal.
 */
public class ASTNumber extends ASTExpression {
	private final String value;

	public ASTNumber(String value) {
		this.value = value;
	}

	/**
	 * The literal as written, e.g. "1", "0.5" or "0xff".
	 */
	public String getValue() {
		return value;
	}

	@Override
	public int getType() {
		return QMLParser.NUMBER;
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
