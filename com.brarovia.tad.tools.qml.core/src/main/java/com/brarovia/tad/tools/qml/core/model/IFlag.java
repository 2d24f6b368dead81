package com.brarovia.tad.tools.qml.core.model;

/**
 * Names a part of the model state that a listener depends on.
 *
 * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#setListener(IModelListener, IFlag[])
 */
public interface IFlag {
}
