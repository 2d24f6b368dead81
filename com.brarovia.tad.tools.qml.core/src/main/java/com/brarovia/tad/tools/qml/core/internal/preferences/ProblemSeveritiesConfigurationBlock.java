/*
 * Builds the preference content where each QML semantic check gets a severity, and keeps track of
 * which groups were expanded between openings. The constructor hands the key list from getKeys to
 * the superclass. createContents then builds a filtered, scrollable tree of collapsible sections,
 * each holding combo boxes bound to those keys. Expansion state is read from the plugin's dialog
 * settings when the tree is built and written back in dispose. On apply, processChanges refreshes
 * the file indexers only after the superclass accepts the changes.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Binds a fixed set of severity keys to combo boxes, sorted into five collapsible groups: unknown
 * names, QML objects, assets, imports and function invocation.
 */
public class ProblemSeveritiesConfigurationBlock extends OptionsConfigurationBlock {
	/**
	 * Name of the dialog-settings section used both to restore expansion states when the tree is
	 * built and to store them in dispose; both places must use the same name or the states are
	 * lost.
	 */
	private static final String SETTINGS_SECTION_NAME = "ProblemSeveritiesConfigurationBlock"; //$NON-NLS-1$

	/**
	 * Stored severity values: each combo writes one of these strings for its key, in the same
	 * position as its visible label.
	 */
	public static final String ERROR = "error"; //$NON-NLS-1$

	public static final String WARNING = "warning"; //$NON-NLS-1$

	public static final String INFO = "info"; //$NON-NLS-1$

	public static final String IGNORE = "ignore"; //$NON-NLS-1$

	/**
	 * Value strings for on/off options; no combo in this block offers them.
	 */
	public static final String ENABLED = "enabled";  //$NON-NLS-1$

	public static final String DISABLED = "disabled"; //$NON-NLS-1$

	/**
	 * Each key wraps one preference name through getQMLKey; only keys returned by getKeys are
	 * handed to the superclass.
	 */
	private static final Key PREF_PB_COMMON_UNKNOWN_IDENTIFIER = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.common.unknown.identifier"); //$NON-NLS-1$

	private static final Key PREF_PB_COMMON_INCORRECT_IDENTIFIER = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.common.incorrect.identifier"); //$NON-NLS-1$

	private static final Key PREF_PB_COMMON_UNKNOWN_MEMBER = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.common.unknown.member"); //$NON-NLS-1$

	private static final Key PREF_PB_QMLOBJECT_UNKONW_COMPONENT_TYPE = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.qmlobject.unkonw.component.type"); //$NON-NLS-1$

	private static final Key PREF_PB_QMLOBJECT_UNKONW_UNNECESSARY_ID_QUOTES = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.qmlobject.unkonw.unnecessary.id.quotes"); //$NON-NLS-1$

	private static final Key PREF_PB_ASSET_NOT_FOUND = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.asset.not.found"); //$NON-NLS-1$

	private static final Key PREF_PB_ASSET_NO_DEFAULT = getQMLKey(
			"com.brarovia.tad.tools.qml.core.asset.problem.asset.no.default"); //$NON-NLS-1$

	private static final Key PREF_PB_ASSET_UNKONWN_SCHEME = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.asset.unkonwn.scheme"); //$NON-NLS-1$

	private static final Key PREF_PB_ASSET_UNKONWN_ASSET_EXPRESSION = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.asset.unkonwn.asset.expression"); //$NON-NLS-1$

	private static final Key PREF_PB_ASSET_NOT_SUPPORTED_FILE = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.asset.not.supported.file"); //$NON-NLS-1$

	private static final Key PREF_PB_IMPORT_UNKONWN_LIBRARY = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.import.unkonwn.library"); //$NON-NLS-1$

	private static final Key PREF_PB_IMPORT_UNKONWN_VERSION_LIBRARY = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.import.unkonwn.version.library"); //$NON-NLS-1$

	private static final Key PREF_PB_IMPORT_FOLDER_NOT_EXIST = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.import.folder.not.exist"); //$NON-NLS-1$

