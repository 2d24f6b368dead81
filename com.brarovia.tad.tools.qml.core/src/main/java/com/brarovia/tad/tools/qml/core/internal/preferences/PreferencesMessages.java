/*
 * Holds the localized texts for the QML preference pages as public static String fields that the
 * NLS mechanism fills in once, when the class is first initialized. The static block hands the
 * bundle name and this class to NLS.initializeMessages, which reads the matching properties file
 * and assigns each entry to the field of the same name. Callers simply read the fields after that.
 * The private constructor keeps the class a pure holder of these strings.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.osgi.util.NLS;

public final class PreferencesMessages extends NLS {
    /**
     * Built from the package name, so the bundle resolves to PreferencesMessages.properties (plus
     * any locale variants) beside this class; moving the class to another package also moves where
     * the bundle is looked up.
     */
    private static final String BUNDLE_NAME = PreferencesMessages.class.getPackage().getName() + ".PreferencesMessages";

    /**
     * Each field name is a key in the bundle, matched verbatim: renaming a field without renaming
     * its key leaves it without its text, and NLS then assigns a missing-message placeholder
     * instead of the translation.
     */
    public static String QMLEditorPreferencePage_empty_input;
    public static String QMLEditorPreferencePage_invalid_input;
    public static String QMLEditorPreferencePage_hoverTab_title;

    /**
     * Field order and the blank-line grouping carry no meaning to NLS, which matches purely by
     * name; the groups only keep related texts together.
     */
    public static String QMLEditorPreferencePage_typing_autoclose_title;
    public static String QMLEditorPreferencePage_typing_pasting_title;
    public static String QMLEditorPreferencePage_typing_closeBrackets;
    public static String QMLEditorPreferencePage_typing_closeBraces;
    public static String QMLEditorPreferencePage_typing_closeStrings;
    public static String QMLEditorPreferencePage_typing_closeBlockComments;
    public static String QMLEditorPreferencePage_typing_formatOnPaste;
    public static String QMLEditorPreferencePage_typing_indentOnPaste;
    public static String QMLEditorPreferencePage_typing_noneOnPaste;

    public static String QMLEditorHoverConfigurationBlock_annotationRollover;
    public static String QMLEditorHoverConfigurationBlock_hoverPreferences;
    public static String QMLEditorHoverConfigurationBlock_keyModifier;
    public static String QMLEditorHoverConfigurationBlock_description;
    public static String QMLEditorHoverConfigurationBlock_modifierIsNotValid;
    public static String QMLEditorHoverConfigurationBlock_modifierIsNotValidForHover;
    public static String QMLEditorHoverConfigurationBlock_duplicateModifier;
    public static String QMLEditorHoverConfigurationBlock_nameColumnTitle;
    public static String QMLEditorHoverConfigurationBlock_modifierColumnTitle;
    public static String QMLEditorHoverConfigurationBlock_delimiter;
    public static String QMLEditorHoverConfigurationBlock_insertDelimiterAndModifierAndDelimiter;
    public static String QMLEditorHoverConfigurationBlock_insertModifierAndDelimiter;
    public static String QMLEditorHoverConfigurationBlock_insertDelimiterAndModifier;

    /**
     * Labels for on/off and enabled/disabled states and for the filter field; like every field
     * here they are plain strings, and this class applies no formatting to them.
     */
    public static String OptionsConfigurationBlock_Disabled;
    public static String OptionsConfigurationBlock_Enabled;
    public static String OptionsConfigurationBlock_NoOptionMatchesTheFilter;
    public static String OptionsConfigurationBlock_Off;
    public static String OptionsConfigurationBlock_On;
    public static String OptionsConfigurationBlock_RefreshFilter;
    public static String OptionsConfigurationBlock_TypeFilterText;
    public static String FilterTextControl_Clear;
    public static String FilterTextControl_ClearFilterField;

    public static String CoreUtility_buildproject_taskname;
    public static String CoreUtility_buildall_taskname;
    public static String CoreUtility_job_title;

    public static String CodeAssistConfigurationBlock_autoactivationSection_title;
    public static String CodeAssistConfigurationBlock_insertionSection_title;
    public static String CodeAssistConfigurationBlock_sortingSection_title;

    public static String QMLEditorPreferencePage_insertSingleProposalsAutomatically;
    public static String QMLEditorPreferencePage_autoActivationDelay;
    public static String QMLEditorPreferencePage_autoActivationTriggersForQMLDot;
    public static String QMLEditorPreferencePage_autoActivationTriggersForQMLAlphanumeric;
    public static String QMLEditorPreferencePage_generalMatch;
    public static String QMLEditorPreferencePage_camelHumpMatch;
    public static String QMLEditorPreferencePage_matchLogic;

    public static String QMLEditorPreferencePage_formatting_title;
    public static String QMLEditorPreferencePage_formatter_indentTabs;
    public static String QMLEditorPreferencePage_formatter_indentSpaces;
    public static String QMLEditorPreferencePage_formatter_indentWidth;

    public static String SpellingPreferencePage_empty_threshold;
    public static String SpellingPreferencePage_invalid_threshold;

    public static String ProblemSeveritiesPreferencePage_title;

    /**
     * The four severity labels are loaded like any other field; their values come solely from the
     * bundle, not from the validator constants.
     */
    public static String ProblemSeveritiesConfigurationBlock_error;
    public static String ProblemSeveritiesConfigurationBlock_warning;
    public static String ProblemSeveritiesConfigurationBlock_info;
    public static String ProblemSeveritiesConfigurationBlock_ignore;

    public static String ProblemSeveritiesConfigurationBlock_common_description;

    public static String ProblemSeveritiesConfigurationBlock_section_unknown_name;
    public static String ProblemSeveritiesConfigurationBlock_section_incorrect_assignment;
    public static String ProblemSeveritiesConfigurationBlock_section_qmlobject;
    public static String ProblemSeveritiesConfigurationBlock_section_asset;
    public static String ProblemSeveritiesConfigurationBlock_section_import_statement;
    public static String ProblemSeveritiesConfigurationBlock_section_function_invocation;
    public static String ProblemSeveritiesConfigurationBlock_section_deprecated_element;

    public static String ProblemSeveritiesConfigurationBlock_needsbuild_title;
    public static String ProblemSeveritiesConfigurationBlock_needsfullbuild_message;
    public static String ProblemSeveritiesConfigurationBlock_needsprojectbuild_message;

    // Semantic expression
    // common
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_common_unknown_identifier_label;
    /**
     * Fields are non-final so NLS can assign them by reflection; treat them as read-only, since a
     * write would change the text for every later reader of the class.
     */
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_common_incorrect_identifier_label;
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_common_unknown_member_label;

    // incorrect assignment
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_incorrect_assignment_label;

    // qmlobject
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_qmlobject_unkonw_component_type_label;
    /**
     * The name, spelled exactly as it stands, is the key, so the properties file must use the
     * identical spelling.
     */
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_qmlobject_unkonw_unnecessary_id_quotes_label;

    // asset
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_asset_not_found_label;
    /**
     * Unlike its neighbours this name carries asset_pb rather than semantic_pb, and the bundle
     * entry must match that exact name to be loaded.
     */
    public static String ProblemSeveritiesConfigurationBlock_asset_pb_asset_no_default_label;
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_asset_unkonwn_scheme_label;
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_asset_unkonwn_asset_expression_label;
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_asset_not_supported_file_label;

    // import statement
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_import_unkonwn_library_label;
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_import_unkonwn_version_library_label;
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_import_folder_not_exist_label;
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_import_js_require_as_clause_label;

    // function invocation
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_invalid_invoke_no_return_function_label;

    // deprecated
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_deprecated_element_label;

    // no accessibility qml problem
    public static String ProblemSeveritiesConfigurationBlock_semantic_pb_no_accessibility_label;

    static {
        // Static initialization runs in textual order, so BUNDLE_NAME is already computed here,
        // and the texts are in place before any field can be read from outside.
        NLS.initializeMessages(BUNDLE_NAME, PreferencesMessages.class);
    }

    /**
     * NLS works on the class object alone, so an instance would serve no purpose.
     */
    private PreferencesMessages() {
        // prevents instantiation
    }
}
