package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * The outline page as seen by its controller, view modes, actions and filters.
 */
public interface IQMLContentOutlinePage {

	/**
	 * The context shown, or null while the page has no controller.
	 */
	IQMLModelContext getActualContext();

	/**
	 * Null until the control is created.
	 */
	TreeViewer getTreeViewer();

	/**
	 * Null while the page has no controller.
	 */
	IOutlineViewMode getActualViewMode();

	/**
	 * Switches to the next view mode, wrapping around after the last one.
	 */
	void setNextViewModeIndex();

	/**
	 * Refreshes the tree on the display thread, later.
	 */
	void refreshTreeContent(boolean expandAll);
}
