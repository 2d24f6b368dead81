/*
 * Wraps an SWT widget in a WidgetModelNotifier; createFor passes false and createInSyncFor passes
 * true as its second argument, their only difference.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.model.WidgetModelNotifier;

import org.eclipse.swt.widgets.Widget;

/**
 * Creates notifiers which can be used with SWT.
 */
public class ModelNotifierUISupport {

    public static ModelNotifier createFor(Widget widget) {
        return new WidgetModelNotifier(widget, false);
    }

    public static ModelNotifier createInSyncFor(Widget widget) {
        return new WidgetModelNotifier(widget, true);
    }

}
