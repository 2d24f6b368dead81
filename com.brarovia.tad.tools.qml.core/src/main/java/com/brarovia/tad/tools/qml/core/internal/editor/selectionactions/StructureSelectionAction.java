/*
 * Computes a new editor selection from the parsed QML tree and applies it. run reads the current
 * text selection and walks the compilation unit with a SelectionAnalyzer under the model's read
 * access. Each subclass chooses the target region through internalGetNewSelectionRegion, using the
 * static helpers here to turn nodes into regions and to locate a node among its siblings. Before
 * selecting, run stores the previous selection in the shared SelectionHistory.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;

public abstract class StructureSelectionAction extends Action {
	public static final String NEXT  = "SelectNextElement"; //$NON-NLS-1$
	public static final String PREVIOUS= "SelectPreviousElement"; //$NON-NLS-1$
	public static final String ENCLOSING = "SelectEnclosingElement"; //$NON-NLS-1$
	public static final String HISTORY = "RestoreLastSelection"; //$NON-NLS-1$
	
	private QMLEditor fEditor;
	private SelectionHistory fSelectionHistory;
	/**
	 * Set from inside the Runnable given to readAccess, since a captured local would have to be
	 * effectively final; it starts as the old region, so every early exit keeps the selection.
	 */
	private IRegion newRegion;
	
	protected StructureSelectionAction(String actionName, QMLEditor editor, SelectionHistory history) {
		super(actionName);
		fEditor= editor;
		fSelectionHistory= history;
	}
	
	@Override
	public final void run() {
		ITextSelection textSelection = (ITextSelection)fEditor.getSelectionProvider().getSelection();
		final IRegion oldSourceRegion= createSourceRegion(textSelection);
		newRegion= oldSourceRegion;
		try {
			final IQMLModelContext context = (IQMLModelContext) fEditor.getAdapter(IQMLModelContext.class);
			if (context != null) {
				context.readAccess(new Runnable() {
					@Override
					public void run() {
						ASTQML root = context.getCompilationUnit();
						if ((root == null) || (ASTElement.getText(root).length() == 0)) {
							newRegion = oldSourceRegion;
							return;
						}
						SelectionNodeHelper selection = SelectionNodeHelper.createFromStartLength(textSelection.getOffset(), textSelection.getLength());
						SelectionAnalyzer selAnalyzer = new SelectionAnalyzer(selection);
	
						root.accept(selAnalyzer);
						newRegion= internalGetNewSelectionRegion(oldSourceRegion, root, selAnalyzer);
					}
				});
			}
		} catch (Exception e) {
			// Any failure during analysis falls back to the old region, which the check below
			// treats as no change.
			newRegion = oldSourceRegion;
		}
		
		
		// An unchanged region, as when there is no model context or the text is empty, leaves both
		// the history and the editor untouched.
		if (textSelection.getOffset() == newRegion.getOffset() && textSelection.getLength() == newRegion.getLength())
			return;
		
		fSelectionHistory.remember(new Region(textSelection.getOffset(), textSelection.getLength()));
		
		try {
			// History recording is paused only around the programmatic select so that step is not
			// stored; the finally resumes it even if selectAndReveal throws.
			fSelectionHistory.ignoreSelectionChanges();
			fEditor.selectAndReveal(newRegion.getOffset(), newRegion.getLength());
		} finally {
			fSelectionHistory.listenToSelectionChanges();
		}
		
	}

	/**
	 * Method internalGetNewSelectionRegion.
	 * @param region The old source region
	 * @param qml The model
	 * @param analyzer The SelectionAnalyzer
	 * @return The new selection IRegion
	 */
	abstract IRegion internalGetNewSelectionRegion(IRegion region, ASTQML qml, SelectionAnalyzer analyzer);

	protected static IRegion getLastCoveringNodeRegion(IRegion oldSourceRegion, ASTQML qml, SelectionAnalyzer selAnalyzer) {

		if (selAnalyzer.getLastCoveringNode() == null) {
			return oldSourceRegion;
		} else {
			return getSelectedNodeSourceRegion(qml, selAnalyzer.getLastCoveringNode());
		}
	}

	protected static IRegion getSelectedNodeSourceRegion(ASTQML qml, ASTElement nodeToSelect) {
		int offset= nodeToSelect.getStartCharIndex();
		// Stop index minus one serves as the inclusive end, capped at the text length; e.g. start
		// 4 and stop 10 give end 9, which becomes offset 4, length 6.
		int end= Math.min(ASTElement.getText(qml).length(), nodeToSelect.getStopCharIndex() - 1);
		return createSourceRegion(offset, end);
	}

	private static IRegion createSourceRegion(ITextSelection textSelection) {
		return new Region(textSelection.getOffset(), textSelection.getLength());
	}
	
	static IRegion createSourceRegion(int start, int end) {
		// A length of 0 (end one below start) is widened to 1, and a negative start is clamped to
		// offset 0 without changing the length.
		int length= end - start + 1;
		if (length == 0) {
			length= 1;
		}
		return new Region(Math.max(0, start), length);
	}
	
	static ASTElement[] getSiblingNodes(ASTElement node)
	{
		// The node must have a non-null parent, since accept is called on it.
		ASTElement parent = node.getParent();
		ChildrenVisitor visitor = new ChildrenVisitor(parent);
		parent.accept(visitor);
		return visitor.toArray();
	}
	
	
	/**
	 * Matches by identity, not equals; returns the first matching index, or -1 when absent.
	 */
	static int findIndex(Object[] elements, Object element){
		for (int i= 0;  i < elements.length; i++){
			Object candidate= elements[i];
			if (candidate == element)
				return i;
		}
		return -1;
	}
}
