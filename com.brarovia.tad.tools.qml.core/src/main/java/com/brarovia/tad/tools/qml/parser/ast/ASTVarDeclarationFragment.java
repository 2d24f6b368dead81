package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * One declared variable of a var declaration, with its initializer.
 */
public class ASTVarDeclarationFragment extends ASTElement {
	private final ASTSimpleName variableName;
	private final int assignIndex;
	private final ASTExpression initializer;

	public ASTVarDeclarationFragment(ASTSimpleName variableName, int assignIndex, ASTExpression initializer) {
		this.variableName = adopt(variableName);
		this.assignIndex = assignIndex;
		this.initializer = adopt(initializer);
	}

	public ASTSimpleName getVariableName() {
		return variableName;
	}

	/**
	 * The index of the '=', or -1 when there is no initializer.
	 */
	public int getAssignTokenIndex() {
		return assignIndex;
	}

	/**
	 * Null without an initializer.
	 */
	public ASTExpression getInitializer() {
		return initializer;
	}

	@Override
	public int getType() {
		return QMLParser.VAR_FRAGMENT;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(variableName);
		children.add(initializer);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
