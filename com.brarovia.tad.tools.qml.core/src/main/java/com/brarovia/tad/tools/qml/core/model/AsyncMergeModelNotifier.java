package com.brarovia.tad.tools.qml.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers events later, on the thread of asyncExec. Events fired for a listener while its
 * delivery is still queued are merged into that delivery, which then carries the newest event.
 */
public abstract class AsyncMergeModelNotifier extends ModelNotifier {

	private final boolean readInSync;

	/**
	 * Listener to the newest event still waiting for delivery.
	 */
	private final Map<IModelListener, IModelChangeEvent> pending = new HashMap<IModelListener, IModelChangeEvent>();

	/**
	 * With readInSync true, listeners are called under readInSyncAccess, otherwise under
	 * readAccess.
	 */
	protected AsyncMergeModelNotifier(boolean readInSync) {
		this.readInSync = readInSync;
	}

	/**
	 * True when events must be dropped, e.g. once the receiving side is gone.
	 */
	protected abstract boolean discardFireEvent();

	/**
	 * Queues the runnable and returns at once; false when it could not be queued.
	 */
	protected abstract boolean asyncExec(Runnable run);

	@Override
	public void fireEvent(final IModelListener listener, IModelChangeEvent event) {
		if (discardFireEvent()) {
			return;
		}
		synchronized (pending) {
			if (pending.put(listener, event) != null) {
				return;
			}
		}
		boolean queued = asyncExec(new Runnable() {
			public void run() {
				IModelChangeEvent newest;
				synchronized (pending) {
					newest = pending.remove(listener);
				}
				if (newest != null && !discardFireEvent()) {
					deliver(listener, newest, readInSync);
				}
			}
		});
		if (!queued) {
			synchronized (pending) {
				pending.remove(listener);
			}
		}
	}
}
