/*
 * Stack of selection regions, pushed by remember and popped by getLast. A listener on the editor's
 * selection provider empties the stack on every selection change while ignoreCount is zero. Calls
 * to ignoreSelectionChanges and listenToSelectionChanges must come in pairs around a change that
 * should keep the history. Each change to the stack asks the history action to update itself.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * The selections the structure selection actions replaced, most recent last. Any selection
 * change made by other means empties the history.
 */
public class SelectionHistory {

	private final QMLEditor editor;
	private final List<IRegion> history = new ArrayList<IRegion>();
	private final ISelectionChangedListener selectionListener;
	/**
	 * Nesting depth of ignore calls; at zero, selection changes flush the history.
	 */
	private int ignoreCount;
	private StructureSelectHistoryAction historyAction;

	public SelectionHistory(QMLEditor editor) {
		this.editor = editor;
		selectionListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (ignoreCount == 0) {
					flush();
				}
			}
		};
		editor.getSelectionProvider().addSelectionChangedListener(selectionListener);
	}

	public void setHistoryAction(StructureSelectHistoryAction action) {
		historyAction = action;
	}

	public boolean isEmpty() {
		return history.isEmpty();
	}

	public void remember(IRegion region) {
		history.add(region);
		update();
	}

	/**
	 * Removes and returns the most recent selection, or null.
	 */
	public IRegion getLast() {
		if (history.isEmpty()) {
			return null;
		}
		// Popping the entry means that repeated restores walk further back.
		IRegion last = history.remove(history.size() - 1);
		update();
		return last;
	}

	public void flush() {
		// The action is only updated when entries were actually removed.
		if (!history.isEmpty()) {
			history.clear();
			update();
		}
	}

	public void ignoreSelectionChanges() {
		ignoreCount++;
	}

	public void listenToSelectionChanges() {
		ignoreCount--;
	}

	public void dispose() {
		if (editor.getSelectionProvider() != null) {
			editor.getSelectionProvider().removeSelectionChangedListener(selectionListener);
		}
	}

	private void update() {
		if (historyAction != null) {
			historyAction.update();
		}
	}
}
