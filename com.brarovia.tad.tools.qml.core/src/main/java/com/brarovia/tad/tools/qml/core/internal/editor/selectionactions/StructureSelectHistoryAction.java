/*
 * Action that pops the most recent region from the history and selects it again; its enabled state
 * follows whether the history is empty.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Restores the selection the last structure selection action replaced.
 */
public class StructureSelectHistoryAction extends Action implements IUpdate {

	private final QMLEditor editor;
	private final SelectionHistory history;

	public StructureSelectHistoryAction(QMLEditor editor, SelectionHistory history) {
		super("Restore Last Selection"); //$NON-NLS-1$
		this.editor = editor;
		this.history = history;
		// Starts out with the enabled state of the current history.
		update();
	}

	@Override
	public void update() {
		setEnabled(!history.isEmpty());
	}

	@Override
	public void run() {
		IRegion old = history.getLast();
		if (old != null) {
			try {
				// Without ignoring, the selection change made here would flush the older entries.
				// The finally block restores listening even if selecting fails.
				history.ignoreSelectionChanges();
				editor.selectAndReveal(old.getOffset(), old.getLength());
			} finally {
				history.listenToSelectionChanges();
			}
		}
	}
}
