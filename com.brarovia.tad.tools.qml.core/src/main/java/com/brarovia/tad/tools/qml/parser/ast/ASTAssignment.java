/*
 * Keeps both sides of an assignment as child nodes so tree walks and parent lookups reach them.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * An assignment "left = right", also with a compound operator such as "+=".
 */
public class ASTAssignment extends ASTExpression {
	private final ASTExpression leftHandSide;
	private final ASTExpression rightHandSide;

	public ASTAssignment(ASTExpression leftHandSide, ASTExpression rightHandSide) {
		// adopt makes this node each side's parent and passes a null side through unchanged.
		this.leftHandSide = adopt(leftHandSide);
		this.rightHandSide = adopt(rightHandSide);
	}

	public ASTExpression getLeftHandSide() {
		return leftHandSide;
	}

	public ASTExpression getRightHandSide() {
		return rightHandSide;
	}

	@Override
	public int getType() {
		return QMLParser.ASSIGNMENT;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		// Left before right matches source order, which getChildrenAndExtras relies on when
		// merging comments.
		children.add(leftHandSide);
		children.add(rightHandSide);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
