package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

/**
 * Tells a listener that its context changed.
 */
public interface IModelChangeEvent {

	IQMLModelContext getContext();
}
