/*
 * Drives a real QMLEditor in the running workbench. open writes text into assets/main.qml of a
 * fresh project, opens it through IDE.openEditor and waits for semantic analysis; after that, each
 * test exercises one editor feature, such as styling, folding, auto-closing, content assist,
 * hovers, hyperlinks, quick fixes, actions, the split view, the breadcrumb, view parts or file
 * drops. Input is simulated by sending SWT events straight to the text widget and then draining
 * the display queue with spin, and protected or private members are reached by reflection.
 * Asynchronous results are awaited with waitFor, which fails after ten seconds.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.TextInvocationContext;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.QMLAbstractViewPart;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocBrowserInformationControlInput;
import com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.internal.tmz.ImporterDialog;
import com.brarovia.tad.tools.qml.core.internal.ui.paint.Paint;
import com.brarovia.tad.tools.qml.core.model.ColorHolder;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

public class QMLEditorTest {

	/**
	 * Shared sample whose offsets the tests compute with indexOf; the first "box" is the value of
	 * the current property, "box.visible" sits in a JavaScript block, and Timer is reported as
	 * unknown while only bb.cascades is imported.
	 */
	private static final String TEXT = "import bb.cascades 1.2\n" //
			+ "Page {\n" //
			+ "    property variant current: box\n" //
			+ "    onCreationCompleted: { box.visible = true }\n" //
			+ "    Container {\n" //
			+ "        id: box\n" //
			+ "        background: \"#ff0000\"\n" //
			+ "        Label { text: \"x\" }\n" //
			+ "        Timer {}\n" //
			+ "    }\n" //
			+ "}\n";

	/**
	 * Preference keys that tests change; cleanUp puts each one back to its default.
	 */
	private static final String CLOSE_STRINGS = "editor.typing.close.strings";
	private static final String TEMPORARY_PROBLEMS = "handleTemporaryProblems";
	private static final String NO_ACCESSIBILITY = "com.brarovia.tad.tools.qml.core.semantic.problem.no.accessibility";

	private IProject project;
	private IFile file;
	private QMLEditor editor;

	@AfterEach
	public void cleanUp() throws Exception {
		QMLCorePlugin.getDefault().getPreferenceStore().setToDefault(CLOSE_STRINGS);
		QMLCorePlugin.getDefault().getPreferenceStore().setToDefault(TEMPORARY_PROBLEMS);
		// Editors are closed without saving before the project is deleted, and spin lets the
		// resulting disposal finish first.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		QMLCorePlugin.getDefault().getPreferenceStore().setToDefault(NO_ACCESSIBILITY);
		QMLCorePlugin.getDefault().getPreferenceStore().setToDefault(QMLCorePlugin.PREF_HIDE_PREVIEW);
		spin();
		TestProjects.delete(project);
	}

	@Test
	public void openingQmlFileGivesEditorWithItsContext() throws Exception {
		open(TEXT);
		IQMLModelContext context = editor.getContext();
		assertNotNull(context);
		// The context's input maps back to the workspace file that was opened.
		assertEquals(file, context.getInputFile().getWorkspaceFile());
		assertSame(context, editor.getAdapter(IQMLModelContext.class));
		assertSame(context, QMLEditor.getContextFor(editor.getTextViewer()));
		assertSame(editor, QMLEditor.getEditorFor(context));
		assertEquals(TEXT, context.getText());
		assertNotNull(context.getModelInfo());
		editor.getSite().getPage().closeEditor(editor, false);
		editor = null;
		// Once the editor is closed, the static lookup from context to editor no longer finds it.
		assertNull(QMLEditor.getEditorFor(context));
	}

	@Test
	public void componentPropertyAndStringGetTheirStyles() throws Exception {
		open(TEXT);
		String object = QMLStyle.OBJECT.getRGB() + " " + QMLStyle.OBJECT.getFont();
		// Highlighting arrives asynchronously, so the code waits for the first style; the later
		// checks rely on the same styling pass having run.
		waitFor(() -> object.equals(styleAt("Container")));
		assertEquals(QMLStyle.MEMBER.getRGB() + " " + QMLStyle.MEMBER.getFont(), styleAt("current"));
		assertEquals(QMLStyle.STRING.getRGB() + " " + QMLStyle.STRING.getFont(), styleAt("\"x\""));
	}

	@Test
	public void objectBlocksFoldAndACollapsedBlockHidesItsLines() throws Exception {
		open(TEXT);
		ProjectionAnnotationModel model = ((ProjectionViewer) editor.getTextViewer()).getProjectionAnnotationModel();
		Map<Position, Annotation> folds = new HashMap<Position, Annotation>();
		// Folds are collected on each poll until the projection model holds any, since folding is
		// computed after the editor opens.
		waitFor(() -> {
			model.getAnnotationIterator().forEachRemaining(fold -> folds.put(model.getPosition(fold), fold));
			return !folds.isEmpty();
		});
		int page = TEXT.indexOf("Page");
		int container = TEXT.indexOf("    Container");
		// The first "    }\n" in TEXT closes the Container, so adding 6 extends the fold from the
		// start of the Container line to just past that closing line.
		Position inner = new Position(container, TEXT.indexOf("    }\n") + 6 - container);
		assertEquals(Set.of(new Position(page, TEXT.length() - page), inner), folds.keySet());
		model.collapse(folds.get(inner));
		StyledText widget = editor.getTextViewer().getTextWidget();
		// TEXT has 11 newline-ended lines, which StyledText shows as 12 lines; collapsing the
		// Container fold hides its 5 lines after the first (id, background, Label, Timer and the
		// closing brace), leaving 7.
		assertEquals(7, widget.getLineCount());
		assertFalse(widget.getText().contains("Label"), widget.getText());
	}

	@Test
	public void typingBraceAndEnterClosesTheBraceAndIndents() throws Exception {
		String header = "import bb.cascades 1.2\nPage {";
		open(header + "\n    Container \n}\n");
		StyledText widget = editor.getTextViewer().getTextWidget();
		// 15 is the length of "\n    Container ", so the caret sits right after the space that
		// follows Container.
		widget.setCaretOffset(header.length() + 15);
		type('{', '{');
		type('\r', SWT.CR);
		String indent = QMLFormatterPreferences.getIndentString();
		// Enter after the typed brace breaks the line, indents the caret one level deeper and adds
		// a matching closing brace at the Container's indent.
		String container = "\n    Container {\n    " + indent + "\n    }\n}\n";
		assertEquals(header + container, document().get());
		// 21 is the length of "\n    Container {\n    ", so the caret ends on the new inner line,
		// after the outer indent and one more indent.
		assertEquals(header.length() + 21 + indent.length(), widget.getCaretOffset());
		assertEquals(SWT.CR, editor.getLastKeyCode());
		// a brace closed already gets no second closing brace
		widget.setCaretOffset(header.length());
		type('\r', SWT.CR);
		assertEquals(header + "\n" + indent + container, document().get());
	}

	@Test
	public void typingQuoteClosesTheStringUnlessTurnedOff() throws Exception {
		String header = "import bb.cascades 1.2\nPage {\n    objectName: ";
		open(header + "\n}\n");
		StyledText widget = editor.getTextViewer().getTextWidget();
		widget.setCaretOffset(header.length());
		type('"', '"');
		type('a', 'a');
		assertEquals(header + "\"a\"\n}\n", document().get());
		// the closing quote typed steps over the inserted one
		type('"', '"');
		assertEquals(header + "\"a\"\n}\n", document().get());
		// The caret lands after the three characters "\"a\"", past the quote that was stepped
		// over.
		assertEquals(header.length() + 3, widget.getCaretOffset());
		QMLCorePlugin.getDefault().getPreferenceStore().setValue(CLOSE_STRINGS, false);
		type('"', '"');
		// With auto-closing turned off, the quote typed after the string is inserted as a single
		// character.
		assertEquals(header + "\"a\"\"\n}\n", document().get());
	}

	@Test
	public void contentAssistInsideAnObjectProposesItsProperties() throws Exception {
		open(TEXT);
		// The start of the id line, inside the Container's body.
		int offset = TEXT.indexOf("        id: box");
		ICompletionProposal[] proposals = configuration().getContentAssistant(editor.getTextViewer())
				.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE)
				.computeCompletionProposals(editor.getTextViewer(), offset);
		List<String> names = new ArrayList<String>();
		for (ICompletionProposal proposal : proposals) {
			names.add(proposal.getDisplayString());
		}
		assertTrue(names.contains("layout:"), names.toString());
		assertTrue(names.contains("preferredWidth:"), names.toString());
		// background, which this Container already sets, is not proposed, and text, a Label
		// property, is not proposed either.
		assertFalse(names.contains("background:"), names.toString());
		assertFalse(names.contains("text:"), names.toString());
	}

	@Test
	public void colourStringGetsTheColourHover() throws Exception {
		open(TEXT);
		ISourceViewer viewer = editor.getTextViewer();
		ITextHover hover = configuration().getTextHover(viewer, IDocument.DEFAULT_CONTENT_TYPE);
		int offset = TEXT.indexOf("ff0000");
		Object info = ((ITextHoverExtension2) hover).getHoverInfo2(viewer, hover.getHoverRegion(viewer, offset));
		// The hover over a colour string yields a Paint equal to one built from the same colour
		// text.
		assertEquals(new Paint(new ColorHolder("#ff0000")), info);
		offset = TEXT.indexOf("Container");
		info = ((ITextHoverExtension2) hover).getHoverInfo2(viewer, hover.getHoverRegion(viewer, offset));
		// Over a component name the hover yields other information, not a Paint.
		assertFalse(info instanceof Paint);
	}

	@Test
	public void hyperlinkOnAnIdJumpsToItsDeclaration() throws Exception {
		open(TEXT);
		ISourceViewer viewer = editor.getTextViewer();
		// a bare id value, then the id part of "box.visible" in a JavaScript block
		for (int use : new int[] { TEXT.indexOf("box"), TEXT.indexOf("box.visible") }) {
			// Resets the selection so that the jump made by each link shows up on its own.
			editor.selectAndReveal(0, 0);
			List<IHyperlink> links = new ArrayList<IHyperlink>();
			for (IHyperlinkDetector detector : configuration().getHyperlinkDetectors(viewer)) {
				// use + 1 places the probe inside the three-letter id rather than at its first
				// character.
				IHyperlink[] found = detector.detectHyperlinks(viewer, new Region(use + 1, 0), false);
				if (found != null) {
					for (IHyperlink link : found) {
						links.add(link);
					}
				}
			}
			assertEquals(1, links.size());
			// The link covers exactly the three characters of "box" at the use.
			assertEquals(new Region(use, 3), links.get(0).getHyperlinkRegion());
			links.get(0).open();
			spin();
			ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
			// The selection lands on the word after "id: ", four characters into the declaration.
			assertEquals(TEXT.indexOf("id: box") + 4, selection.getOffset());
			assertEquals("box", selection.getText());
		}
		// the hover over that id describes the id, as over the bare id, not the member after it
		ITextHover hover = configuration().getTextHover(viewer, IDocument.DEFAULT_CONTENT_TYPE);
		List<String> infos = new ArrayList<String>();
		for (int use : new int[] { TEXT.indexOf("box"), TEXT.indexOf("box.visible") }) {
			infos.add(((QMLDocBrowserInformationControlInput) ((ITextHoverExtension2) hover).getHoverInfo2(viewer,
					hover.getHoverRegion(viewer, use + 1))).getHtml());
		}
		// Equal HTML shows that the id inside "box.visible" gets the id's description, not that of
		// the member after it.
		assertEquals(infos.get(0), infos.get(1));
	}

	@Test
	public void unknownComponentGetsAnAnnotationAndTheImportQuickFix() throws Exception {
		open(TEXT);
		ISourceViewer viewer = editor.getTextViewer();
		int timer = TEXT.indexOf("Timer");
		QMLDocumentProvider.ProblemAnnotation[] problem = new QMLDocumentProvider.ProblemAnnotation[1];
		// A one-element array lets the polling lambda hand the found annotation back to the test.
		waitFor(() -> (problem[0] = problemAt(viewer.getAnnotationModel(), timer)) != null);
		assertEquals(1, problem[0].getProblemId());
		assertEquals("Timer", problem[0].getSource());
		// the marker of the saved file adds no second message to the hover
		waitFor(() -> markers().length > 0);
		ITextHover hover = configuration().getTextHover(viewer, IDocument.DEFAULT_CONTENT_TYPE);
		// A single message, although the problem is reported both as an annotation and as a
		// marker.
		assertEquals("Unknown component type: Timer", ((ITextHoverExtension2) hover).getHoverInfo2(viewer, hover
				.getHoverRegion(viewer, timer + 2)));
		assertTrue(configuration().getQuickAssistAssistant(viewer).canFix(problem[0]));
		applyFix(timer, "Import \"QtQuick 1.0\"");
		assertTrue(document().get().startsWith("import bb.cascades 1.2\nimport QtQuick 1.0\n"), document().get());
		// The import shifts the text, so the Timer offset is looked up again in the current
		// document.
		waitFor(() -> problemAt(viewer.getAnnotationModel(), document().get().indexOf("Timer")) == null);
	}

	@Test
	public void withoutProblemsAsYouTypeOnlyTheMarkersShow() throws Exception {
		// Set before open, so the editor is created with problems-as-you-type turned off.
		QMLCorePlugin.getDefault().getPreferenceStore().setValue(TEMPORARY_PROBLEMS, false);
		open(TEXT);
		IAnnotationModel model = editor.getTextViewer().getAnnotationModel();
		waitFor(() -> markers().length > 0);
		waitFor(() -> annotationTypes(model).contains(MarkerAnnotation.class));
		document().replace(TEXT.indexOf("Timer"), 0, "Foo {}\n");
		// The semantic list is read inside readInSyncAccess, so the analysis of the edit is seen
		// as a whole.
		waitFor(() -> editor.getContext().readInSyncAccess((Callable<Boolean>) () -> editor.getContext()
				.getSemanticAnnotationList().stream().anyMatch(problem -> "Foo".equals(problem.getSource()))));
		spin();
		// Even once the analysis has reported Foo, no temporary ProblemAnnotation is shown, only
		// annotations from markers.
		assertFalse(annotationTypes(model).contains(QMLDocumentProvider.ProblemAnnotation.class));
	}

	@Test
	public void accessibilityAndWhitelistQuickFixesRemoveTheAnnotation() throws Exception {
		open("import bb.cascades 1.2\nContainer {\n    ImageView {}\n    ImageView {}\n    Timer {}\n}\n");
		// Each applyFix waits for the annotation at its offset to disappear, and each offset is
		// taken from the current text because earlier fixes move the following lines.
		applyFix(document().get().indexOf("ImageView"), "Add property 'accessibility.name'");
		assertTrue(document().get().contains("accessibility.name: \"TODO: Add property content\""), document().get());
		// lastIndexOf picks the second ImageView, which still lacks accessibility properties.
		applyFix(document().get().lastIndexOf("ImageView"), "Disable accessibility check");
		applyFix(document().get().indexOf("Timer"), "Add to whitelist");
	}

	@Test
	public void formatAndStructureSelectionActOnTheText() throws Exception {
		open("import bb.cascades 1.2\nPage {\nContainer {\nid: box\n}\n}\n");
		editor.getAction(IQMLEditorActionConstants.FORMAT_ACTION_ID).run();
		String indent = QMLFormatterPreferences.getIndentString();
		String formatted = "import bb.cascades 1.2\nPage {\n" + indent + "Container {\n" + indent + indent
				+ "id: box\n" + indent + "}\n}\n";
		assertEquals(formatted, document().get());

		int box = formatted.indexOf("box");
		editor.selectAndReveal(box + 1, 0);
		// Starting from a caret inside "box", the first expansion must at least cover the whole
		// word.
		editor.getAction(IQMLEditorActionConstants.SELECT_ENCLOSING_ACTION_ID).run();
		ITextSelection first = selection();
		assertTrue(first.getOffset() <= box && first.getOffset() + first.getLength() >= box + 3, first.getText());
		editor.getAction(IQMLEditorActionConstants.SELECT_ENCLOSING_ACTION_ID).run();
		ITextSelection second = selection();
		// The second expansion starts no later and is strictly longer than the first.
		assertTrue(second.getOffset() <= first.getOffset() && second.getLength() > first.getLength(),
				second.getText());
		editor.getAction(IQMLEditorActionConstants.SELECT_HISTORY_ACTION_ID).run();
		// The history action goes back to the exact previous selection.
		assertEquals(first.getOffset(), selection().getOffset());
		assertEquals(first.getLength(), selection().getLength());
	}

	@Test
	public void removeBlockCommentDropsTheDelimitersAtTheCaret() throws Exception {
		String header = "import bb.cascades 1.2\nPage {\n    ";
		open(header + "/* note */\n}\n");
		editor.selectAndReveal(header.length() + 4, 0);
		editor.getAction(IQMLEditorActionConstants.REMOVE_BLOCK_COMMENT_ACTION_ID).run();
		// Only the delimiters go; the spaces that stood inside them remain around "note".
		assertEquals(header + " note \n}\n", document().get());
	}

	@Test
	public void splitViewShowsTheContributedDisplay() throws Exception {
		open(TEXT);
		editor.getAction(IQMLEditorActionConstants.VERTICAL_SPLIT_VIEW_ACTION_ID).run();
		spin();
		assertTrue(editor.getSplitView().isVisualEditorVisible());
		List<Text> texts = new ArrayList<Text>();
		collect(editor.getSplitView().getEditorParent(), Text.class, texts);
		assertEquals(1, texts.size());
		assertTrue(texts.get(0).isVisible());
		assertTrue((texts.get(0).getStyle() & SWT.READ_ONLY) != 0);
		// The only Text in the visual half is read-only and shows the preprocessed source with
		// "Container {}" as the text for unknown controls.
		assertEquals(QMLCoreAPI.preprocess(editor.getContext(), null, "Container {}", false), texts.get(0).getText());
		assertTrue(texts.get(0).getText().contains("Label"), texts.get(0).getText());
		editor.getAction(IQMLEditorActionConstants.SOURCE_VIEW_ACTION_ID).run();
		assertFalse(editor.getSplitView().isVisualEditorVisible());
	}

	@Test
	public void hiddenPreviewIsReportedAsUnsupported() throws Exception {
		open(TEXT);
		// visualEditor is private to SplitViewComposite, so it is read by reflection.
		Field field = SplitViewComposite.class.getDeclaredField("visualEditor");
		field.setAccessible(true);
		VisualEditor visualEditor = (VisualEditor) field.get(editor.getSplitView());
		assertTrue(visualEditor.isDisplayModeSupported(VisualEditor.DisplayMode.PREVIEW));
		QMLCorePlugin.getDefault().getPreferenceStore().setValue(QMLCorePlugin.PREF_HIDE_PREVIEW, true);
		// Hiding the preview through the preference takes the display away asynchronously, after
		// which the preview mode counts as unsupported.
		waitFor(() -> visualEditor.getDisplay() == null);
		assertFalse(visualEditor.isDisplayModeSupported(VisualEditor.DisplayMode.PREVIEW));
	}

	@Test
	public void breadcrumbShowsTheObjectsEnclosingTheCaret() throws Exception {
		open(TEXT);
		editor.selectAndReveal(TEXT.indexOf("text:"), 0);
		// At the Label's text property, the breadcrumb names Page, then the Container by its id
		// "box", then Label.
		waitFor(() -> "[Page, box, Label]".equals(breadcrumb()));
		editor.selectAndReveal(TEXT.indexOf("current"), 0);
		// A property of Page directly gives only Page.
		waitFor(() -> "[Page]".equals(breadcrumb()));
	}

	@Test
	public void viewPartFollowsTheActiveQMLEditor() throws Exception {
		open(TEXT);
		IFile other = project.getFile("assets/other.qml");
		TestProjects.createFile(other);
		IWorkbenchPage page = editor.getSite().getPage();
		ContextView view = (ContextView) page.showView(ContextView.class.getName());
		// Showing the view while this editor is active hands it this editor's context.
		assertSame(editor.getContext(), view.notified);
		IEditorPart second = IDE.openEditor(page, other);
		// Opening a second QML editor switches the view to that editor's context, and reactivating
		// the first switches it back.
		assertSame(second.getAdapter(IQMLModelContext.class), view.notified);
		page.activate(editor);
		assertSame(editor.getContext(), view.notified);
		page.hideView(view);
	}

	/**
	 * A view following the active QML editor, registered in fragment.xml.
	 */
	public static class ContextView extends QMLAbstractViewPart {

		/**
		 * Context last handed over through notifyContextChanged.
		 */
		IQMLModelContext notified;

		/**
		 * The workbench creates views registered in fragment.xml through a public no-argument
		 * constructor; this one listens to neither the model nor property changes.
		 */
		public ContextView() {
			this(false, false);
		}

		/**
		 * The two flags are passed through to QMLAbstractViewPart and select whether it listens to
		 * model changes and to property changes.
		 */
		ContextView(boolean enableNotifyModelChanged, boolean enablePropertyChangeListener) {
			super(enableNotifyModelChanged, enablePropertyChangeListener);
		}

		@Override
		protected void notifyContextChanged() {
			notified = getContext();
		}

		@Override
		protected void beforeCreatePartControl(Composite parent) {
		}

		@Override
		protected void loadStateBeforePartControlCreation(IMemento memento) {
		}

		@Override
		protected void loadStateAfterPartControlCreation(IMemento memento) {
		}

		@Override
		public void modelChanged(IModelChangeEvent event) {
		}

		@Override
		public void setFocus() {
		}
	}

	/**
	 * A closed view that listened to the model and the properties of the active QML editor is
	 * called by neither any more.
	 */
	@Test
	public void closedViewPartLeavesTheEditorAndItsModel() throws Exception {
		open(TEXT);
		IWorkbenchPage page = editor.getSite().getPage();
		ListeningView view = (ListeningView) page.showView(ListeningView.class.getName());
		page.activate(editor);
		page.hideView(view);
		// Counting starts only after the view is hidden, so calls made while it was being shown
		// are ignored.
		view.calls = 0;
		document().replace(0, 0, " ");
		spin();
		// An edit after hiding must reach the view neither as a model change nor as a property
		// change.
		assertEquals(0, view.calls);
		// The context's private listeners map is read by reflection to confirm the view was
		// unregistered, not just left idle.
		Field listeners = editor.getContext().getClass().getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(((Map<?, ?>) listeners.get(editor.getContext())).containsKey(view));
	}

	/**
	 * A view listening to the model and to the properties of the active QML editor, registered in
	 * fragment.xml; it counts the property changes it is told of.
	 */
	public static class ListeningView extends ContextView {

		/**
		 * Number of property changes received.
		 */
		int calls;

		public ListeningView() {
			// Turns on both listeners that ContextView leaves off.
			super(true, true);
		}

		@Override
		public void propertyChanged(Object source, int propId) {
			// Counted before the base class handles the change.
			calls++;
			super.propertyChanged(source, propId);
		}
	}

	@Test
	public void droppingATmzFileOnTheTextImportsItsImagesAndInsertsTheSnippet() throws Exception {
		open(TEXT);
		File tmz = File.createTempFile("theme", ".tmz");
		tmz.deleteOnExit();
		// A small theme archive: theme.xml plus two images, each entry holding only its own name
		// as content.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmz))) {
			for (String name : new String[] { "theme.xml", "images/bg.png", "images/fg.png" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		// the drop target's event, as SWT makes it for a file dropped from a file manager
		Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		Field dataType = event.getClass().getField("dataType");
		dataType.setAccessible(true);
		dataType.set(event, FileTransfer.getInstance().getSupportedTypes()[0]);
		event.detail = DND.DROP_COPY;
		event.data = new String[] { tmz.getPath() };
		Display display = Display.getCurrent();
		// The drop opens a modal importer dialog, and notifyListeners does not return until the
		// dialog closes, so this timer looks every 100 ms for the dialog's shell and presses its
		// default button.
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof ImporterDialog) {
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answer);
		StyledText widget = editor.getTextViewer().getTextWidget();
		// With the caret at the start, the snippet is inserted before TEXT.
		widget.setCaretOffset(0);
		((DropTarget) widget.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, event);
		// A negative delay cancels the timer, in case it is still pending.
		display.timerExec(-1, answer);
		assertTrue(project.getFile("assets/images/bg.png").exists());
		assertTrue(project.getFile("assets/images/fg.png").exists());
		// the exporter's snippet, indented as the editor indents pasted text
		String indent = QMLFormatterPreferences.getIndentString();
		String image = indent + "ImageView {\n" + indent + indent + "imageSource: \"asset:///images/%s.png\"\n" + indent
				+ "}\n";
		// The inserted snippet is a Container with one ImageView per image, in archive order,
		// indented like pasted text.
		assertEquals("Container {\n" + String.format(image, "bg") + String.format(image, "fg") + "}\n" + TEXT,
				document().get());
	}

	private void open(String text) throws Exception {
		project = TestProjects.createQMLProject("QMLEditorTest", "assets/main.qml");
		file = project.getFile("assets/main.qml");
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		editor = assertInstanceOf(QMLEditor.class, IDE.openEditor(page, file));
		// Features under test depend on semantic analysis, so open returns only once the context
		// has its first analysis.
		waitFor(() -> editor.getContext().getSemanticAnalyzes() != null);
	}

	private IDocument document() {
		return editor.getTextViewer().getDocument();
	}

	/**
	 * The texts of the breadcrumb row under the editor.
	 */
	private String breadcrumb() {
		// The breadcrumb row is the last child of the composite that holds the split view's editor
		// parent.
		Control[] rows = editor.getSplitView().getEditorParent().getParent().getChildren();
		List<Label> labels = new ArrayList<Label>();
		collect(rows[rows.length - 1], Label.class, labels);
		List<String> texts = new ArrayList<String>();
		for (Label label : labels) {
			// Labels with empty text are skipped, so only object names are returned.
			if (!label.getText().isEmpty()) {
				texts.add(label.getText());
			}
		}
		return texts.toString();
	}

	/**
	 * The colour and font style shown for the first occurrence of the word, as "RGB style".
	 */
	private String styleAt(String word) {
		StyleRange range = editor.getTextViewer().getTextWidget().getStyleRangeAtOffset(document().get().indexOf(word));
		// Returns null when no style range covers the offset; fontStyle is SWT's style bits, such
		// as bold.
		return range == null ? null : range.foreground.getRGB() + " " + range.fontStyle;
	}

	/**
	 * Applies the quick fix of that name to the problem at the offset and waits for an annotation
	 * there to go.
	 */
	private void applyFix(int offset, String name) throws Exception {
		ISourceViewer viewer = editor.getTextViewer();
		// Quick fixes are only offered once the problem annotation exists at that exact offset.
		waitFor(() -> problemAt(viewer.getAnnotationModel(), offset) != null);
		ICompletionProposal[] fixes = configuration().getQuickAssistAssistant(viewer).getQuickAssistProcessor()
				.computeQuickAssistProposals(new TextInvocationContext(viewer, offset + 1, 0));
		assertNotNull(fixes);
		List<String> names = new ArrayList<String>();
		for (ICompletionProposal fix : fixes) {
			names.add(fix.getDisplayString());
		}
		assertTrue(names.contains(name), names.toString());
		// The fix is applied to the editor's document, so the change goes through the same path as
		// a user's edit.
		fixes[names.indexOf(name)].apply(document());
		waitFor(() -> problemAt(viewer.getAnnotationModel(), offset) == null);
	}

	private ITextSelection selection() {
		return (ITextSelection) editor.getSelectionProvider().getSelection();
	}

	private SourceViewerConfiguration configuration() throws Exception {
		// getSourceViewerConfiguration is protected in AbstractTextEditor, hence the reflective
		// call.
		Method method = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
		method.setAccessible(true);
		return (SourceViewerConfiguration) method.invoke(editor);
	}

	private void type(char character, int keyCode) {
		Event event = new Event();
		event.character = character;
		event.keyCode = keyCode;
		// Only KeyDown is sent; the widget's key handling and the editor's auto-edit strategies
		// act on it, and spin then runs any posted UI work.
		editor.getTextViewer().getTextWidget().notifyListeners(SWT.KeyDown, event);
		spin();
	}

	private IMarker[] markers() {
		try {
			return file.findMarkers(QMLCorePlugin.ID_MARKER_QML_PROBLEM, false, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			// Wrapped in an unchecked exception so the helper can be used inside BooleanSupplier
			// lambdas.
			throw new IllegalStateException(e);
		}
	}

	private static QMLDocumentProvider.ProblemAnnotation problemAt(IAnnotationModel model, int offset) {
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			if (annotation instanceof QMLDocumentProvider.ProblemAnnotation
					&& model.getPosition(annotation).getOffset() == offset) {
				return (QMLDocumentProvider.ProblemAnnotation) annotation;
			}
		}
		return null;
	}

	private static List<Class<?>> annotationTypes(IAnnotationModel model) {
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			types.add(it.next().getClass());
		}
		return types;
	}

	private static <T> void collect(Control control, Class<T> type, List<T> found) {
		// A matching control is collected without looking into its children.
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	private static void spin() {
		// Display.getCurrent is only non-null on the UI thread, which is where these tests run.
		Display display = Display.getCurrent();
		// readAndDispatch returns false once no event is left, so the loop runs all pending async
		// and sync UI work.
		while (display.readAndDispatch()) {
			// drain the queue
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds, then the caller fails with "timed out".
		assertTrue(TestProjects.waitFor(condition, 10000), "timed out");
	}
}
