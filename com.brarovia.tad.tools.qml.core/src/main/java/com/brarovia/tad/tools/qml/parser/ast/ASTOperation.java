package com.brarovia.tad.tools.qml.parser.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Any other JavaScript expression, told apart by its type (a QMLParser constant) and operator:
 * binary "a + b", unary "!a" and postfix "a++", "c ? a : b", "new X()", "a[i]", "(a)", object
 * literals "{k: v}" with their "k: v" entries, function expressions and the literals this, true,
 * false, null and regular expressions.
 */
public class ASTOperation extends ASTExpression {
	private final int type;
	private final String operator;
	private final List<ASTElement> operands;

	/**
	 * @param operator the operator or keyword, or the key of an object literal entry
	 * @param operands in source order; null entries, for missing operands, are dropped
	 */
	public ASTOperation(int type, String operator, List<? extends ASTElement> operands) {
		this.type = type;
		this.operator = operator;
		this.operands = new ArrayList<ASTElement>();
		for (ASTElement operand : operands) {
			if (operand != null) {
				this.operands.add(adopt(operand));
			}
		}
	}

	public String getOperator() {
		return operator;
	}

	public List<ASTElement> getOperands() {
		return Collections.unmodifiableList(operands);
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.addAll(operands);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
