/*
 * Adds a description, a filter field, a no-match label and a scrolled area to the parent in that
 * order. Sections and combo boxes are created through the configuration block and recorded as
 * PreferenceTreeNode children under fRoot, or under the node the caller passes. Each change to the
 * filter text runs the filter over the whole node tree, then shows or hides the no-match label and
 * lays the page out again.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.preferences.OptionsConfigurationBlock.Key;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The options of a configuration block under a description and a filter field. Typing in the
 * field shows only the options and sections whose labels contain the text.
 */
public class FilteredPreferenceTree {

	private final OptionsConfigurationBlock fConfigBlock;

	private final Text fFilterBox;

	private final Label fNoMatchLabel;

	private final ScrolledPageContent fScrolledPageContent;

	/**
	 * The root has no label or control; it only holds the top-level nodes that the filter walks.
	 */
	private final PreferenceTreeNode fRoot = new PreferenceTreeNode(null, null, null, false);

	public FilteredPreferenceTree(OptionsConfigurationBlock configBlock, Composite parentComposite, String label) {
		fConfigBlock = configBlock;

		Label description = new Label(parentComposite, SWT.WRAP);
		description.setText(label);
		description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		fFilterBox = new Text(parentComposite, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		fFilterBox.setMessage(PreferencesMessages.OptionsConfigurationBlock_TypeFilterText);
		fFilterBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fFilterBox.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				doFilter();
			}
		});

		fNoMatchLabel = new Label(parentComposite, SWT.NONE);
		fNoMatchLabel.setText(PreferencesMessages.OptionsConfigurationBlock_NoOptionMatchesTheFilter);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Excluding the label while it is hidden keeps it from taking a row in the grid.
		data.exclude = true;
		fNoMatchLabel.setLayoutData(data);
		fNoMatchLabel.setVisible(false);

		// It is created last, so it sits below the filter field and the no-match label.
		fScrolledPageContent = new ScrolledPageContent(parentComposite, SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public ScrolledPageContent getScrolledPageContent() {
		return fScrolledPageContent;
	}

	/**
	 * Adds a collapsed section under parentNode, or at the top when parentNode is null.
	 */
	public PreferenceTreeNode addExpandableComposite(Composite parent, String label, int nColumns, Key key,
			PreferenceTreeNode parentNode, boolean showAllChildren) {
		// The section control comes from the configuration block; the node has no separate label
		// control. The returned node can be passed back as parentNode to nest sections and combos
		// under it.
		PreferenceTreeNode node = new PreferenceTreeNode(label,
				fConfigBlock.createStyleSection(parent, label, nColumns, key), null, showAllChildren);
		return (parentNode == null ? fRoot : parentNode).addChild(node);
	}

	public void addComboBox(Composite parent, String label, Key key, String[] values, String[] valueLabels,
			int indent, PreferenceTreeNode parentNode) {
		// The node records the combo together with the label control the configuration block
		// returns for it.
		Combo combo = fConfigBlock.addComboBox(parent, label, key, values, valueLabels, indent);
		(parentNode == null ? fRoot : parentNode)
				.addChild(new PreferenceTreeNode(label, combo, fConfigBlock.getLabel(combo), false));
	}

	private void doFilter() {
		// The text is trimmed and lowercased first, so "  Warn " filters like "warn". When the
		// filter reports that nothing is shown, the no-match label is included in the layout and
		// made visible.
		boolean shown = fRoot.filter(fFilterBox.getText().trim().toLowerCase(), false);
		((GridData) fNoMatchLabel.getLayoutData()).exclude = shown;
		fNoMatchLabel.setVisible(!shown);
		// Layout runs again from the label's parent because the label's row was added or removed;
		// reflow then updates the scrolled area to the new content size.
		fNoMatchLabel.getParent().layout(true, true);
		fScrolledPageContent.reflow(true);
	}
}
