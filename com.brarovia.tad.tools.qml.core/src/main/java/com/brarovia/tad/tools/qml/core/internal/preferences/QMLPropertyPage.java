/*
 * Property page for a project that edits two per-project settings: a list of whitelisted QML
 * identifiers and the choice between always, never or prompting for auto-generating config.pri.
 * The project's settings come from QMLPreferenceManager. The identifier list reaches the list
 * editor through the core plugin's preference store: populateContent writes it there as one
 * comma-joined, case-insensitively sorted string before the editor loads it, and performOk reads
 * the joined string back after the editor stores it. The auto-generate choice is written to the
 * project settings as soon as a radio button is selected, while the identifier list is saved only
 * on OK.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.QMLPreferenceManager;
import com.brarovia.tad.tools.qml.core.QMLProjectPreferences;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.PropertyPage;

public class QMLPropertyPage extends PropertyPage {

    /**
     * Accepts one or more dot-separated segments, each starting with a letter, underscore or
     * dollar sign followed by letters, digits, underscores or dollar signs; "foo.bar_1" matches,
     * while "1foo" and "a..b" do not. No comma can match, so the comma-joined storage format never
     * splits an identifier.
     */
    private static final Pattern IDENTIFIER_NAME_PATTERN = Pattern.compile("[a-zA-Z_\\$][a-zA-Z0-9_\\$]*(\\.[a-zA-Z_\\$][a-zA-Z0-9_\\$]*)*");

    /**
     * Orders strings ignoring case, the same ordering that addPressed keeps when inserting.
     */
    private static final Comparator<String> COMPARATOR = new Comparator<String>() {
        public int compare(final String s1, final String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    };

    private IdentifierListEditor listEditor;

    private IPreferenceStore store;

    private QMLProjectPreferences qmlPreferences;

    private Button alwaysRadioButton;
    private Button neverRadioButton;
    private Button promptRadioButton;

    protected Control createContents(final Composite parent) {
        setTitle("QML Properties");
        final Composite main = new Composite(parent, SWT.NONE);
        final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        main.setLayoutData(gridData);
        GridLayout layout = new GridLayout();
        main.setLayout(layout);

        // create group
        final Group group = new Group(main, SWT.SHADOW_NONE);
        group.setText("Whitelisted QML Identifiers");
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(data);
        GridLayout groupLayout = new GridLayout();
        group.setLayout(groupLayout);

        // The store is attached only after construction, and the list is loaded later in
        // populateContent, once the store holds the project's identifiers.
        listEditor = new IdentifierListEditor("whitelit.identifiers", "", group);
        store = QMLCorePlugin.getDefault().getPreferenceStore();
        listEditor.setPreferenceStore(store);

        // Add radio buttons
        addConfigPriRadioButtons(main);

        populateContent();
        return main;
    }

    @Override
    protected void performDefaults() {
        listEditor.loadDefault();

        // Setting selections in code fires no SWT selection event, so the radio listener does not
        // run and the stored value is reset here directly.
        qmlPreferences.resetValue("suppress-dialog");
        alwaysRadioButton.setSelection(false);
        neverRadioButton.setSelection(false);
        promptRadioButton.setSelection(true);

        super.performDefaults();
    }

    public boolean performOk() {
        listEditor.store();
        final String value = store.getString("whitelit.identifiers");
        String[] identifiers;
        // The empty check matters because splitting an empty string yields one empty element,
        // which would add an empty identifier.
        if (value.length() > 0) {
            identifiers = value.split(",");
        } else {
            identifiers = new String[0];
        }

        // A set drops any repeated name; for "a,b" the project receives {"a","b"} under the
        // white-list qualifier.
        final Set<String> whitelisted = new HashSet<String>();
        whitelisted.addAll(Arrays.asList(identifiers));
        qmlPreferences.setMarkerForNames("white-list", whitelisted);
        return true;
    }

    private void populateContent() {
        // The element must be an IProject; any other element makes this cast throw
        // ClassCastException.
        final IProject project = (IProject) getElement();
        qmlPreferences = QMLPreferenceManager.getInstance().getPreferences(project);
        final Set<String> identifiers = qmlPreferences.getNamesForQualifier("white-list");

        List<String> sortedIdentifiers = new ArrayList<String>();
        sortedIdentifiers.addAll(identifiers);
        // For {"beta","Alpha"} the sort gives Alpha, beta, which is written as "Alpha,beta" with
        // no trailing comma.
        Collections.sort(sortedIdentifiers, COMPARATOR);

        final StringBuffer sb = new StringBuffer();
        final int total = sortedIdentifiers.size();
        for (int i = 0; i < total; i++) {
            sb.append(sortedIdentifiers.get(i));
            if (i < total - 1) {
                sb.append(",");
            }
        }
        store.setValue("whitelit.identifiers", sb.toString());
        listEditor.load();

        String overwrite = qmlPreferences.getValue("suppress-dialog");
        // A missing value fails both equals checks, so prompt is selected when nothing is stored.
        if ("always".equals(overwrite)) {
            alwaysRadioButton.setSelection(true);
        } else if ("never".equals(overwrite)) {
            neverRadioButton.setSelection(true);
        } else {
            promptRadioButton.setSelection(true);
        }
    }

    private void addConfigPriRadioButtons(Composite parent) {
        Group group = new Group(parent, SWT.SHADOW_NONE);
        group.setText("Auto-generate config.pri?");
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        group.setLayoutData(data);

        GridLayout layout = new GridLayout();
        group.setLayout(layout);

        // radio buttons container
        Composite rbComposite = new Composite(group, SWT.NONE);
        GridData rbGridData = new GridData();
        rbGridData.horizontalSpan = 2;
        rbComposite.setLayoutData(rbGridData);
        GridLayout rbLayout = new GridLayout();
        rbLayout.marginWidth = 0;
        rbComposite.setLayout(rbLayout);

        // Shared by all three radios; it checks which radio is selected rather than the event
        // source, and prompt clears the value instead of storing one.
        SelectionListener rbSelectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (alwaysRadioButton.getSelection()) {
                    qmlPreferences.setValue("suppress-dialog", "always");
                } else if (neverRadioButton.getSelection()) {
                    qmlPreferences.setValue("suppress-dialog", "never");
                } else {
                    qmlPreferences.resetValue("suppress-dialog");
                }
            }
        };

        // Radio button - always auto-generate
        alwaysRadioButton = new Button(rbComposite, SWT.RADIO | SWT.LEFT);
        alwaysRadioButton.setText("Always auto-generate (discards user changes)");
        alwaysRadioButton.setLayoutData(new GridData());
        alwaysRadioButton.addSelectionListener(rbSelectionListener);

        // Radio button - never auto-generate
        neverRadioButton = new Button(rbComposite, SWT.RADIO | SWT.LEFT);
        neverRadioButton.setText("Never auto-generate (preserves user changes)");
        neverRadioButton.setLayoutData(new GridData());
        neverRadioButton.addSelectionListener(rbSelectionListener);

        // Radio button - prompt
        promptRadioButton = new Button(rbComposite, SWT.RADIO | SWT.LEFT);
        promptRadioButton.setText("Prompt");
        promptRadioButton.setLayoutData(new GridData());
        promptRadioButton.addSelectionListener(rbSelectionListener);
    }

    private class IdentifierListEditor extends ListEditor {

        public IdentifierListEditor(String name, String label, Composite parent) {
            super(name, label, parent);
        }

        @Override
        protected String createList(String[] items) {
            final StringBuffer sb = new StringBuffer();
            final int totalItems = items.length;
            for (int i = 0; i < totalItems; i++) {
                sb.append(items[i]);
                if (i < (totalItems - 1)) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        @Override
        protected String getNewInputObject() {
            // Cancel yields null, which addPressed treats as nothing to add.
            final InputDialog dialog = new InputDialog(getShell(), "QML Identifier", "Please enter a new identifier:", "", null);
            String input;
            if (dialog.open() == InputDialog.OK) {
                input = dialog.getValue();
            } else {
                input = null;
            }
            return input;
        }

        @Override
        protected String[] parseString(String stringList) {
            // Same empty-string rule as in performOk: an empty list string gives no items.
            if (stringList.length() > 0) {
                return stringList.split(",");
            }
            return new String[0];
        }

        @Override
        protected void addPressed() {
            // Marks the editor as no longer showing its default, even if the dialog is then
            // cancelled.
            setPresentsDefaultValue(false);
            String input = getNewInputObject();

            if (input != null) {
                final Matcher matcher = IDENTIFIER_NAME_PATTERN.matcher(input);
                if (!matcher.matches()) {
                    MessageDialog.openError(getShell(), "Error", "Invalid identifier"); // TODO:
                    // LOCALIZE
                    return;
                }

                final org.eclipse.swt.widgets.List list = getList();
                final List<String> items = Arrays.asList(list.getItems());
                // The duplicate check is case-sensitive, so "Beta" may be added next to "beta".
                if (!items.contains(input)) {
                    final int totalItems = list.getItemCount();
                    int index = 0;
                    // keep the list sorted case-insensitively
                    while ((index < totalItems) && (input.compareToIgnoreCase(list.getItem(index)) >= 0)) {
                        index++;
                    }
                    list.add(input, index);
                    selectionChanged();

                } else {
                    MessageDialog.openError(getShell(), "Error", "Duplicate identifier"); // TODO:
                    // LOCALIZE
                }
            }
        }

        @Override
        protected void removePressed() {
            setPresentsDefaultValue(false);
            final org.eclipse.swt.widgets.List list = getList();
            final int[] indices = list.getSelectionIndices();
            // With nothing selected, the list is left unchanged.
            if (indices.length > 0) {
                list.remove(indices);
                selectionChanged();
            }
        }

    }

}
