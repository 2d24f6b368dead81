/*
 * Browser-based hover control for QML documentation. The tool bar constructor adds an Open
 * Documentation action that starts disabled. An input listener enables the action whenever the new
 * input carries a URL. Running the action closes this control and passes the URL to the workbench
 * help system. The status text constructor adds no action.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IInputChangedListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Browser control for QML documentation. With a tool bar it offers to open the help topic of a
 * {@link QMLDocBrowserInformationControlInput}.
 */
public class QMLBrowserControl extends BrowserInformationControl {

	public QMLBrowserControl(Shell parent, String statusFieldText) {
		super(parent, JFaceResources.DIALOG_FONT, statusFieldText);
	}

	public QMLBrowserControl(Shell parent, ToolBarManager toolBarManager) {
		super(parent, JFaceResources.DIALOG_FONT, toolBarManager);
		final Action openAction = new Action("Open Documentation") { //$NON-NLS-1$
			@Override
			public void run() {
				String href = getHref(getInput());
				if (href != null) {
					// The control is disposed before the help system is asked to display the
					// resource.
					dispose();
					PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(href);
				}
			}
		};
		// Stays disabled until the input listener sees an input with a URL.
		openAction.setEnabled(false);
		toolBarManager.add(openAction);
		toolBarManager.update(true);
		addInputChangeListener(new IInputChangedListener() {
			@Override
			public void inputChanged(Object newInput) {
				openAction.setEnabled(getHref(newInput) != null);
			}
		});
	}

	public static boolean isAvailable(Shell shell) {
		return BrowserInformationControl.isAvailable(shell);
	}

	/**
	 * Null for any input that is not a documentation input, including null, which disables the
	 * action.
	 */
	private static String getHref(Object input) {
		return input instanceof QMLDocBrowserInformationControlInput ? ((QMLDocBrowserInformationControlInput) input)
				.getUrl() : null;
	}
}
