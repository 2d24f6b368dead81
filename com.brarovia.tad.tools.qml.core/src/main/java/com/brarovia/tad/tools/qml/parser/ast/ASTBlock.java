package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A block "{ statements }". It is an expression so that it can be the value of a signal handler;
 * a handler written as a single statement, such as "onX: if (a) b()", is a block without braces.
 */
public class ASTBlock extends ASTExpression {
	private final List<ASTElement> statements;

	/**
	 * @param statements ASTStatement and nested ASTBlock elements
	 */
	public ASTBlock(List<? extends ASTElement> statements) {
		this.statements = new ArrayList<ASTElement>(statements);
		for (ASTElement statement : statements) {
			adopt(statement);
		}
	}

	@Override
	public int getType() {
		return QMLParser.BLOCK;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.addAll(statements);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
