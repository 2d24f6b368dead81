/*
 * Finds the last selected node among its siblings and extends the selection to the next sibling's
 * end, keeping the old start; at the last sibling it selects the parent instead.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;

import org.eclipse.jface.text.IRegion;

/**
 * Extends the selection to the element after the selected ones, or selects their parent after
 * the last one.
 */
public class StructureSelectNextAction extends StructureSelectionAction {

	public StructureSelectNextAction(QMLEditor editor, SelectionHistory history) {
		super("Select Next Element", editor, history); //$NON-NLS-1$
	}

	@Override
	IRegion internalGetNewSelectionRegion(IRegion oldSourceRegion, ASTQML qml, SelectionAnalyzer selAnalyzer) {
		ASTElement last = selAnalyzer.getLastSelectedNode();
		// No selected node, or one without a parent, falls back to the region of the innermost
		// covering node.
		if (last == null || last.getParent() == null) {
			return getLastCoveringNodeRegion(oldSourceRegion, qml, selAnalyzer);
		}
		ASTElement[] siblings = getSiblingNodes(last);
		int index = findIndex(siblings, last);
		// If the node is not found among the siblings, or is already the last one, the parent is
		// selected.
		if (index < 0 || index == siblings.length - 1) {
			return getSelectedNodeSourceRegion(qml, last.getParent());
		}
		// The end is the next sibling's stop index minus one, capped at the text length; a stop
		// index of 40 gives 39.
		int end = Math.min(ASTElement.getText(qml).length(), siblings[index + 1].getStopCharIndex() - 1);
		return createSourceRegion(oldSourceRegion.getOffset(), end);
	}
}