	private static final Key PREF_PB_IMPORT_JS_REQUIRE_AS_CLAUSE = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.import.js.require.as.clause"); //$NON-NLS-1$

	private static final Key PREF_PB_INVALID_INVOKE_NO_RETURN_FUNCTION = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.invalid.invoke.no.return.function"); //$NON-NLS-1$

	private static final Key PREF_PB_DEPRECATED_ELEMENT = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.deprecated.element"); //$NON-NLS-1$

	private static final Key PREF_PB_NO_ACCESSIBILITY = getQMLKey(
			"com.brarovia.tad.tools.qml.core.semantic.problem.no.accessibility"); //$NON-NLS-1$

	/**
	 * getKeys is static so it can be evaluated in the super call, before any instance field
	 * exists.
	 */
	public ProblemSeveritiesConfigurationBlock(IStatusChangeListener context, IProject project,
			IWorkbenchPreferenceContainer container) {
		super(context, project, getKeys(), container);
	}

	/**
	 * Returns all problem severity keys managed by this block.
	 */
	public static Key[] getKeys() {
		// A new array is built on every call, so callers may change it without affecting later
		// calls; it holds 17 keys.
		return new Key[] { PREF_PB_COMMON_UNKNOWN_IDENTIFIER, PREF_PB_COMMON_INCORRECT_IDENTIFIER,
				PREF_PB_COMMON_UNKNOWN_MEMBER, PREF_PB_QMLOBJECT_UNKONW_COMPONENT_TYPE,
				PREF_PB_QMLOBJECT_UNKONW_UNNECESSARY_ID_QUOTES, PREF_PB_ASSET_NOT_FOUND, PREF_PB_ASSET_NO_DEFAULT,
				PREF_PB_ASSET_UNKONWN_SCHEME, PREF_PB_ASSET_UNKONWN_ASSET_EXPRESSION,
				PREF_PB_ASSET_NOT_SUPPORTED_FILE, PREF_PB_IMPORT_UNKONWN_LIBRARY,
				PREF_PB_IMPORT_UNKONWN_VERSION_LIBRARY, PREF_PB_IMPORT_FOLDER_NOT_EXIST,
				PREF_PB_IMPORT_JS_REQUIRE_AS_CLAUSE, PREF_PB_INVALID_INVOKE_NO_RETURN_FUNCTION,
				PREF_PB_DEPRECATED_ELEMENT, PREF_PB_NO_ACCESSIBILITY};
	}

	@Override
	protected Control createContents(Composite parent) {
		// Must be set before createStyleTabContent, which reads it to compute the indent step and
		// the section layout.
		fPixelConverter = new PixelConverter(parent);

		setShell(parent.getShell());

		// The outer composite has zero margins so the tree lines up with the page edges.
		Composite mainComp = new Composite(parent, SWT.NONE);
		mainComp.setFont(parent.getFont());
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mainComp.setLayout(layout);

		Composite commonComposite = createStyleTabContent(mainComp);
		// Fill both ways and grab extra space; the height hint asks for about 20 text lines, so
		// the page has a sensible starting size and the scrolled content handles anything taller.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = fPixelConverter.convertHeightInCharsToPixels(20);
		commonComposite.setLayoutData(gridData);

		// Runs the check once with no changed key, after every combo exists; in this class the
		// override does nothing, so the call leaves the settings unchanged.
		validateSettings(null, null, null);

		return mainComp;
	}

