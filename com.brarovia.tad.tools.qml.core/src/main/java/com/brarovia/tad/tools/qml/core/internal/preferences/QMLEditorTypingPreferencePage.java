/*
 * Shows the editor's typing options, four auto-close check boxes and a three-way choice of what
 * happens on paste, and writes them to the core plugin's preference store. Although it extends
 * FieldEditorPreferencePage, it registers no field editors: createFieldEditors builds plain check
 * boxes and radio buttons, each read from the store when it is created. Nothing reaches the store
 * until performOk copies the widget states back, and performDefaults only resets the widgets from
 * the store's default values. The paste radios carry their preference key and value as widget
 * data, a two-element string array that restoreDefaultValues and performOk both read back.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreHelpContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class QMLEditorTypingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Assigned in the constructor, before any widget is built, because addCheckBox and
     * addRadioButton read their initial state from it.
     */
    private IPreferenceStore store;

    private Button autoCloseStringsButton;
    private Button autoCloseBracketsButton;
    private Button autoCloseBracesButton;
    private Button autoCloseCommentsButton;
    private Button pastingIndentButton;
    private Button pastingFormatButton;
    private Button pastingNoneButton;

    public QMLEditorTypingPreferencePage() {
        store = QMLCorePlugin.getDefault().getPreferenceStore();
        setPreferenceStore(store);
    }

    /**
     * Touches only the widgets; the stored values change only if the user then presses OK.
     */
    private void restoreDefaultValues() {
        autoCloseStringsButton.setSelection(store.getDefaultBoolean("editor.typing.close.strings"));
        autoCloseBracketsButton.setSelection(store.getDefaultBoolean("editor.typing.close.brackets"));
        autoCloseBracesButton.setSelection(store.getDefaultBoolean("editor.typing.close.braces"));
        autoCloseCommentsButton.setSelection(store.getDefaultBoolean("editor.typing.close.block.comments"));

        String[] info = (String[]) pastingIndentButton.getData();
        // info[0] is the shared paste key and info[1] this button's value; the button is selected
        // only when its value equals the default string.
        pastingIndentButton.setSelection(info[1].equals(store.getDefaultString(info[0])));

        info = (String[]) pastingFormatButton.getData();
        pastingFormatButton.setSelection(info[1].equals(store.getDefaultString(info[0])));

        info = (String[]) pastingNoneButton.getData();
        pastingNoneButton.setSelection(info[1].equals(store.getDefaultString(info[0])));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors
     * ()
     */
    protected void createFieldEditors() {
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;

        // Placed in the field editor parent, with one column and no margins so the groups line up
        // with the page edge.
        Composite mainComposite = new Composite(getFieldEditorParent(), SWT.NONE);
        mainComposite.setLayout(layout);
        mainComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL));

        // add subsection
        Composite composite = createSubsection(mainComposite, PreferencesMessages.QMLEditorPreferencePage_typing_autoclose_title);
        addAutoclosingSection(composite);

        // add subsection
        composite = createSubsection(mainComposite, PreferencesMessages.QMLEditorPreferencePage_typing_pasting_title);
        addPasteSection(composite);

        // Sizes the composite to its children after both groups are filled.
        mainComposite.pack();
    }

    public void init(IWorkbench workbench) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.preference.PreferencePage#createControl(org.eclipse
     * .swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        // The control must exist first, since the help context is bound to the control that
        // getControl returns.
        super.createControl(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), QMLCoreHelpContext.ID_EDITOR_TYPING_PREFERENCE_PAGE);
    }

    /**
     * Only the widgets are reset here; the store keeps its values until performOk.
     */
    protected void performDefaults() {
        // update checked elements
        restoreDefaultValues();
    }

    public boolean performOk() {
        store.setValue("editor.typing.close.strings", autoCloseStringsButton.getSelection());
        store.setValue("editor.typing.close.brackets", autoCloseBracketsButton.getSelection());
        store.setValue("editor.typing.close.braces", autoCloseBracesButton.getSelection());
        store.setValue("editor.typing.close.block.comments", autoCloseCommentsButton.getSelection());

        // figure out what the selection is
        String[] info = (String[]) pastingFormatButton.getData();
        // Only the selected radio writes, so the shared paste key receives exactly one value; if
        // none is selected, the stored action is left as it was.
        if (pastingFormatButton.getSelection())
            store.setValue(info[0], info[1]);

        info = (String[]) pastingIndentButton.getData();
        if (pastingIndentButton.getSelection())
            store.setValue(info[0], info[1]);

        info = (String[]) pastingNoneButton.getData();
        if (pastingNoneButton.getSelection())
            store.setValue(info[0], info[1]);

        // Always accepts, since no value is validated.
        return true;
    }

    /**
     * Leaves the group without a layout; each add*Section method sets its own before adding
     * buttons.
     */
    private Composite createSubsection(Composite parent, String label) {
        Group group = new Group(parent, SWT.SHADOW_NONE);
        group.setText(label);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        group.setLayoutData(data);
        return group;
    }

    private void addPasteSection(Composite composite) {
        // create the paste section

        GridLayout layout = new GridLayout();
        composite.setLayout(layout);

        pastingIndentButton = addRadioButton(composite, PreferencesMessages.QMLEditorPreferencePage_typing_indentOnPaste, "editor.typing.pasting.action", "editor.typing.pasting.indent");
        pastingFormatButton = addRadioButton(composite, PreferencesMessages.QMLEditorPreferencePage_typing_formatOnPaste, "editor.typing.pasting.action", "editor.typing.pasting.format");
        pastingNoneButton = addRadioButton(composite, PreferencesMessages.QMLEditorPreferencePage_typing_noneOnPaste, "editor.typing.pasting.action", "editor.typing.pasting.none");
    }

    private void addAutoclosingSection(Composite composite) {
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);

        String label = PreferencesMessages.QMLEditorPreferencePage_typing_closeStrings;
        // An indentation of 0 places every check box flush with the group edge.
        autoCloseStringsButton = addCheckBox(composite, label, "editor.typing.close.strings", 0);

        label = PreferencesMessages.QMLEditorPreferencePage_typing_closeBraces;
        autoCloseBracesButton = addCheckBox(composite, label, "editor.typing.close.braces", 0);

        label = PreferencesMessages.QMLEditorPreferencePage_typing_closeBrackets;
        autoCloseBracketsButton = addCheckBox(composite, label, "editor.typing.close.brackets", 0);

        label = PreferencesMessages.QMLEditorPreferencePage_typing_closeBlockComments;
        autoCloseCommentsButton = addCheckBox(composite, label, "editor.typing.close.block.comments", 0);

    }

    /*
     * Creates a check button with the given label and the corresponding
     * identifier.
     */
    private Button addCheckBox(Composite parent, String label, String key, int indentation) {
        Button checkBox = new Button(parent, SWT.CHECK);
        checkBox.setText(label);
        // The starting state comes from the current stored value, not the default.
        checkBox.setSelection(store.getBoolean(key));

        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gd.horizontalIndent = indentation;
        gd.horizontalSpan = 2;
        checkBox.setLayoutData(gd);
        return checkBox;
    }

    /*
     * Creates a radio button that is initialized with the given preference key
     * and value.
     */
    private Button addRadioButton(Composite parent, String label, String key, String value) {
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        Button button = new Button(parent, SWT.RADIO);
        button.setText(label);
        // The key and value pair is kept on the button, so later code can tell which preference
        // value the button stands for without separate fields.
        button.setData(new String[]
        { key, value });
        button.setLayoutData(gd);
        // If the stored value matches none of the three values, no paste radio starts selected.
        button.setSelection(value.equals(store.getString(key)));
        return button;
    }

}
