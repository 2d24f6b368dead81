/*
 * Holds a function member's name, parameter list and body block, each adopted so the function
 * becomes their parent; collectChildren hands them to tree walks in source order (name,
 * parameters, body).
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A function member "function name(params) { body }".
 */
public class ASTQMLFunction extends ASTQMLMember {
	private final ASTSimpleName name;
	private final ASTList<ASTSimpleName> parameters;
	private final ASTBlock body;

	public ASTQMLFunction(ASTSimpleName name, ASTList<ASTSimpleName> parameters, ASTBlock body) {
		this.name = adopt(name);
		this.parameters = adopt(parameters);
		this.body = adopt(body);
	}

	public ASTSimpleName getName() {
		return name;
	}

	public ASTList<ASTSimpleName> getParameters() {
		return parameters;
	}

	public ASTBlock getBody() {
		return body;
	}

	/**
	 * QMLParser.FUNCTION is the constant callers and visitors compare against to tell a function
	 * apart from other members.
	 */
	@Override
	public int getType() {
		return QMLParser.FUNCTION;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(name);
		children.add(parameters);
		children.add(body);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