	/**
	 * Returns the scrolled content of the filtered tree, not the body composite that holds the
	 * combos.
	 */
	private Composite createStyleTabContent(Composite folder) {
		// Value and label arrays are used in pairs: index i of the label array is shown for index
		// i of the value array, so both must keep the same order and length.
		String[] errorWarningInfoIgnore = new String[] { ERROR, WARNING, INFO, IGNORE };

		// Pairs with errorWarningIgnoreLabels.
		String[] errorWarningIgnore = new String[] { ERROR, WARNING, IGNORE };

		String[] warningInfoIgnore = { WARNING, INFO, IGNORE };

		String[] errorWarningInfoIgnoreLabels = new String[] { PreferencesMessages.ProblemSeveritiesConfigurationBlock_error,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_warning,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_info,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_ignore };

		String[] errorWarningIgnoreLabels = new String[] { PreferencesMessages.ProblemSeveritiesConfigurationBlock_error,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_warning,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_ignore };

		String[] warningInfoIgnoreLabels = { PreferencesMessages.ProblemSeveritiesConfigurationBlock_warning,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_info,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_ignore };

		fFilteredPrefTree = new FilteredPreferenceTree(this,
				folder, PreferencesMessages.ProblemSeveritiesConfigurationBlock_common_description);

		ScrolledPageContent scrolledContent = fFilteredPrefTree.getScrolledPageContent();
		// Three columns in both the body and each inner composite, so the rows in every section
		// line up with one another.
		int nColumns = 3;

		Composite composite = scrolledContent.getBody();
		GridLayout layout = new GridLayout(nColumns, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		int indentStep = fPixelConverter.convertWidthInCharsToPixels(1);
		// Always 0 whatever the character width, e.g. with indentStep 7 pixels it is 0 × 7 = 0, so
		// every combo sits at the left edge of its section.
		int defaultIndent = 0 * indentStep;

		String label;
		Key twistieKey;
		PreferenceTreeNode section;
		ExpandableComposite excomposite;
		Composite inner;

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_section_unknown_name;
		// The twistie key identifies this section's expandable composite; it is used to fetch the
		// widget just below and to save and restore whether it is expanded.
		twistieKey = getLocalKey("ProblemSeveritiesConfigurationBlock_section_unknown_name"); //$NON-NLS-1$
		// The returned node is passed to each combo of this section so that filtering can show or
		// hide the combos together with their section.
		section = fFilteredPrefTree.addExpandableComposite(composite, label, nColumns, twistieKey, null, false);
		excomposite = getExpandableComposite(twistieKey);
		// Combos go into this inner composite rather than the body, so collapsing the section
		// hides them.
		inner = createInnerComposite(excomposite, nColumns, composite.getFont());

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_common_unknown_identifier_label;
		// Offers error, warning, info and ignore, written back as the constants defined above.
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_COMMON_UNKNOWN_IDENTIFIER, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_common_incorrect_identifier_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_COMMON_INCORRECT_IDENTIFIER, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_common_unknown_member_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_COMMON_UNKNOWN_MEMBER, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_section_qmlobject;
		twistieKey = getLocalKey("ProblemSeveritiesConfigurationBlock_section_qmlobject"); //$NON-NLS-1$
		section = fFilteredPrefTree.addExpandableComposite(composite, label, nColumns, twistieKey, null, false);
		excomposite = getExpandableComposite(twistieKey);
		inner = createInnerComposite(excomposite, nColumns, composite.getFont());

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_qmlobject_unkonw_component_type_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_QMLOBJECT_UNKONW_COMPONENT_TYPE, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_qmlobject_unkonw_unnecessary_id_quotes_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_QMLOBJECT_UNKONW_UNNECESSARY_ID_QUOTES,
				errorWarningInfoIgnore, errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_no_accessibility_label;
		// Uses the three-choice arrays, so this check cannot be set to info; a stored value must
		// be one of error, warning or ignore.
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_NO_ACCESSIBILITY, errorWarningIgnore,
				errorWarningIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_section_asset;
		// The twistie key string differs from the section label; it only has to stay unique and
		// stable, because it is the name under which this section's expansion state is stored.
		twistieKey = getLocalKey("ProblemSeveritiesConfigurationBlock_section_name_shadowing"); //$NON-NLS-1$
		section = fFilteredPrefTree.addExpandableComposite(composite, label, nColumns, twistieKey, null, false);
		excomposite = getExpandableComposite(twistieKey);
		inner = createInnerComposite(excomposite, nColumns, composite.getFont());

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_asset_not_found_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_ASSET_NOT_FOUND, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_asset_pb_asset_no_default_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_ASSET_NO_DEFAULT, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_asset_unkonwn_scheme_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_ASSET_UNKONWN_SCHEME, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_asset_unkonwn_asset_expression_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_ASSET_UNKONWN_ASSET_EXPRESSION, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_asset_not_supported_file_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_ASSET_NOT_SUPPORTED_FILE, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_section_import_statement;
		twistieKey = getLocalKey("ProblemSeveritiesConfigurationBlock_section_deprecations"); //$NON-NLS-1$
		section = fFilteredPrefTree.addExpandableComposite(composite, label, nColumns, twistieKey, null, false);
		excomposite = getExpandableComposite(twistieKey);
		inner = createInnerComposite(excomposite, nColumns, composite.getFont());

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_import_unkonwn_library_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_IMPORT_UNKONWN_LIBRARY, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_import_unkonwn_version_library_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_IMPORT_UNKONWN_VERSION_LIBRARY, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_import_folder_not_exist_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_IMPORT_FOLDER_NOT_EXIST, errorWarningInfoIgnore,
				errorWarningInfoIgnoreLabels, defaultIndent, section);

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_section_function_invocation;
		twistieKey = getLocalKey("ProblemSeveritiesConfigurationBlock_section_unnecessary_code"); //$NON-NLS-1$
		section = fFilteredPrefTree.addExpandableComposite(composite, label, nColumns, twistieKey, null, false);
		excomposite = getExpandableComposite(twistieKey);
		inner = createInnerComposite(excomposite, nColumns, composite.getFont());

		label = PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_invalid_invoke_no_return_function_label;
		fFilteredPrefTree.addComboBox(inner, label, PREF_PB_INVALID_INVOKE_NO_RETURN_FUNCTION,
				errorWarningInfoIgnore, errorWarningInfoIgnoreLabels, defaultIndent, section); 

		// getSection returns null when no section of this name has been stored yet, for example
		// the first time the page is opened.
		IDialogSettings settingsSection = QMLCorePlugin.getDefault().getDialogSettings()
				.getSection(SETTINGS_SECTION_NAME);		
		// Runs after every section exists, so each stored twistie key can find its composite.
		restoreSectionExpansionStates(settingsSection);

		return scrolledContent;
	}

