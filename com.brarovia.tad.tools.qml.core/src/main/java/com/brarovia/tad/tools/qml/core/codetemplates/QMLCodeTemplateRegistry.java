package com.brarovia.tad.tools.qml.core.codetemplates;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.io.IOException;

import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;

/**
 * The QML code templates: the context type contributed to org.eclipse.ui.editors.templates, and
 * the contributed templates together with the user's own, which are kept in the plug-in
 * preferences.
 */
public final class QMLCodeTemplateRegistry {

	private static ContributionContextTypeRegistry contextTypeRegistry;

	private static TemplateStore templateStore;

	private QMLCodeTemplateRegistry() {
	}

	public static synchronized ContextTypeRegistry getContextTypeRegistry() {
		if (contextTypeRegistry == null) {
			contextTypeRegistry = new ContributionContextTypeRegistry();
			contextTypeRegistry.addContextType(QMLCorePlugin.ID_CODE_TEMPLATE_CONTEXT_TYPE);
		}
		return contextTypeRegistry;
	}

	/**
	 * Loaded on first use; a store that fails to load is returned empty.
	 */
	public static synchronized TemplateStore getTemplateStore() {
		if (templateStore == null) {
			templateStore = new ContributionTemplateStore(getContextTypeRegistry(),
					QMLCorePlugin.getDefault().getPreferenceStore(), QMLCorePlugin.KEY_CUSTOM_CODE_TEMPLATES);
			try {
				templateStore.load();
			} catch (IOException e) {
				QMLCorePlugin.error(e);
			}
		}
		return templateStore;
	}
}
