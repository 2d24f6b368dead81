/*
 * Collects the direct children of parent. The visit continues into parent and stops at each
 * element below it, so only one level is seen, in visit order.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExtra;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the positioned children of an element, leaving out comments and errors.
 */
public class ChildrenVisitor extends ASTVisitor.Adapter {

	private final ASTElement parent;
	private final List<ASTElement> children = new ArrayList<ASTElement>();

	public ChildrenVisitor(ASTElement parent) {
		this.parent = parent;
	}

	@Override
	public State visit(ASTElement element) {
		// Descending into parent is what reaches its children.
		if (element == parent) {
			return State.CONTINUE;
		}
		if (!(element instanceof ASTExtra) && element.getStartCharIndex() >= 0) {
			children.add(element);
		}
		// Even elements that were left out are skipped, so their own children stay out of the
		// list.
		return State.SKIP;
	}

	public ASTElement[] toArray() {
		return children.toArray(new ASTElement[children.size()]);
	}
}