	/**
	 * Creates the client of an expandable composite with the given column count and font, and
	 * registers it with setClient so expanding and collapsing shows and hides it.
	 */
	private Composite createInnerComposite(ExpandableComposite excomposite, int nColumns, Font font) {
		Composite inner = new Composite(excomposite, SWT.NONE);
		inner.setFont(font);
		inner.setLayout(new GridLayout(nColumns, false));
		excomposite.setClient(inner);
		return inner;
	}

	/**
	 * Performs no checks for any key, including the null call from createContents.
	 */
	@Override
	protected void validateSettings(Key changedKey, String oldValue, String newValue) {
	}

	@Override
	protected String[] getFullBuildDialogStrings(boolean workspaceSettings) {
		return null;
	}

	@Override
	public void dispose() {
		// addNewSection adds a fresh section under the same name, so the states written below are
		// what the next createStyleTabContent reads through getSection.
		IDialogSettings section = QMLCorePlugin.getDefault().getDialogSettings()
				.addNewSection(SETTINGS_SECTION_NAME);
		// Stored before super.dispose, while the block's state is still in place.
		storeSectionExpansionStates(section);
		super.dispose();
	}

	/**
	 * Set in createStyleTabContent; gives access to the scrolled body and is where every section
	 * and combo is registered.
	 */
	private FilteredPreferenceTree fFilteredPrefTree;

	/**
	 * Set at the start of createContents; converts character counts into pixels for the layout
	 * hint and indent step.
	 */
	private PixelConverter fPixelConverter;

	@Override
	protected boolean processChanges(IWorkbenchPreferenceContainer container) {
		// File indexers are refreshed only if the superclass accepted and applied the changes;
		// otherwise the method reports false without touching them.
		if (super.processChanges(container)) {
			try {
				// Any exception here is caught, so a failed refresh does not propagate out of the
				// apply action.
				updateFileIndexers();
			} catch (Exception e) {
				// The error is logged through the plugin and the result becomes false, even though
				// the superclass has already applied the preference changes.
				QMLCorePlugin.error(e);
				return false;
			}

			return true;
		}
		return false;
	}
	
}
