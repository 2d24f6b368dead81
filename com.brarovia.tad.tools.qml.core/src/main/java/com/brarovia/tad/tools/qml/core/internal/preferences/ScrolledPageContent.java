package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * Scrolled area of a preference page. It starts with an empty body composite, which stays the
 * content until setContent replaces it.
 */
public class ScrolledPageContent extends SharedScrolledComposite {

	public ScrolledPageContent(Composite parent, int style) {
		super(parent, style);
		setFont(parent.getFont());
		setExpandHorizontal(true);
		setExpandVertical(true);
		Composite body = new Composite(this, SWT.NONE);
		body.setFont(parent.getFont());
		setContent(body);
	}

	/**
	 * Makes the area scroll to the given child when the child gets the focus.
	 */
	public void adaptChild(Control childControl) {
		QMLCorePlugin.getDefault().getDialogsFormToolkit().adapt(childControl, true, true);
	}

	public Composite getBody() {
		return (Composite) getContent();
	}
}
