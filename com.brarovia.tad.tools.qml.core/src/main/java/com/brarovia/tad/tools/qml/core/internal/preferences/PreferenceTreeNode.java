package com.brarovia.tad.tools.qml.core.internal.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * A labelled option of a FilteredPreferenceTree, or a section holding options. The filter hides
 * the controls of the nodes that do not match.
 */
public class PreferenceTreeNode {

	private final String fLabel;

	private final Control fControl;

	private final Control fLabelControl;

	/**
	 * Whether all children stay visible when this node's own label matches.
	 */
	private final boolean fShowAllChildren;

	private final List<PreferenceTreeNode> fChildren = new ArrayList<PreferenceTreeNode>();

	PreferenceTreeNode(String label, Control control, Control labelControl, boolean showAllChildren) {
		fLabel = label;
		fControl = control;
		fLabelControl = labelControl;
		fShowAllChildren = showAllChildren;
	}

	PreferenceTreeNode addChild(PreferenceTreeNode child) {
		fChildren.add(child);
		return child;
	}

	/**
	 * Shows the node when its label contains the lower-case filter text, when one of its children is
	 * shown or when showAll is set, and hides it otherwise. A section shown for one of its children
	 * is expanded. Returns whether the node is shown.
	 */
	boolean filter(String filter, boolean showAll) {
		boolean matches = showAll || filter.isEmpty() || (fLabel != null && fLabel.toLowerCase().contains(filter));
		boolean childShown = false;
		for (PreferenceTreeNode child : fChildren) {
			childShown |= child.filter(filter, showAll || (fShowAllChildren && matches));
		}
		boolean shown = matches || childShown;
		setVisible(fControl, shown);
		setVisible(fLabelControl, shown);
		if (childShown && !filter.isEmpty() && fControl instanceof ExpandableComposite) {
			((ExpandableComposite) fControl).setExpanded(true);
		}
		return shown;
	}

	private static void setVisible(Control control, boolean visible) {
		if (control != null) {
			if (control.getLayoutData() instanceof GridData) {
				((GridData) control.getLayoutData()).exclude = !visible;
			}
			control.setVisible(visible);
		}
	}
}
