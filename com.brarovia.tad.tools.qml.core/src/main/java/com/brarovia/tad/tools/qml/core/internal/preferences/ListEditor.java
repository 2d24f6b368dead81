/*
 * Shows a list widget with Add and Remove buttons beside it and keeps its items as one preference
 * string. Subclasses supply parseString and createList to turn the stored string into items and
 * back, and addPressed and removePressed for the buttons. The constructor calls init and then
 * createControl, which builds the widgets through doFillIntoGrid; list and buttons are null until
 * then. Loading fills the list from the stored or default string, and storing joins the list's
 * current items.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * Field editor for a list of strings stored as one preference string, with Add and Remove
 * buttons. Unlike the JFace list editor, subclasses say what the buttons do.
 */
public abstract class ListEditor extends FieldEditor {

	private List list;

	private Button addButton;

	private Button removeButton;

	protected ListEditor(String name, String labelText, Composite parent) {
		init(name, labelText);
		createControl(parent);
	}

	/**
	 * Joins the items into the string that is stored.
	 */
	protected abstract String createList(String[] items);

	/**
	 * Asks for a new item; null adds nothing.
	 */
	protected abstract String getNewInputObject();

	/**
	 * Splits a stored string into items.
	 */
	protected abstract String[] parseString(String stringList);

	/**
	 * The label spans every column and the list all but one, which leaves the last column for the
	 * button box; with 3 columns the list spans 2.
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
		((GridData) list.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// The label gets a row of its own above the list.
		GridData gd = new GridData();
		gd.horizontalSpan = numColumns;
		getLabelControl(parent).setLayoutData(gd);

		list = new List(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		list.setFont(parent.getFont());
		// The list grabs the spare space in both directions.
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numColumns - 1, 1));
		list.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});

		Composite buttonBox = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		buttonBox.setLayout(layout);
		buttonBox.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		// Button texts come from keys in the JFace resource bundle.
		addButton = createPushButton(buttonBox, "ListEditor.add"); //$NON-NLS-1$
		removeButton = createPushButton(buttonBox, "ListEditor.remove"); //$NON-NLS-1$
		// The list starts with no selection, so Remove starts disabled.
		selectionChanged();
	}

	private Button createPushButton(Composite parent, String key) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(JFaceResources.getString(key));
		button.setFont(parent.getFont());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The width is at least the standard dialog button width, converted from dialog units to
		// pixels, and larger when the text needs more.
		data.widthHint = Math.max(convertHorizontalDLUsToPixels(button, IDialogConstants.BUTTON_WIDTH),
				button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both buttons share this listener: the Add button calls addPressed, and any other
				// widget counts as Remove.
				if (e.widget == addButton) {
					addPressed();
				} else {
					removePressed();
				}
			}
		});
		return button;
	}

	protected abstract void addPressed();

	protected abstract void removePressed();

	/**
	 * Enables Remove only while an item is selected.
	 */
	protected void selectionChanged() {
		// Both the list and the Remove button must exist before this is called.
		removeButton.setEnabled(list.getSelectionCount() > 0);
	}

	protected List getList() {
		return list;
	}

	@Override
	protected void doLoad() {
		fill(getPreferenceStore().getString(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		fill(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	private void fill(String value) {
		// The parsed items replace all the list's items, which clears the selection, so the Remove
		// button is updated again.
		list.setItems(parseString(value));
		selectionChanged();
	}

	@Override
	protected void doStore() {
		String value = createList(list.getItems());
		// When createList returns null, the stored value is left unchanged.
		if (value != null) {
			getPreferenceStore().setValue(getPreferenceName(), value);
		}
	}

	@Override
	public int getNumberOfControls() {
		// Two controls means the grid gives this editor at least two columns: one for the list and
		// one for the button box.
		return 2;
	}
}
