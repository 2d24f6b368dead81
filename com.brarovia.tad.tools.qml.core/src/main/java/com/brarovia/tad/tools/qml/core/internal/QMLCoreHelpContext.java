/*
 * Declares string constants used as context help ids for the QML editor, its outline view and its
 * dialogs, wizard pages, preference pages and property pages; any class implementing or naming the
 * interface reads them directly.
 */
package com.brarovia.tad.tools.qml.core.internal;

/**
 * Context help ids. Every value starts with QMLCorePlugin.ID_HELP_PREFIX, so the help ids share
 * one namespace; a new id should keep that prefix.
 */
public interface QMLCoreHelpContext {

	// editor
	String ID_QML_EDITOR = "com.brarovia.tad.tools.qml.help.qml_editor";
	
	// views
	String ID_OUTLINE_VIEW = "com.brarovia.tad.tools.qml.help.outline_view";
	
	// dialogs, wizard pages, property pages
	String ID_NEW_QML_FILE_WIZARD_PAGE = "com.brarovia.tad.tools.qml.help.new_qml_file_name_wizard_page";
	String ID_CASCADES_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.cascades_preference_page";
	String ID_QML_CODE_TEMPLATE_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_code_template_preference_page";
	String ID_QML_CODE_TEMPLATE_PAGE = "com.brarovia.tad.tools.qml.help.qml_code_template_page";
	/**
	 * From here the values name each page qml_editor_..., while the constant names leave out the
	 * QML part.
	 */
	String ID_EDITOR_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_preference_page";
	String ID_EDITOR_FOLDING_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_folding_preference_page";
	String ID_EDITOR_TYPING_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_typing_preference_page";
	String ID_EDITOR_HOVERS_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_hovers_preference_page";
	String ID_EDITOR_SYNTAX_COLORING_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_syntax_coloring_preference_page";
	String ID_EDITOR_CONTENT_ASSIST_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_content_assist__preference_page";
	/**
	 * This value alone ends in _context; each id is kept exactly as written, since a help id is
	 * matched as a whole string.
	 */
	String ID_PROBLEM_SEVERITIES_PROPERTY_PAGE = "com.brarovia.tad.tools.qml.help.problem_severities_property_page_context";
	String ID_TMZ_IMPORTER_DIALOG = "com.brarovia.tad.tools.qml.help.tmz_importer_dialog";
}
