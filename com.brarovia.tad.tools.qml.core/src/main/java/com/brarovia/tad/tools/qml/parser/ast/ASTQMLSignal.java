package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A signal declaration "signal name(type param, ...)".
 */
public class ASTQMLSignal extends ASTQMLMember {
	private final ASTSimpleName name;
	private final ASTList<ASTElement> parameters;

	/**
	 * @param parameters null when there are no parentheses; it holds each parameter's
	 *            ASTQMLPropertyType followed by its ASTSimpleName
	 */
	public ASTQMLSignal(ASTSimpleName name, ASTList<ASTElement> parameters) {
		this.name = adopt(name);
		this.parameters = adopt(parameters);
	}

	public ASTSimpleName getName() {
		return name;
	}

	/**
	 * Null without parentheses; each parameter is its ASTQMLPropertyType followed by its ASTSimpleName.
	 */
	public ASTList<ASTElement> getParameters() {
		return parameters;
	}

	@Override
	public int getType() {
		return QMLParser.QML_SIGNAL;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(name);
		children.add(parameters);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
