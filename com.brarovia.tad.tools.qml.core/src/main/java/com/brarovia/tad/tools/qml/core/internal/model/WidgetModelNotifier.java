/*
 * Delivers model notifications on the SWT display thread of a given widget through asyncExec.
 * Notifications are dropped once the widget is disposed.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.model.AsyncMergeModelNotifier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * ModelNotifier implementation for use when the calling Thread must be
 * the SWT Event Thread.
 */
public final class WidgetModelNotifier extends AsyncMergeModelNotifier {

    private final Widget widget;

    public WidgetModelNotifier(Widget widget, boolean readInSync) {
        super(readInSync);
        this.widget = widget;
    }

    protected boolean discardFireEvent() {
        return widget.isDisposed();
    }
    
    protected boolean asyncExec(Runnable run) {
        Display display = widget.getDisplay();
        display.asyncExec(run);
        // Always reports success, since asyncExec only queues the runnable.
        return true;
    }
}
