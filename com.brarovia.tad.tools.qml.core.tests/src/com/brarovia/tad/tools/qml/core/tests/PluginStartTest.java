/*
 * Starts the bundle registered under the core plug-in's id and checks three things: that it
 * becomes active, that the plug-in singleton reports that same bundle object, and that images are
 * found for the IMAGE_QML_FILE and IMAGE_SWAP_NO keys.
 */
package com.brarovia.tad.tools.qml.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

public class PluginStartTest {

	@Test
	public void pluginStartsAndServesItsIcons() throws Exception {
		Bundle bundle = Platform.getBundle(QMLCorePlugin.ID_PLUGIN);
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, QMLCorePlugin.getDefault().getBundle());
		assertNotNull(QMLCorePlugin.getImage(QMLCorePlugin.IMAGE_QML_FILE));
		assertNotNull(QMLCorePlugin.getImage(QMLCorePlugin.IMAGE_SWAP_NO));
	}
}
