package com.brarovia.tad.tools.qml.core.internal.editor;

/**
 * Defines constants for all standard global actions and retargettable actions
 *
 */
public interface IQMLEditorActionConstants {
	
    /**
     * Label of the Source menu. Every field in this interface is implicitly public static final,
     * even where the modifiers are omitted. Values that are constant expressions, including the
     * prefixes built by concatenation, are inlined into the code that reads them, so changing one
     * requires recompiling those users.
     */
    public static final String SOURCE_MENU_NAME= "Source"; //$NON-NLS-1$

	/**
     * The name (standard id) of the comment group of the source menu
     * (value <code>"commentGroup"</code>).
     */
    public static String GROUP_COMMENT = "commentGroup";//$NON-NLS-1$
    
    /**
     * The name (standard id) of the edit group of the source menu
     * (value <code>"editGroup"</code>).
     */
    public static String GROUP_EDIT = "editGroup";//$NON-NLS-1$
    
	/**
	 * Id for the C Source source menu (value <code>"org.eclipse.cdt.ui.source.menu"</code>).
	 */
	public static String SOURCE_MENU_ID= "org.eclipse.cdt.ui.source.menu"; //$NON-NLS-1$
	
	/**
	 * Id for the C Source quick menu (value <code>"org.eclipse.cdt.ui.edit.text.c.source.quickMenu"</code>).
	 */
	public static String QUICK_MENU_ID= "org.eclipse.cdt.ui.edit.text.c.source.quickMenu"; //$NON-NLS-1$	

        //-------------- Action Ids
        
        /**
         * Action definition id of the 'toggle comment' action
         * (value <code>"ToggleComment"</code>).
         */
        public static String TOGGLE_COMMENT_ACTION_ID= "ToggleComment";//$NON-NLS-1$

       
        /**
         * Action definition id of the 'add block comment' action
         * (value <code>"AddBlockComment"</code>).
         */
        public static String ADD_BLOCK_COMMENT_ACTION_ID= "AddBlockComment";//$NON-NLS-1$


        /**
         * Action definition id of the 'remove block comment' action
         * (value <code>"RemoveBlockComment"</code>).
         */
        public static String REMOVE_BLOCK_COMMENT_ACTION_ID= "RemoveBlockComment";//$NON-NLS-1$


        /**
         * Action definition id of the 'indent' action
         * (value <code>"Indent"</code>).
         */
        public static String INDENT_ACTION_ID= "Indent";//$NON-NLS-1$


        /**
         * Action definition id of the 'format' action
         * (value <code>"Format"</code>).
         */
        public static String FORMAT_ACTION_ID= "Format";//$NON-NLS-1$


        /**
         * Action definition id of the 'shift left' action
         * (value <code>"ShiftLeft"</code>).
         */
        public static String SHIFT_LEFT_ACTION_ID= "ShiftLeft";//$NON-NLS-1$


        /**
         * Action definition id of the 'shift right' action
         * (value <code>"ShiftRight"</code>).
         */
        public static String SHIFT_RIGHT_ACTION_ID= "ShiftRight";//$NON-NLS-1$
       
        /**
         * Action ids for switching the editor between source, design and split views. Each is
         * paired with a *_MODE_DEFINITION_ID command id below.
         */
        public static String SOURCE_VIEW_ACTION_ID = "SourceViewMode";
        
        public static String DESIGN_VIEW_ACTION_ID = "DesignViewMode";
        
        public static String VERTICAL_SPLIT_VIEW_ACTION_ID = "VerticalSplitViewMode";
        
        public static String HORIZONTAL_SPLIT_VIEW_ACTION_ID = "HorizontalSplitViewMode";
        
        /**
         * Pairs with SWAP_VIEW_MODE_DEFINITION_ID.
         */
        public static String SWAP_VIEW_MODE_ACTION_ID = "SwapView";
        
        /**
         * Member navigation action ids. Each has a GO_TO_*_DEFINITION_ID command id and a
         * GO_TO_*_PREFIX below.
         */
        public static String GO_TO_PREVIOUS_MEMBER_ACTION_ID= "GoToPreviousMember";  	

    	public static String GO_TO_NEXT_MEMBER_ACTION_ID= "GoToNextMember"; 				

    	public static String GO_TO_ENCLOSING_ACTION_ID= "GoToEnclosing";
        
    	/**
    	 * Action ids for growing or moving the selection by element. Each has a
    	 * SELECT_*_DEFINITION_ID command id and a SELECT_*_PREFIX below.
    	 */
    	public static String SELECT_NEXT_ACTION_ID= "SelectNextElement";

