/*
 * Stand-in for the CDT core's CoreModel: only the project description listener registry that the
 * QML plug-in uses. The real CDT is not served as an OSGi bundle from the package registries.
 */
package org.eclipse.cdt.core.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;

/**
 * Keeps the project description listeners with their event masks.
 */
public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	private final Map<ICProjectDescriptionListener, Integer> listeners = new ConcurrentHashMap<>();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public void addCProjectDescriptionListener(ICProjectDescriptionListener listener, int eventTypes) {
		if (listener != null) {
			listeners.put(listener, eventTypes);
		}
	}

	public void removeCProjectDescriptionListener(ICProjectDescriptionListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Hands the event to each listener whose mask covers its type.
	 */
	public void fireEvent(CProjectDescriptionEvent event) {
		listeners.forEach((listener, mask) -> {
			if ((mask & event.getEventType()) != 0) {
				listener.handleEvent(event);
			}
		});
	}
}
