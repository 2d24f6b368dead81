/*
 * Drives the plugin's preference pages, its project property page, a code template and its
 * perspective inside the running workbench. The preference and property dialogs open without
 * blocking. Controls are found by type and text in the widget tree, changed, and committed by
 * pressing the button whose data holds the OK id. Each test then checks the effect in an open
 * editor or in the stored preferences. dialog is kept in a field so cleanUp can close one left
 * open. cleanUp also closes editors without saving, resets the close-braces option, removes the
 * unknown-identifier severity and deletes the project.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;

public class PagesAndContributionsTest {

	private static final String SEVERITIES_PAGE = "com.brarovia.tad.tools.qml.core.preferences.problemSeverities";
	private static final String TYPING_PAGE = "com.brarovia.tad.tools.qml.core.preferences.typing";
	private static final String PROPERTY_PAGE = "com.brarovia.tad.tools.qml.core.propertyPages.qml";
	/**
	 * Preference key of the unknown-identifier severity; the page stores it in the plugin's
	 * instance scope, and cleanUp removes it there.
	 */
	private static final String UNKNOWN_IDENTIFIER = "com.brarovia.tad.tools.qml.core.semantic.problem.common.unknown.identifier";
	private static final String CLOSE_BRACES = "editor.typing.close.braces";

	private IProject project;
	private IWorkbenchPage page;
	private PreferenceDialog dialog;

	@BeforeEach
	public void createProject() throws Exception {
		project = TestProjects.createQMLProject("pages", "assets/main.qml");
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@AfterEach
	public void cleanUp() throws Exception {
		// A dialog that has already closed has no shell, so it is not closed again.
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		page.closeAllEditors(false);
		QMLCorePlugin.getDefault().getPreferenceStore().setToDefault(CLOSE_BRACES);
		// Removing the key, rather than writing a value, brings back the default severity for
		// later tests.
		InstanceScope.INSTANCE.getNode(QMLCorePlugin.ID_PLUGIN).remove(UNKNOWN_IDENTIFIER);
		TestProjects.delete(project);
	}

	@Test
	public void severityPageChangesTheSeverityOfTheAnnotation() throws Exception {
		// missingName is an unknown identifier, which is reported as an error by default.
		QMLEditor editor = open("import bb.cascades 1.2\n\nPage {\n\tLabel {\n\t\ttext: missingName\n\t}\n}\n");
		waitFor(() -> types(editor, "missingName").equals("[org.eclipse.ui.workbench.texteditor.error]"));
		Shell shell = openPreferences(SEVERITIES_PAGE);
		// The severity combo is the control created right after its label in the same parent.
		Combo combo = (Combo) next(find(shell, Label.class,
				PreferencesMessages.ProblemSeveritiesConfigurationBlock_semantic_pb_common_unknown_identifier_label));
		assertEquals(PreferencesMessages.ProblemSeveritiesConfigurationBlock_error, combo.getText());
		// Item 1 is the one that the final wait shows as a warning annotation.
		combo.select(1);
		combo.notifyListeners(SWT.Selection, new Event());
		// The editor's annotation follows only after OK commits the change.
		press(shell, IDialogConstants.OK_ID);
		waitFor(() -> types(editor, "missingName").equals("[org.eclipse.ui.workbench.texteditor.warning]"));
	}

	@Test
	public void typingPageTurnsClosingBracesOff() throws Exception {
		// The text ends with the open brace and no line break, so the Enter typed at the end lands
		// right after it.
		QMLEditor editor = open("import bb.cascades 1.2\n\nPage {");
		// Closing braces are on by default, so Enter adds the matching brace.
		assertTrue(typeNewLine(editor).endsWith("}"));
		Shell shell = openPreferences(TYPING_PAGE);
		Button braces = find(shell, Button.class, PreferencesMessages.QMLEditorPreferencePage_typing_closeBraces);
		assertTrue(braces.getSelection());
		// setSelection sends no Selection event; the change takes effect with the OK press that
		// follows.
		braces.setSelection(false);
		press(shell, IDialogConstants.OK_ID);
		assertFalse(typeNewLine(editor).contains("}"));
	}

	@Test
	public void propertyPageStoresTheWhitelistedIdentifier() throws Exception {
		// A property dialog on the project that shows only the QML property page.
		dialog = PreferencesUtil.createPropertyDialogOn(shell(), project, PROPERTY_PAGE, new String[] { PROPERTY_PAGE },
				null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Found by the label JFace gives the add button of its list editor.
		Button add = find(dialog.getShell(), Button.class, JFaceResources.getString("ListEditor.add"));
		// Answers are queued before Add is pressed, because Add opens a modal input dialog. The
		// timer runs inside that dialog's event loop. "1bad" is refused, and the error dialog that
		// follows is closed with OK.
		answer("QML Identifier", "1bad");
		answer("Error", null);
		add.notifyListeners(SWT.Selection, new Event());
		answer("QML Identifier", "my.name");
		add.notifyListeners(SWT.Selection, new Event());
		// Only the second answer reaches the list.
		assertEquals("[my.name]",
				Arrays.toString(find(dialog.getShell(), org.eclipse.swt.widgets.List.class, null).getItems()));
		press(dialog.getShell(), IDialogConstants.OK_ID);
		// Each white-listed name is stored as a key of the "white-list" node in the project scope.
		assertEquals("[my.name]",
				Arrays.toString(new ProjectScope(project).getNode(QMLCorePlugin.ID_PLUGIN).node("white-list").keys()));
	}

	@Test
	public void aCodeTemplateIsProposed() throws Exception {
		String text = "import bb.cascades 1.2\n\nPage {\n\t\n}\n";
		QMLEditor editor = open(text);
		// The caret goes right after the tab, on the empty line inside Page.
		editor.getTextViewer().getTextWidget().setCaretOffset(text.indexOf('\t') + 1);
		editor.showCodeCompletion();
		editor.showCodeCompletion();
		List<String> templates = new ArrayList<String>();
		// Scans every shell, since the proposal list opens in a shell of its own.
		waitFor(() -> {
			templates.clear();
			for (Shell shell : Display.getCurrent().getShells()) {
				Table table = find(shell, Table.class, null);
				for (TableItem item : table != null ? table.getItems() : new TableItem[0]) {
					String label = item.getText(); // fills the item of the virtual table
					// Only template rows are collected, not other proposal types.
					if (item.getData() instanceof TemplateProposal) {
						templates.add(label);
					}
				}
			}
			return !templates.isEmpty();
		});
		assertTrue(templates.contains("Button - Button with a click handler"), templates.toString());
	}

	@Test
	public void thePerspectiveOpens() {
		// The previous perspective is kept, so the finally block can restore it even when an
		// assertion fails.
		IPerspectiveDescriptor previous = page.getPerspective();
		IPerspectiveDescriptor qml = PlatformUI.getWorkbench().getPerspectiveRegistry()
				.findPerspectiveWithId("com.brarovia.tad.tools.qml.core.perspective");
		page.setPerspective(qml);
		try {
			assertEquals(qml, page.getPerspective());
			assertNotNull(page.findView(IPageLayout.ID_OUTLINE));
			assertNotNull(page.findView(IPageLayout.ID_PROBLEM_VIEW));
			// The QML file wizard must appear among the perspective's new-wizard shortcuts.
			assertTrue(Arrays.asList(page.getNewWizardShortcuts()).contains(QMLCorePlugin.ID_WIZARD_FILE_QML));
		} finally {
			page.setPerspective(previous);
			page.closePerspective(qml, false, false);
		}
	}

	private QMLEditor open(String text) throws Exception {
		IFile file = project.getFile("assets/main.qml");
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// The cast fails if the file opens in any editor other than the QML editor.
		return (QMLEditor) IDE.openEditor(page, file);
	}

	private static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	private Shell openPreferences(String pageId) {
		dialog = PreferencesUtil.createPreferenceDialogOn(shell(), pageId, new String[] { pageId }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	/**
	 * Presses Enter at the end of the text, as typed, and returns the text; then puts it back.
	 */
	private static String typeNewLine(QMLEditor editor) {
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		String before = document.get();
		StyledText widget = editor.getTextViewer().getTextWidget();
		// Moves the caret to the very end of the text.
		widget.setSelection(widget.getCharCount());
		// Goes through the text widget, so the editor's typing rules run on the inserted line
		// break.
		widget.insert("\n");
		String after = document.get();
		// Restores the earlier text, so each call starts from the same content.
		document.set(before);
		return after;
	}

	/**
	 * The types of the annotations whose text names the identifier.
	 */
	private static String types(QMLEditor editor, String identifier) {
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		// A sorted set merges repeats and gives a stable string such as
		// "[org.eclipse.ui.workbench.texteditor.error]".
		Set<String> types = new TreeSet<String>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			if (annotation.getText() != null && annotation.getText().contains(identifier)) {
				types.add(annotation.getType());
			}
		}
		return types.toString();
	}

	/**
	 * Answers the dialog with the title once it shows: types the input, if any, and presses OK.
	 */
	private static void answer(String title, String input) {
		Display display = Display.getCurrent();
		// Polls every 100 ms, at most 100 times (about ten seconds), and gives up silently if the
		// dialog never shows.
		display.timerExec(100, new Runnable() {
			int tries = 100;

			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						if (input != null) {
							// Input goes into the first Text control of the dialog.
							find(shell, Text.class, null).setText(input);
						}
						press(shell, IDialogConstants.OK_ID);
						return;
					}
				}
				if (--tries > 0) {
					display.timerExec(100, this);
				}
			}
		});
	}

	private static void press(Shell shell, int buttonId) {
		for (Button button : findAll(shell, Button.class)) {
			// JFace dialogs keep a button's id as Integer data. Comparing from the id side also
			// copes with buttons that carry no data.
			if (Integer.valueOf(buttonId).equals(button.getData())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	/**
	 * The first control of the type with the text, or of the type when text is null.
	 */
	private static <T extends Control> T find(Control root, Class<T> type, String text) {
		for (T control : findAll(root, type)) {
			// Only Label and Button texts are compared; && binds tighter than ||, so any control
			// of the type matches when text is null.
			if (text == null || control instanceof Label && text.equals(((Label) control).getText())
					|| control instanceof Button && text.equals(((Button) control).getText())) {
				return control;
			}
		}
		return null;
	}

	private static <T extends Control> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The root itself is included, and a parent comes before its children.
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(findAll(child, type));
			}
		}
		return found;
	}

	/**
	 * The control made after this one in the same parent.
	 */
	private static Control next(Control control) {
		List<Control> siblings = Arrays.asList(control.getParent().getChildren());
		// Assumes a following sibling exists; the last child has none.
		return siblings.get(siblings.indexOf(control) + 1);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Allows twenty seconds, since annotations, preferences and proposals are updated
		// asynchronously.
		assertTrue(TestProjects.waitFor(condition, 20000), "timed out");
	}
}