        public static String SELECT_PREVIOUS_ACTION_ID= "SelectPreviousElement";

        public static String SELECT_ENCLOSING_ACTION_ID= "SelectEnclosingElement";
        
        /**
         * Pairs with SELECT_HISTORY_DEFINITION_ID, whose command id ends in "select.last".
         */
        public static String SELECT_HISTORY_ACTION_ID= "RestoreLastSelection";
        
        /**
         * Action definition id of the 'open declarations' action (<code>"OpenDeclarations"</code>).
         */
        public static String OPEN_DECL_ACTION_ID = "OpenDeclarations";//$NON-NLS-1$

        /**
         * Action definition id for 'go to matching bracket' action 
         */
        public static String GOTO_MATCHING_BRACKET_ACTION_ID = "GotoMatchingBracket";//$NON-NLS-1$

        //-------- Command Ids --------------------------
  
        /**
         * Action definition id of the 'toggle comment' command
         * (value <code>"org.eclipse.cdt.ui.edit.text.c.toggle.comment"</code>).
         */
        public static String TOGGLE_COMMENT_DEFINITION_ID=     
                                  "org.eclipse.cdt.ui.edit.text.c.toggle.comment";//$NON-NLS-1$

       
        /**
         * Action definition id of the 'add block comment' command
         * (value <code>"org.eclipse.cdt.ui.edit.text.c.add.block.comment"</code>).
         */
        public static String ADD_BLOCK_COMMENT_DEFINITION_ID=     
                                  "org.eclipse.cdt.ui.edit.text.c.add.block.comment";//$NON-NLS-1$


        /**
         * Action definition id of the 'remove block comment' command
         * (value <code>"org.eclipse.cdt.ui.edit.text.c.remove.block.comment"</code>).
         */
        public static String REMOVE_BLOCK_COMMENT_DEFINITION_ID=     
                                  "org.eclipse.cdt.ui.edit.text.c.remove.block.comment";//$NON-NLS-1$


        /**
         * Action definition id of the 'indent' command
         * (value <code>"org.eclipse.cdt.ui.edit.text.c.indent"</code>).
         */
        public static String INDENT_DEFINITION_ID=     
                                  "org.eclipse.cdt.ui.edit.text.c.indent";//$NON-NLS-1$


        /**
         * Action definition id of the 'format' command
         * (value <code>"org.eclipse.cdt.ui.edit.text.c.format"</code>).
         */
        public static String FORMAT_DEFINITION_ID=     
                                  "org.eclipse.cdt.ui.edit.text.c.format";//$NON-NLS-1$


                
        /**
         * View mode command ids belong to the com.brarovia.tad.tools.ui.editor namespace, while the
         * navigation and selection commands below use com.brarovia.tad.tools.qml.core.commands.
         */
        public static String SOURCE_VIEW_MODE_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.ui.editor.source_view_mode";//$NON-NLS-1$
        
        public static String DESIGN_VIEW_MODE_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.ui.editor.design_view_mode";//$NON-NLS-1$
        
        public static String VERTICAL_SPLIT_VIEW_MODE_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.ui.editor.vertical_split_view_mode";//$NON-NLS-1$
        
        /**
         * Pairs with HORIZONTAL_SPLIT_VIEW_ACTION_ID.
         */
        public static String HORIZONTAL_SPLIT_VIEW_MODE_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.ui.editor.horizontal_split_view_mode";//$NON-NLS-1$
        
        public static String SWAP_VIEW_MODE_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.ui.editor.swap_view_mode";//$NON-NLS-1$
        
        /**
         * Command ids for the selection actions. Each matches the SELECT_*_ACTION_ID of the same
         * name.
         */
        public static String SELECT_ENCLOSING_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.qml.core.commands.select.enclosing";//$NON-NLS-1$
        
        public static String SELECT_NEXT_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.qml.core.commands.select.next";//$NON-NLS-1$
        
        public static String SELECT_PREVIOUS_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.qml.core.commands.select.previous";//$NON-NLS-1$
        
        public static String SELECT_HISTORY_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.qml.core.commands.select.last";//$NON-NLS-1$
        
        /**
         * Command ids for the member navigation actions. Each matches the GO_TO_*_ACTION_ID of the
         * same name.
         */
        public static String GO_TO_NEXT_MEMBER_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.qml.core.commands.goto.next.member";//$NON-NLS-1$
        
