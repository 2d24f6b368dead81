/*
 * Gets the resolver from the project indexer's snapshot for a project with a default image, a
 * 720x720 variant of it and one file outside assets. It then checks mapping in both directions:
 * file to asset URI, URI to file under given selectors, and URIs written in main.qml to asset
 * URIs.
 */
package com.brarovia.tad.tools.qml.core.uia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.QMLAPI;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;

public class UIAResolverTest {

	private IProject project;

	@AfterEach
	public void tearDown() throws CoreException {
		TestProjects.delete(project);
	}

	/**
	 * The project's resolver maps a file, default or variant, to its asset URI, and the URI back to
	 * the variant the selectors choose; URIs written in a QML file resolve against its folder.
	 */
	@Test
	public void resolvesAssetURIToFileAndBack() throws Exception {
		project = TestProjects.createQMLProject("uiaResolver", "assets/main.qml", "assets/images/a.png",
				"assets/720x720/images/a.png", "src/b.png");
		UIAResolver resolver = QMLAPI.getFileIndexerManager().getProjectIndexer(project).getSnapshot().getUIAResolver();
		IFile main = project.getFile("assets/main.qml");
		IFile standard = project.getFile("assets/images/a.png");
		IFile variant = project.getFile("assets/720x720/images/a.png");

		URI uri = resolver.getURIfromFile(variant);
		assertEquals("asset:///images/a.png", uri.toString());
		IAsset asset = resolver.getAsset(uri, new Selector[] { Selector.ANY_STATIC });
		assertEquals(standard.getFullPath(), asset.getFullPath());
		assertEquals(uri, resolver.getURIfromAsset(asset));
		// Selectors found from the variant's own location pick the variant instead of the default
		// that ANY_STATIC chose.
		Selector[] selectors = resolver.findSelectors(variant.getLocation()).toArray(new Selector[0]);
		assertEquals(variant.getFullPath(), resolver.getAsset(uri, selectors).getFullPath());

		// A relative URI resolves against the folder of main.qml, which is the assets root; an
		// asset URI stays as it is, and another scheme gives null.
		assertEquals(uri, resolver.resolveURI(main, new URI("images/a.png")));
		assertEquals(uri, resolver.resolveURI(main, new URI("asset:///images/a.png")));
		assertNull(resolver.resolveURI(main, new URI("http://host/images/a.png")));
		assertNull(resolver.getURIfromFile(project.getFile("src/b.png")));
		assertNull(resolver.getAsset(new URI("asset:///images/none.png"), selectors));
	}
}
