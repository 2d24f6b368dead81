/*
 * Connects a QML file in a throwaway project to the shared document provider, then checks the
 * semantic annotations and name resolutions that the model context reports for it. connect builds
 * the project with main.qml plus any extra asset paths, writes the text and connects the file.
 * problems formats every annotation as one string. resolved walks the compilation unit for the
 * name part starting at an offset. project, file and context are set by connect and released in
 * tearDown; the severity preference lives in the plugin store and outlasts a single test.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes.IElementSemantics;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.QMLPreferenceManager;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

public class SemanticAnalyzerTest {

	/**
	 * Severity key of one problem kind; the expected lists show ids 1 and 3 following it.
	 */
	private static final String KEY = "com.brarovia.tad.tools.qml.core.semantic.problem.qmlobject.unkonw.component.type";

	private final IQMLDocumentProvider provider = QMLCoreAPI.getQMLDocumentProvider();
	private final IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
	private IProject project;
	private IFile file;
	private IQMLModelContext context;

	@AfterEach
	public void tearDown() throws Exception {
		// Reset first, so a severity change made by a failing test does not reach the next test.
		store.setToDefault(KEY);
		// context is set only as connect's last step, so a test that fails earlier skips the
		// disconnect.
		if (context != null) {
			provider.disconnect(file);
		}
		TestProjects.delete(project);
	}

	private void connect(String text, String... assets) throws Exception {
		// List.of gives an immutable list, so it is copied before main.qml is appended; with no
		// assets only main.qml is created, and connect(text, "assets/images/a.png",
		// "assets/Other.qml") creates three files.
		List<String> files = new ArrayList<String>(List.of(assets));
		files.add("assets/main.qml");
		project = TestProjects.createQMLProject("analyzer", files.toArray(new String[0]));
		file = project.getFile("assets/main.qml");
		// Replaces whatever content the project helper gave main.qml (force true, no local
		// history, no monitor).
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// The file must be connected before the provider can hand out its model context.
		provider.connect(file);
		context = provider.getQMLModelContext(file);
	}

	/**
	 * Each annotation as "id kind source line:column", analysed again from the indexer's snapshot.
	 */
	private List<String> problems() {
		context.updateFromIndexer();
		return context.readInSyncAccess(() -> {
			List<String> list = new ArrayList<String>();
			for (ISemanticAnnotation annotation : context.getSemanticAnnotationList()) {
				list.add(annotation.getProblemId() + " " + annotation.getKind() + " " + annotation.getSource() + " "
						+ annotation.getLine() + ":" + annotation.getColumn());
			}
			return list;
		});
	}

	/**
	 * What each name part at the offset resolved to.
	 */
	private IAtomInfo resolved(int offset) {
		return context.readInSyncAccess(() -> {
			// A one-slot array, because the anonymous visitor can only capture effectively final
			// locals; a later match overwrites an earlier one.
			IElementSemantics[] found = new IElementSemantics[1];
			context.getCompilationUnit().accept(new ASTVisitor.Adapter() {
				@Override
				public State visit(ASTSimpleName element) {
					// Matches on the exact start offset. For "box.objectName" the parts start at
					// use and use + 4.
					if (element.getStartCharIndex() == offset) {
						found[0] = context.getSemanticAnalyzes().getElementSemantics(element);
					}
					return State.CONTINUE;
				}

				@Override
				public State visit(ASTQualifiedName element) {
					// Each part of a qualified name is checked through the simple-name visit
					// above; SKIP is then returned for the qualified node itself.
					for (ASTSimpleName part : element.getParts()) {
						visit(part);
					}
					return State.SKIP;
				}
			});
			// Null when no name starts at the offset or no semantics were recorded for it; the
			// model info itself can be null, as for colour.
			return found[0] != null ? found[0].getModelElementInfo() : null;
		});
	}

	/**
	 * A connected file is analysed against the bundled framework model: an unknown component, an
	 * unknown property and an object without its accessibility property are reported with their
	 * ids, default severities and positions, while ids, properties and members resolve.
	 */
	@Test
	public void connectedFileReportsProblemsAndResolvesNames() throws Exception {
		// Foo is an unknown component, colour is an unknown Label property, and only the first
		// ImageView lacks accessibility.name. The expected positions count lines of this text from
		// 1.
		String text = "import bb.cascades 1.2\nPage {\n    Container {\n        id: box\n        Foo {\n        }\n"
				+ "        Label {\n            text: box.objectName\n            colour: \"red\"\n        }\n"
				+ "        ImageView {\n        }\n        ImageView {\n            accessibility.name: \"logo\"\n"
				+ "        }\n    }\n}\n";
		connect(text);
		// Annotations come in source order.
		assertEquals(List.of("1 ERROR Foo 5:9", "6 ERROR colour 9:13", "11 WARNING ImageView 11:9"), problems());

		IModelInfo modelInfo = context.readInSyncAccess(() -> context.getModelInfo());
		int use = text.indexOf("box.objectName");
		// box is the Container's id, so the first part of box.objectName resolves to the Container
		// component.
		assertSame(modelInfo.getComponentInfoForComponentID("bb::cascades::Container"), resolved(use));
		// use + 4 skips "box." and lands on objectName, which resolves to the property declared on
		// QObject.
		assertSame(modelInfo.getComponentInfoForComponentID("QObject").getPropertyInfoOrNullFor("objectName"),
				resolved(use + 4));
		assertSame(modelInfo.getComponentInfoForComponentID("bb::cascades::Label").getPropertyInfoOrNullFor("text"),
				resolved(text.indexOf("text:")));
		assertSame(modelInfo.getComponentInfoForComponentID("bb::cascades::Label"), resolved(text.indexOf("Label")));
		assertNull(resolved(text.indexOf("colour")));
	}

	/**
	 * The severity preference of a problem kind sets its annotation kind or drops it; names on the
	 * project's white-list are not reported as unknown (ids 1, 2, 3, 6, 9), other problems stay.
	 */
	@Test
	public void severityPreferenceAndWhiteListApply() throws Exception {
		connect("import bb.cascades 1.2\nContainer {\n    property Foo p\n    Foo {\n    }\n    Label {\n"
				+ "        id: Bad\n        text: nothing\n        colour: 1\n    }\n    TextField {\n    }\n}\n");
		// Foo in "    property Foo p" starts at column 14 (4 spaces plus "property " is 13
		// characters), which is why id 3 comes first.
		List<String> all = List.of("3 ERROR Foo 3:14", "1 ERROR Foo 4:5", "9 ERROR Bad 7:13", "2 ERROR nothing 8:15",
				"6 ERROR colour 9:9", "11 WARNING TextField 11:5");
		assertEquals(all, problems());

		// Only ids 3 and 1 follow this key; the other four keep their kinds.
		store.setValue(KEY, "warning");
		assertEquals(List.of("3 WARNING Foo 3:14", "1 WARNING Foo 4:5", "9 ERROR Bad 7:13", "2 ERROR nothing 8:15",
				"6 ERROR colour 9:9", "11 WARNING TextField 11:5"), problems());
		store.setValue(KEY, "ignore");
		// With "ignore" the first two entries vanish, leaving entries 2 to 5 of the full list.
		assertEquals(all.subList(2, 6), problems());
		// Restored before the white-list check, so the remaining warning is not due to the
		// severity change.
		store.setToDefault(KEY);

		// TextField is listed too, yet its id 11 warning remains.
		QMLPreferenceManager.getInstance().getPreferences(project).setMarkerForNames("white-list",
				Set.of("Foo", "Bad", "nothing", "colour", "TextField"));
		assertEquals(List.of("11 WARNING TextField 11:5"), problems());
	}

	/**
	 * The values of url properties name assets: a missing asset, an unknown scheme, an expression
	 * that cannot be resolved and a file of a type the property cannot take are reported (ids 12,
	 * 13, 16, 17), an image given to an image property and a QML file given to a QML source are
	 * not.
	 */
	@Test
	public void assetValuesAreChecked() throws Exception {
		// Every ImageView carries accessibility.name, so no id 11 warnings mix in. Only
		// images/a.png and Other.qml exist under assets.
		connect("import bb.cascades 1.2\nContainer {\n    property string name\n"
				+ "    ImageView { accessibility.name: \"a\"; imageSource: \"images/a.png\" }\n"
				+ "    ImageView { accessibility.name: \"b\"; imageSource: \"images/none.png\" }\n"
				+ "    ImageView { accessibility.name: \"c\"; imageSource: \"foo:a.png\" }\n"
				+ "    ImageView { accessibility.name: \"d\"; imageSource: \"images/\" + name }\n"
				+ "    ImageView { accessibility.name: \"e\"; imageSource: \"Other.qml\" }\n"
				+ "    ComponentDefinition { source: \"Other.qml\" }\n"
				+ "    ComponentDefinition { source: \"images/a.png\" }\n}\n", "assets/images/a.png", "assets/Other.qml");
		// Column 55 is the opening quote of the imageSource value, after the 54 characters "
		// ImageView { accessibility.name: \"x\"; imageSource: ". Column 35 follows "
		// ComponentDefinition { source: ". For id 13 the source is only the scheme, foo.
		assertEquals(List.of("12 WARNING images/none.png 5:55", "13 WARNING foo 6:55", "16 WARNING \"images/\" + name 7:55",
				"17 WARNING Other.qml 8:55", "17 WARNING images/a.png 10:35"), problems());
	}
}
