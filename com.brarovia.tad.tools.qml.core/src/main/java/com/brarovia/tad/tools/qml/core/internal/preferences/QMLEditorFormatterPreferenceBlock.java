/*
 * Builds a preference block with two formatter settings: the indentation policy as a pair of radio
 * buttons and the indentation width as a spinner, both bound to parser keys handed to the
 * inherited options block. createContents builds the widgets inside a scrolled page and then calls
 * initialize, which fills them from the current values and falls back to the parser's defaults
 * when a key has no value. Each widget listener writes back through setValue on every change.
 * performDefaults resets the inherited values and then refills the widgets from the parser
 * defaults.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Formatter preference block.
 */
public class QMLEditorFormatterPreferenceBlock extends OptionsConfigurationBlock {
    /**
     * Both keys are created during class initialization, so they already exist when the
     * constructor hands getAllKeys to the superclass.
     */
    private static final Key PREF_FORMATTER_INDENT_POLICY = getQMLParserKey("com.brarovia.tad.tools.qml.parser.formatter.indent.policy");
    private static final Key PREF_FORMATTER_INDENT_WIDTH = getQMLParserKey("com.brarovia.tad.tools.qml.parser.formatter.indent.width");

    /**
     * Set by addFormattingSection; initializeFields dereferences these, so they must be created
     * before any initialize call.
     */
    private Button indentTabsButton;
    private Button indentSpacesButton;
    private Spinner indentWidthSpinner;

    public QMLEditorFormatterPreferenceBlock(IStatusChangeListener statusListener, IWorkbenchPreferenceContainer workbenchcontainer) {
        // getAllKeys is static because it runs as an argument to the super constructor, before
        // this instance's fields are assigned.
        super(statusListener, null, getAllKeys(), workbenchcontainer);
    }

    public void initialize() {
        initializeFields();
    }

    public void performDefaults() {
        super.performDefaults();
        // Passing true makes initializeFields read the parser defaults directly instead of the
        // block's stored values.
        initializeFields(true);
    }

    protected Control createContents(Composite parent) {
        ScrolledPageContent scrolled = new ScrolledPageContent(parent, (SWT.H_SCROLL | SWT.V_SCROLL));
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);

        Composite control = new Composite(scrolled, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        control.setLayout(layout);

        // The group uses a two-column grid, so each spinner label and its spinner share a row
        // while radio buttons span both columns.
        Composite composite = createSubsection(control, PreferencesMessages.QMLEditorPreferencePage_formatting_title);
        addFormattingSection(composite);
        // Must follow addFormattingSection, since initializeFields sets the selection on the
        // buttons and spinner created there.
        initialize();

        scrolled.setContent(control);
        // The preferred size of the filled content becomes the scrolled page's minimum, so the
        // page scrolls instead of squeezing its controls when the window is smaller.
        final Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        scrolled.setMinSize(size.x, size.y);

        return scrolled;
    }

    /**
     * Accepts every change without checking it.
     */
    protected void validateSettings(final Key changedKey, final String oldValue, final String newValue) {
    }

    protected String[] getFullBuildDialogStrings(boolean workspaceSettings) {
        return null;
    }

    private void addFormattingSection(Composite composite) {
        // Both radios share the policy key, and a click stores the clicked button's own value
        // string under it.
        indentTabsButton = addRadioButton(composite, PreferencesMessages.QMLEditorPreferencePage_formatter_indentTabs, PREF_FORMATTER_INDENT_POLICY, "com.brarovia.tad.tools.qml.parser.formatter.indent.tabs");
        indentSpacesButton = addRadioButton(composite, PreferencesMessages.QMLEditorPreferencePage_formatter_indentSpaces, PREF_FORMATTER_INDENT_POLICY, "com.brarovia.tad.tools.qml.parser.formatter.indent.spaces");

        indentWidthSpinner = addLabelledSpinner(composite, PreferencesMessages.QMLEditorPreferencePage_formatter_indentWidth, PREF_FORMATTER_INDENT_WIDTH);
    }

    private Composite createSubsection(Composite parent, String label) {
        Group group = new Group(parent, SWT.SHADOW_NONE);
        group.setText(label);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        group.setLayoutData(data);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        group.setLayout(layout);
        return group;
    }

    /*
     * Creates a radio button that stores the given value under the given
     * preference key when selected.
     */
    private Button addRadioButton(Composite parent, String label, final Key key, final String value) {
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;

        Button button = new Button(parent, SWT.RADIO);
        button.setText(label);
        button.setLayoutData(gd);

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setValue(key, value);
            }
        });

        return button;
    }

    private Spinner addLabelledSpinner(Composite parent, String label, final Key key) {
        Label labelControl = new Label(parent, SWT.NONE);
        labelControl.setText(label);

        final Spinner spinner = new Spinner(parent, SWT.BORDER);
        GridData gd = new GridData();
        // Narrow width hint in pixels, sized for a short number.
        gd.widthHint = 20;
        spinner.setLayoutData(gd);
        // Widths below 1 cannot be entered.
        spinner.setMinimum(1);
        spinner.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Every change in the spinner is stored at once as the new width.
                setValue(key, spinner.getSelection());
            }
        });
        return spinner;
    }

    private void initializeFields() {
        initializeFields(false);
    }

    /**
     * With loadDefaults false, a key that has no stored value still falls back to the parser
     * default.
     */
    private void initializeFields(boolean loadDefaults) {

        String indentPolicyValue;
        if (loadDefaults) {
            indentPolicyValue = QMLFormatterPreferences.getDefaultValue("com.brarovia.tad.tools.qml.parser.formatter.indent.policy");
        } else {
            indentPolicyValue = getValue(PREF_FORMATTER_INDENT_POLICY);
            if (indentPolicyValue == null) {
                indentPolicyValue = QMLFormatterPreferences.getDefaultValue("com.brarovia.tad.tools.qml.parser.formatter.indent.policy");
            }
        }
        // A policy equal to neither value leaves both radios unselected; the spaces value, for
        // example, selects only indentSpacesButton.
        indentTabsButton.setSelection(indentPolicyValue.equals("com.brarovia.tad.tools.qml.parser.formatter.indent.tabs"));
        indentSpacesButton.setSelection(indentPolicyValue.equals("com.brarovia.tad.tools.qml.parser.formatter.indent.spaces"));

        int indentWidthValue;
        if (loadDefaults) {
            indentWidthValue = Integer.valueOf(QMLFormatterPreferences.getDefaultValue("com.brarovia.tad.tools.qml.parser.formatter.indent.width"));
        } else {
            String indentWidthStrValue = getValue(PREF_FORMATTER_INDENT_WIDTH);
            if (indentWidthStrValue == null) {
                indentWidthStrValue = QMLFormatterPreferences.getDefaultValue("com.brarovia.tad.tools.qml.parser.formatter.indent.width");
            }
            // A stored width that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException; "4" gives 4.
            indentWidthValue = Integer.valueOf(indentWidthStrValue);
        }
        indentWidthSpinner.setSelection(indentWidthValue);
    }

    private static Key[] getAllKeys() {
        return new Key[]
        { PREF_FORMATTER_INDENT_POLICY, PREF_FORMATTER_INDENT_WIDTH };
    }
}
