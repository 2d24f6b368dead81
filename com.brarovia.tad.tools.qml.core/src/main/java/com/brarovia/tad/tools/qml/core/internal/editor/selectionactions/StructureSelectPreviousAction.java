/*
 * Mirrors the next action. It finds the first selected node among its siblings and extends the
 * selection back to the previous sibling's start, keeping the old end; at the first sibling it
 * selects the parent instead.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;

import org.eclipse.jface.text.IRegion;

/**
 * Extends the selection to the element before the selected ones, or selects their parent before
 * the first one.
 */
public class StructureSelectPreviousAction extends StructureSelectionAction {

	public StructureSelectPreviousAction(QMLEditor editor, SelectionHistory history) {
		super("Select Previous Element", editor, history); //$NON-NLS-1$
	}

	@Override
	IRegion internalGetNewSelectionRegion(IRegion oldSourceRegion, ASTQML qml, SelectionAnalyzer selAnalyzer) {
		ASTElement first = selAnalyzer.getFirstSelectedNode();
		if (first == null || first.getParent() == null) {
			return getLastCoveringNodeRegion(oldSourceRegion, qml, selAnalyzer);
		}
		ASTElement[] siblings = getSiblingNodes(first);
		int index = findIndex(siblings, first);
		// If the node is at index 0 or not found among the siblings, the parent is selected.
		if (index <= 0) {
			return getSelectedNodeSourceRegion(qml, first.getParent());
		}
		// The end is the last char of the old selection: offset 10 and length 5 give 14.
		return createSourceRegion(siblings[index - 1].getStartCharIndex(),
				oldSourceRegion.getOffset() + oldSourceRegion.getLength() - 1);
	}
}
