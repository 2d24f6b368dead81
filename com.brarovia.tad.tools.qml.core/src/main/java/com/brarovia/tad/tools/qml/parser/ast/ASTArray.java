package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * An array literal "[a, b]", also a list of objects as a property value. The items have the array
 * as parent.
 */
public class ASTArray extends ASTExpression {
	private final List<ASTExpression> items;

	public ASTArray(List<ASTExpression> items) {
		this.items = new ArrayList<ASTExpression>(items);
		for (ASTExpression item : items) {
			adopt(item);
		}
	}

	public ASTExpression get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public int indexOf(ASTExpression item) {
		return items.indexOf(item);
	}

	@Override
	public int getType() {
		return QMLParser.ARRAY;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.addAll(items);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
