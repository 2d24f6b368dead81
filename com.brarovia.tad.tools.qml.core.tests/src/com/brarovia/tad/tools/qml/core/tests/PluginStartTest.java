package com.brarovia.tad.tools.qml.core.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class PluginStartTest {

	@Test
	public void bundleResolvesAndShipsItsIcons() throws Exception {
		Bundle bundle = Platform.getBundle("com.brarovia.tad.tools.qml.core");
		assertNotNull(bundle);
		for (String path : new String[] { "icons/qml-file.png", "icons/swap-no.gif" }) {
			Image image = ImageDescriptor.createFromURL(bundle.getEntry(path)).createImage(false);
			assertNotNull(image, path);
			image.dispose();
		}
	}
}
