package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult;

/**
 * A context menu that adds, moves and deletes model objects. The shared menu logic reads the
 * selection through it and enables or disables its items.
 */
public interface ContextMenuSemanticDelegate {

    void canRemove(boolean value);

    /**
     * Enables or disables moving in both directions.
     */
    void canReorder(boolean value);

    void canMoveUp(boolean value);

    void canMoveDown(boolean value);

    void canAdd(boolean value);

    /**
     * @return the model object that the selected element stands for, or null
     */
    IAtom getRelatedObject(Object element);

    int getSelectionSize();

    /**
     * @return the first selected element
     */
    Object getLeadElement();

    /**
     * Called after an object was added from the menu.
     * 
     * @param event the event that triggered the addition
     */
    void postProcessInsertionResult(Object event, InsertionResult result);
}
