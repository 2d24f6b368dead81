package com.brarovia.tad.tools.qml.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.internal.model.DocumentInputFile;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;
import com.brarovia.tad.tools.qml.core.util.FileUtil;

public class QMLCoreAPITest {

	private IProject project;
	private IFile file;
	private IQMLModelContext context;

	@AfterEach
	public void tearDown() throws Exception {
		if (context != null) {
			QMLCoreAPI.getQMLDocumentProvider().disconnect(file);
		}
		TestProjects.delete(project);
	}

	/**
	 * Preprocessing a connected file for the preview drops imports other than bb.cascades 1.x,
	 * turns an unknown control into a Container holding the replacement text, keeps only its size
	 * bindings, drops bindings of unknown properties and makes Qt GUI typed properties variant.
	 */
	@Test
	public void preprocessRewritesTheConnectedFileForThePreview() throws Exception {
		project = TestProjects.createQMLProject("preprocess", "assets/main.qml");
		file = project.getFile("assets/main.qml");
		String text = "import bb.cascades 1.2\nimport QtQuick 1.0\nPage {\n    Container {\n        property font f\n"
				+ "        Foo {\n            preferredWidth: 10\n            bar: 1\n        }\n"
				+ "        Label {\n            text: \"x\"\n            colour: \"red\"\n        }\n    }\n}\n";
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		QMLCoreAPI.getQMLDocumentProvider().connect(file);
		context = QMLCoreAPI.getQMLDocumentProvider().getQMLModelContext(file);

		StringBuilder dump = new StringBuilder();
		String result = QMLCoreAPI.preprocess(context, dump, "Label { text: \"COMPONENT_NAME\" }", false);
		assertEquals("import bb.cascades 1.2\n\nPage {\n    Container {\n        property variant f\n"
				+ "        Container {Label { text: \"Foo\" }\n            preferredWidth: 10\n            \n        }\n"
				+ "        Label {\n            text: \"x\"\n            \n        }\n    }\n}\n", result);
		assertTrue(dump.toString().contains("File: assets/main.qml\n------------------------------------\n" + result),
				dump.toString());

		String hooked = QMLCoreAPI.preprocess(context, null, "", true);
		int label = text.indexOf("Label");
		assertTrue(hooked.contains("Label {property variant toolSupportQmlPreviewContext: {selection:{start:" + label
				+ ",end:" + (text.indexOf("}\n    }") + 1) + "}};"), hooked);
	}

	/**
	 * The input of an in-memory document is found again in a hash set after its text is edited.
	 */
	@Test
	public void aDocumentInputIsFoundInAHashSetAfterAnEdit() throws Exception {
		IDocument document = new Document("import bb.cascades 1.2\nPage {\n}\n");
		DocumentInputFile input = new DocumentInputFile(document);
		Set<Object> inputs = new HashSet<Object>();
		inputs.add(input);
		document.replace(document.getLength(), 0, "// end\n");
		assertTrue(inputs.contains(input));
	}

	/**
	 * An editor input on a store outside the local file system resolves to no file and no path.
	 */
	@Test
	public void inputOutsideTheLocalFileSystemResolvesToNoFile() throws Exception {
		FileStoreEditorInput input = new FileStoreEditorInput(EFS.getNullFileSystem().getStore(new Path("/main.qml")));
		assertNull(FileUtil.resolveFile(input));
		assertNull(FileUtil.resolvePath(input));
	}
}
