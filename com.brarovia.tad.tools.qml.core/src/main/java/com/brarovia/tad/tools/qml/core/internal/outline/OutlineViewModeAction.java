package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.jface.action.Action;

/**
 * Toolbar action that switches the outline to its next view mode. It shows the mode it switches
 * to.
 */
public class OutlineViewModeAction extends Action {

	private final IQMLContentOutlinePage page;

	public OutlineViewModeAction(IQMLContentOutlinePage page) {
		super("View Mode");
		this.page = page;
	}

	/**
	 * Shows the name and icon of the mode that the next run switches to.
	 */
	public void updateDisplay(IOutlineViewMode.Factory nextViewMode) {
		setText(nextViewMode.getName());
		setToolTipText("Show " + nextViewMode.getName());
		setImageDescriptor(QMLCorePlugin.getImageDescriptor(nextViewMode.getImagePath()));
	}

	@Override
	public void run() {
		page.setNextViewModeIndex();
	}
}
