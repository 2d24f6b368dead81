package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A field access "expression.name" on an expression that is not a plain name, such as
 * "list.get(0).name". Dotted names are ASTQualifiedName.
 */
public class ASTFieldAccess extends ASTExpression {
	private final ASTExpression expression;
	private final ASTSimpleName fieldName;

	public ASTFieldAccess(ASTExpression expression, ASTSimpleName fieldName) {
		this.expression = adopt(expression);
		this.fieldName = adopt(fieldName);
	}

	public ASTExpression getExpression() {
		return expression;
	}

	public ASTSimpleName getFieldName() {
		return fieldName;
	}

	@Override
	public int getType() {
		return QMLParser.FIELD_ACCESS;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(expression);
		children.add(fieldName);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
