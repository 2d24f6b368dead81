package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.Collections;

/**
 * A statement made of one expression, such as a call or an assignment.
 */
public class ASTExpressionStatement extends ASTStatement {
	private final ASTExpression expression;

	public ASTExpressionStatement(ASTExpression expression) {
		super(QMLParser.EXPRESSION_STATEMENT, Collections.singletonList(expression), null);
		this.expression = expression;
	}

	public ASTExpression getExpression() {
		return expression;
	}
}
