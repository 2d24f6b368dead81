package com.brarovia.tad.tools.qml.core.internal.preferences;

/**
 * The page a configuration block is shown on.
 */
public interface IStatusChangeListener {
}