        public static String GO_TO_PREVIOUS_MEMBER_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.qml.core.commands.goto.previous.member";//$NON-NLS-1$
        
        public static String GO_TO_ENCLOSING_DEFINITION_ID=     
                                  "com.brarovia.tad.tools.qml.core.commands.goto.enclosing";//$NON-NLS-1$

    	/**
    	 * Open declaration reuses a CDT command id instead of one in the qml.core.commands
    	 * namespace.
    	 */
    	public static String OPEN_DECL_DEFINITION_ID =     
                                  "org.eclipse.cdt.ui.edit.opendecl";//$NON-NLS-1$
    	
    	/**
    	 * Command id for GOTO_MATCHING_BRACKET_ACTION_ID.
    	 */
    	public static String GOTO_MATCHING_BRACKET_DEFINITION_ID =     
                                  "com.brarovia.tad.tools.qml.core.commands.goto.matching.bracket";//$NON-NLS-1$

        /**
         * Command prefix for <em>toggle comment</em>
         * (value <code>ToggleComment.</code>).
         */
        public static String TOGGLE_COMMENT_PREFIX   = TOGGLE_COMMENT_ACTION_ID + '.';

        /**
         * Command prefix for <em>add block comment</em>
         * (value <code>AddBlockComment.</code>).
         */
        public static String ADD_BLOCK_COMMENT_PREFIX   = ADD_BLOCK_COMMENT_ACTION_ID + '.';

        /**
         * Command prefix for <em>remove block comment</em>
         * (value <code>RemoveBlockComment.</code>).
         */
        public static String REMOVE_BLOCK_COMMENT_PREFIX   = REMOVE_BLOCK_COMMENT_ACTION_ID + '.';

        /**
         * Command prefix for <em>indent</em>
         * (value <code>Indent.</code>).
         */
        public static String INDENT_PREFIX   = INDENT_ACTION_ID + '.';

        /**
         * Command prefix for <em>format</em>
         * (value <code>Format.</code>).
         */
        public static String FORMAT_PREFIX   = FORMAT_ACTION_ID + '.';

        /**
         * Command prefix for <em>shift left</em>
         * (value <code>ShiftLeft.</code>).
         */
        public static String SHIFT_LEFT_PREFIX   = SHIFT_LEFT_ACTION_ID + '.';

        /**
         * Command prefix for <em>shift right</em>
         * (value <code>ShiftRight.</code>).
         */
        public static String SHIFT_RIGHT_PREFIX   = SHIFT_RIGHT_ACTION_ID + '.';

        /**
         * Each prefix is its action id followed by a dot, for example "GoToPreviousMember.". The
         * left operand is a String, so '.' is appended as a character and not as its numeric
         * value.
         */
        public static String GO_TO_PREVIOUS_MEMBER_PREFIX= GO_TO_PREVIOUS_MEMBER_ACTION_ID + '.';	

    	/**
    	 * Resulting value is "GoToNextMember.".
    	 */
    	public static String GO_TO_NEXT_MEMBER_PREFIX= GO_TO_NEXT_MEMBER_ACTION_ID + '.';	

    	/**
    	 * Resulting value is "GoToEnclosing.".
    	 */
    	public static String GO_TO_ENCLOSING_PREFIX= GO_TO_ENCLOSING_ACTION_ID + '.';	

        /**
         * Prefix for <em>select next element</em> action ids.
         */
        public static String SELECT_NEXT_PREFIX= SELECT_NEXT_ACTION_ID + '.';

        /**
         * Prefix for <em>select previous element</em> action ids.
         */
        public static String SELECT_PREVIOUS_PREFIX= SELECT_PREVIOUS_ACTION_ID + '.';

        /**
         * Prefix for <em>select enclosing element</em> action ids.
         */
        public static String SELECT_ENCLOSING_PREFIX= SELECT_ENCLOSING_ACTION_ID + '.';

    	/**
         * Prefix for <em>select history element</em> action ids.
         */
        public static String SELECT_HISTORY_PREFIX= SELECT_HISTORY_ACTION_ID + '.';

        /**
         * Prefix for <em>open declaration</em> action ids.
         */
        public static String OPEN_DECL_PREFIX= OPEN_DECL_ACTION_ID+ '.';

        // --- Menu Ids ----
  

        /**
         * Name of the Expand Selection To submenu. 
         */
        public static String EXPAND_SELECTION_TO_MENU_LABEL = "Expand Selection To";//$NON-NLS-1$

    
}
