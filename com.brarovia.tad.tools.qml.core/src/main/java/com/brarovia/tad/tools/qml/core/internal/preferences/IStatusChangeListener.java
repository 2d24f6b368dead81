package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.core.runtime.IStatus;

/**
 * Told when the status of a configuration block changes, so that its page can show the message
 * and turn itself valid or invalid.
 */
public interface IStatusChangeListener {

	/**
	 * Called with the new status of the block.
	 */
	void statusChanged(IStatus status);
}
