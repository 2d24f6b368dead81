package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the innermost element covering a selection and the sibling elements lying within it.
 */
public class SelectionAnalyzer extends ASTVisitor.Adapter {

	private final SelectionNodeHelper selection;
	private final List<ASTElement> selectedNodes = new ArrayList<ASTElement>();
	private ASTElement lastCoveringNode;

	public SelectionAnalyzer(SelectionNodeHelper selection) {
		this.selection = selection;
	}

	@Override
	public State visit(ASTElement element) {
		if (selection.liesOutside(element)) {
			return State.SKIP;
		}
		if (selection.covers(element)) {
			// Only siblings of the first selected element count as selected.
			if (selectedNodes.isEmpty() || selectedNodes.get(0).getParent() == element.getParent()) {
				selectedNodes.add(element);
			}
			return State.SKIP;
		}
		if (selection.coveredBy(element)) {
			lastCoveringNode = element;
		}
		return State.CONTINUE;
	}

	/**
	 * The innermost element whose range contains the selection, or null.
	 */
	public ASTElement getLastCoveringNode() {
		return lastCoveringNode;
	}

	public ASTElement getFirstSelectedNode() {
		return selectedNodes.isEmpty() ? null : selectedNodes.get(0);
	}

	public ASTElement getLastSelectedNode() {
		return selectedNodes.isEmpty() ? null : selectedNodes.get(selectedNodes.size() - 1);
	}
}
