/*
 * Shows the QML code templates in the platform's template page. The page is backed by the
 * plug-in's preference store and by the registry's template store and context types. The formatter
 * option is hidden, and the page's control gets the QML help context.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.codetemplates.QMLCodeTemplateRegistry;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreHelpContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

/**
 * Page listing the QML code templates, where the user adds, edits and removes templates.
 */
public class QMLCodeTemplatePreferencePage extends TemplatePreferencePage {

	public QMLCodeTemplatePreferencePage() {
		setPreferenceStore(QMLCorePlugin.getDefault().getPreferenceStore());
		setTemplateStore(QMLCodeTemplateRegistry.getTemplateStore());
		setContextTypeRegistry(QMLCodeTemplateRegistry.getContextTypeRegistry());
	}

	@Override
	protected boolean isShowFormatterSetting() {
		return false;
	}

	@Override
	public void createControl(Composite parent) {
		// The help context is set after super.createControl, because getControl only returns the
		// control once that call has made it.
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),
				QMLCoreHelpContext.ID_QML_CODE_TEMPLATE_PREFERENCE_PAGE);
	}
}
