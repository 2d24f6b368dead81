package com.brarovia.tad.tools.qml.core.model;

/**
 * Delivers model change events to a listener. The context hands each event to the listener's
 * notifier once the change is complete and its write access has ended; the notifier then calls
 * the listener under read access of the event's context.
 */
public abstract class ModelNotifier {

	/**
	 * Hands the event over for delivery to the listener.
	 */
	public abstract void fireEvent(IModelListener listener, IModelChangeEvent event);

	/**
	 * A notifier calling the listener at once, in the thread that fires the event.
	 */
	public static ModelNotifier createDirect() {
		return new ModelNotifier() {
			@Override
			public void fireEvent(IModelListener listener, IModelChangeEvent event) {
				deliver(listener, event, false);
			}
		};
	}

	/**
	 * Calls the listener under readInSyncAccess when readInSync is true, otherwise under
	 * readAccess.
	 */
	protected static void deliver(final IModelListener listener, final IModelChangeEvent event, boolean readInSync) {
		Runnable run = new Runnable() {
			public void run() {
				listener.modelChanged(event);
			}
		};
		if (readInSync) {
			event.getContext().readInSyncAccess(run);
		} else {
			event.getContext().readAccess(run);
		}
	}
}
