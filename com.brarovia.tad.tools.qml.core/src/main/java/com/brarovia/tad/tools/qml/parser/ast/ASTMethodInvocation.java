package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A call "method(args)". The argument list has the invocation as parent.
 */
public class ASTMethodInvocation extends ASTExpression {
	private final ASTExpression method;
	private final ASTList<ASTExpression> args;

	public ASTMethodInvocation(ASTExpression method, ASTList<ASTExpression> args) {
		this.method = adopt(method);
		this.args = adopt(args);
	}

	/**
	 * The invoked expression, usually a name or a field access.
	 */
	public ASTExpression getMethod() {
		return method;
	}

	public ASTList<ASTExpression> getArgs() {
		return args;
	}

	@Override
	public int getType() {
		return QMLParser.METHOD_INVOCATION;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(method);
		children.add(args);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
