package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;

import org.eclipse.jface.text.IRegion;

/**
 * Selects the element enclosing the selected ones, or the innermost element covering the
 * selection.
 */
public class StructureSelectEnclosingAction extends StructureSelectionAction {

	public StructureSelectEnclosingAction(QMLEditor editor, SelectionHistory history) {
		super("Select Enclosing Element", editor, history); //$NON-NLS-1$
	}

	@Override
	IRegion internalGetNewSelectionRegion(IRegion oldSourceRegion, ASTQML qml, SelectionAnalyzer selAnalyzer) {
		ASTElement first = selAnalyzer.getFirstSelectedNode();
		if (first == null || first.getParent() == null) {
			return getLastCoveringNodeRegion(oldSourceRegion, qml, selAnalyzer);
		}
		ASTElement parent = first.getParent();
		IRegion region = getSelectedNodeSourceRegion(qml, parent);
		// A parent with the same range as the selection would leave it unchanged.
		while (region.equals(oldSourceRegion) && parent.getParent() != null) {
			parent = parent.getParent();
			region = getSelectedNodeSourceRegion(qml, parent);
		}
		return region;
	}
}
