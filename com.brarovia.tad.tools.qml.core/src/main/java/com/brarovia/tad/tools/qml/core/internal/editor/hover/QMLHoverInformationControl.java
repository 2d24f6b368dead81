package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Information control whose content is made of widgets built from its input. The content is
 * built again on each setInput, and not built while there is no input.
 */
public abstract class QMLHoverInformationControl extends AbstractInformationControl implements
		IInformationControlExtension2 {

	private Composite parentComposite;
	private Object input;

	public QMLHoverInformationControl(Shell parentShell, String statusFieldText) {
		super(parentShell, statusFieldText);
	}

	public QMLHoverInformationControl(Shell parentShell, ToolBarManager toolBarManager) {
		super(parentShell, toolBarManager);
	}

	/**
	 * Builds the widgets for the current input in {@link #getParentComposite()}, which has a
	 * one-column grid layout.
	 */
	protected abstract void createInformationContent();

	@Override
	protected void createContent(Composite parent) {
		parentComposite = new Composite(parent, SWT.NONE);
		parentComposite.setLayout(SWTUtil.createGridLayoutNoMargin(1, false));
		if (input != null) {
			buildContent();
		}
	}

	private void buildContent() {
		SWTUtil.disposeAllChildren(parentComposite);
		createInformationContent();
		Composite parent = parentComposite.getParent();
		setColorAndFont(parentComposite, parent.getForeground(), parent.getBackground(),
				JFaceResources.getDialogFont());
		parentComposite.layout(true, true);
	}

	public Composite getParentComposite() {
		return parentComposite;
	}

	@Override
	public void setInput(Object input) {
		this.input = input;
		if (parentComposite != null && !parentComposite.isDisposed()) {
			if (input != null) {
				buildContent();
			} else {
				SWTUtil.disposeAllChildren(parentComposite);
			}
		}
	}

	public Object getInput() {
		return input;
	}

	@Override
	public boolean hasContents() {
		return input != null;
	}

	/**
	 * Sets the colours and font on control and all controls below it.
	 */
	protected void setColorAndFont(Control control, Color foreground, Color background, Font font) {
		control.setForeground(foreground);
		control.setBackground(background);
		control.setFont(font);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				setColorAndFont(child, foreground, background, font);
			}
		}
	}
}
