package com.brarovia.tad.tools.qml.core.model;

/**
 * Listens to changes of a model context.
 *
 * @see com.brarovia.tad.tools.qml.core.IQMLModelContext#setListener(IModelListener, IFlag[])
 */
public interface IModelListener {

	/**
	 * Called under read access of the event's context, on the notifier's thread.
	 */
	void modelChanged(IModelChangeEvent event);

	/**
	 * The notifier the context delivers this listener's events through.
	 */
	ModelNotifier getModelNotifier();
}
