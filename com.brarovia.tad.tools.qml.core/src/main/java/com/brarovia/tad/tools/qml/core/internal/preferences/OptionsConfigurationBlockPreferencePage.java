/*
 * Hosts one options configuration block on a workspace preference page. createContents asks the
 * subclass for the block and passes it the page's container, so the block's working copies are
 * stored when the dialog closes with OK. Defaults, OK, Apply and dispose are then handed on to the
 * block. The block exists only after createContents, so OK, Apply and dispose check it for null.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Workspace page that hosts one options configuration block.
 */
public abstract class OptionsConfigurationBlockPreferencePage extends PreferencePage implements IWorkbenchPreferencePage,
		IStatusChangeListener {

	private OptionsConfigurationBlock fConfigurationBlock;

	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		fConfigurationBlock = createConfigurationBlock((IWorkbenchPreferenceContainer) getContainer());
		Control control = fConfigurationBlock.createContents(parent);
		Dialog.applyDialogFont(control);
		return control;
	}

	/**
	 * Creates the block of the page.
	 */
	protected abstract OptionsConfigurationBlock createConfigurationBlock(IWorkbenchPreferenceContainer container);

	@Override
	protected void performDefaults() {
		// Relies on createContents having created the block.
		fConfigurationBlock.performDefaults();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		// Without a block there is nothing to store, so OK succeeds.
		return fConfigurationBlock == null || fConfigurationBlock.performOk();
	}

	@Override
	protected void performApply() {
		if (fConfigurationBlock != null) {
			fConfigurationBlock.performApply();
		}
	}

	@Override
	public void dispose() {
		if (fConfigurationBlock != null) {
			fConfigurationBlock.dispose();
		}
		super.dispose();
	}
}
