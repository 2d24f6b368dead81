/*
 * Opens main.qml with a fixed text in the workbench editor, shows the Outline view and drives the
 * QMLContentOutlinePage through its tree, toolbar mode action, context menu, drop listener and
 * filter field. Every test starts from TEXT, which is built from the pieces HEAD, LABEL, BUTTON,
 * FIELD and TAIL. An edit is checked by comparing the document with those pieces reordered or left
 * out, and undo must bring back TEXT exactly. Helpers select tree items by label, read or fire
 * menu items, simulate drops, and flatten the shown tree into a string. The tree fills
 * asynchronously, so each change is followed by a polling wait.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;

public class QMLContentOutlinePageTest {

	/**
	 * BAR is kept separate so deleting the title bar can be checked as TEXT without it.
	 */
	private static final String BAR = "\ttitleBar: TitleBar {\n\t\ttitle: \"t\"\n\t}\n";
	private static final String HEAD = "import bb.cascades 1.2\n\nPage {\n" + BAR + "\tContainer {\n\t\tid: box\n";
	private static final String LABEL = "\t\tLabel {\n\t\t\tid: first\n\t\t\ttext: \"one\"\n\t\t}\n";
	private static final String BUTTON = "\t\tButton {\n\t\t\tid: second\n\t\t}\n";
	private static final String FIELD = "\t\tTextField {\n\t\t\tid: third\n\t\t}\n";
	private static final String TAIL = "\t}\n}\n";
	/**
	 * Reordering the pieces gives the expected text of a move; Button moved up, for example, is
	 * HEAD + BUTTON + LABEL + FIELD + TAIL.
	 */
	private static final String TEXT = HEAD + LABEL + BUTTON + FIELD + TAIL;

	private IProject project;
	private IWorkbenchPage page;
	private ITextEditor editor;
	private QMLContentOutlinePage outline;
	private Tree tree;

	@BeforeEach
	public void openOutline() throws Exception {
		project = TestProjects.createQMLProject("outline", "assets/main.qml");
		IFile file = project.getFile("assets/main.qml");
		file.setContents(new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)), true, false, null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		editor = (ITextEditor) IDE.openEditor(page, file);
		ContentOutline view = (ContentOutline) page.showView(IPageLayout.ID_OUTLINE);
		outline = (QMLContentOutlinePage) view.getCurrentPage();
		tree = outline.getTreeViewer().getTree();
		// The outline fills its tree later, so setup returns only once the root Page item is
		// shown.
		waitFor(() -> dump().startsWith("Page"));
	}

	@AfterEach
	public void close() throws Exception {
		// Editors close without saving, so the next setup writes the file again from TEXT.
		page.closeAllEditors(false);
		page.hideView(page.findView(IPageLayout.ID_OUTLINE));
		TestProjects.delete(project);
	}

	@Test
	public void showsTheComponentsInEachMode() throws Exception {
		List<IStatus> errors = new ArrayList<IStatus>();
		// Collects every status logged while the modes switch and the text is edited; the test
		// ends by asserting that none arrived.
		ILogListener log = (status, plugin) -> errors.add(status);
		Platform.addLogListener(log);
		// In Components mode the titleBar entry is listed after Container, although it comes first
		// in the text.
		assertEquals("Page[Container (box)[Label (first), Button (second), TextField (third)], titleBar[TitleBar]]",
				dump());
		IContributionItem[] items = outline.getSite().getActionBars().getToolBarManager().getItems();
		// The first toolbar item is the mode toggle; its text names the mode it switches to, so it
		// reads "Components" once Objects and Members is shown.
		ActionContributionItem modeItem = (ActionContributionItem) items[0];
		assertEquals("Objects and Members", modeItem.getAction().getText());
		modeItem.getAction().run();
		waitFor(() -> dump().startsWith("bb.cascades"));
		// Objects and Members mode adds the import line and member entries such as title and text,
		// in source order.
		assertEquals("bb.cascades 1.2, Page[titleBar[TitleBar[title]], Container (box)[Label (first)[text], Button (second), "
				+ "TextField (third)]]", dump());
		assertEquals("Components", modeItem.getAction().getText());
		// a new line typed in the selected box keeps the caret where it is once the tree follows the text
		editor.selectAndReveal(TEXT.indexOf("\n\t\tLabel"), 0);
		waitFor(() -> tree.getSelectionCount() == 1 && tree.getSelection()[0].getText().equals("Container (box)"));
		StyledText styledText = (StyledText) editor.getAdapter(Control.class);
		Event enter = new Event();
		// Sent straight to the widget's KeyDown listeners, so it is handled like a typed Enter.
		enter.character = SWT.CR;
		enter.keyCode = SWT.CR;
		styledText.notifyListeners(SWT.KeyDown, enter);
		int caret = styledText.getCaretOffset();
		// Waits up to three seconds for the caret to move and passes only if it stays put.
		assertFalse(TestProjects.waitFor(() -> styledText.getCaretOffset() != caret, 3000), "the caret moved");
		// Switches back to Components mode before the log check.
		modeItem.getAction().run();
		waitFor(() -> dump().startsWith("Page"));
		Platform.removeLogListener(log);
		assertEquals("[]", errors.toString());
	}

	@Test
	public void menuMovesAndDeletesAndUndoRestores() {
		select("Container (box)");
		// Move Up and Move Down are off for the Container, and Delete is on.
		assertEquals("Move Up:false Move Down:false Delete:true", showMenu());
		select("Label (first)");
		assertEquals("Move Up:false Move Down:true Delete:true", showMenu());
		select("Button (second)");
		// Button sits between Label and TextField, so both moves are on.
		assertEquals("Move Up:true Move Down:true Delete:true", showMenu());
		runMenu("Move Up");
		assertEquals(HEAD + BUTTON + LABEL + FIELD + TAIL, text());
		undo();
		// With two items selected, Move Down moves both past TextField, giving FIELD, LABEL,
		// BUTTON.
		select("Label (first)", "Button (second)");
		runMenu("Move Down");
		assertEquals(HEAD + FIELD + LABEL + BUTTON + TAIL, text());
		undo();
		select("Label (first)");
		runMenu("Delete");
		assertEquals(HEAD + BUTTON + FIELD + TAIL, text());
		undo();
		select("titleBar");
		assertEquals("Move Up:false Move Down:false Delete:true", showMenu());
		runMenu("Delete");
		// Deleting titleBar removes the whole property, its name included.
		assertEquals(TEXT.replace(BAR, ""), text());
		undo();
	}

	@Test
	public void menuStaysOnAfterARecoveredErrorOnly() {
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// "note" lacks its ':', which the parser puts in; the tree still stands for the text
		document.set(HEAD + LABEL + "\t\tnote\n" + BUTTON + FIELD + TAIL);
		// The item is selected inside the wait, because the tree is rebuilt after the text changes
		// and an earlier item may no longer be shown.
		waitFor(() -> {
			select("TextField (third)");
			// TextField is the last child, so only Move Down is off.
			return showMenu().equals("Move Up:true Move Down:false Delete:true");
		});
		// a '}' missing at the end leaves the page open
		document.set(HEAD + LABEL + BUTTON + FIELD + "\t}\n");
		waitFor(() -> {
			select("TextField (third)");
			// With the page left open, all three items are off.
			return showMenu().equals("Move Up:false Move Down:false Delete:false");
		});
	}

	@Test
	public void dropMovesComponentsOrAddsPaletteItemsAndUndoRestores() throws Exception {
		// The selection is what a local transfer drag carries.
		select("TextField (third)");
		TransferData local = ComponentLocalTransfer.getInstance().getSupportedTypes()[0];
		// Edge 0 drops onto the middle of Label, which is refused and leaves the text unchanged.
		assertFalse(drop("Label (first)", 0, local, "id"), "a move onto a component");
		assertEquals(TEXT, text());
		// Edge -1 drops on Label's upper edge, so TextField is inserted before it.
		assertTrue(drop("Label (first)", -1, local, "id"));
		assertEquals(HEAD + FIELD + LABEL + BUTTON + TAIL, text());
		// Waits for the tree to show the new order before undoing.
		waitFor(() -> dump().contains("[TextField (third), Label (first), Button (second)]"));
		undo();
		PaletteItemID button = null;
		IModelInfo info = outline.getActualContext().getModelInfo();
		// Scans every palette category for the item shown as "Button"; the last match wins, and
		// button stays null if there is none.
		for (IPaletteCategoryInfo category : info.getPaletteCategoryList()) {
			for (IPaletteItemInfo item : info.getPaletteItemList(category)) {
				button = "Button".equals(item.getDisplayDesc().getDisplayName()) ? item.getID() : button;
			}
		}
		// Edge 1 inserts a new empty Button after Label.
		assertTrue(drop("Label (first)", 1, PaletteItemInfoTransfer.getInstance().getSupportedTypes()[0], button));
		assertEquals(HEAD + LABEL + "\t\tButton {\n\t\t}\n" + BUTTON + FIELD + TAIL, text());
		undo();
	}

	@Test
	public void filterKeepsTheMatchingNodes() {
		Text filter = findText(outline.getControl());
		// The field first gets a FocusIn event, as when the user clicks it, before its text is
		// set.
		filter.notifyListeners(SWT.FocusIn, new Event());
		filter.setText("BUTT");
		// "BUTT" still matches "Button (second)", and the item's ancestors stay shown.
		waitFor(() -> dump().equals("Page[Container (box)[Button (second)]]"));
		filter.setText("");
		waitFor(() -> dump().contains("[Label (first), Button (second), TextField (third)]"));
	}

	private String text() {
		// Reads the editor's document, which holds unsaved edits, not the file on disk.
		return editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
	}

	/**
	 * Undoes through the handler the outline page installs, checks that the text is back and lets
	 * the tree follow.
	 */
	private void undo() {
		// The undo action taken from the outline page's own action bars, not the editor's.
		outline.getSite().getActionBars().getGlobalActionHandler(ActionFactory.UNDO.getId()).run();
		assertEquals(TEXT, text());
		// An empty read through readInSyncAccess, so undo returns only once the context grants
		// read access.
		outline.getActualContext().readInSyncAccess(() -> {
		});
		// Then keeps polling for 300 ms so the tree can follow the restored text.
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	private void select(String... labels) {
		List<Object> nodes = new ArrayList<Object>();
		for (String label : labels) {
			// Fails with a NullPointerException if no item has the label; the item's data is the
			// element the viewer selects.
			nodes.add(find(tree.getItems(), label).getData());
		}
		// Selecting through the viewer notifies the outline as a user selection would.
		outline.getTreeViewer().setSelection(new StructuredSelection(nodes));
	}

	/**
	 * Shows and hides the context menu, returning the state of its move and delete items.
	 */
	private String showMenu() {
		Menu menu = tree.getMenu();
		// Show lets the menu listeners enable or disable the items before they are read. A result
		// looks like "Move Up:false Move Down:true Delete:true".
		menu.notifyListeners(SWT.Show, new Event());
		StringBuilder sb = new StringBuilder();
		for (MenuItem item : menu.getItems()) {
			if (item.getText().startsWith("Move") || item.getText().equals("Delete")) {
				sb.append(sb.length() > 0 ? " " : "").append(item.getText()).append(':').append(item.isEnabled());
			}
		}
		// Hide mirrors the Show above, so the menu is left closed.
		menu.notifyListeners(SWT.Hide, new Event());
		return sb.toString();
	}

	private void runMenu(String text) {
		// Fires Selection on every item with this text; if none has it, nothing happens.
		for (MenuItem item : tree.getMenu().getItems()) {
			if (item.getText().equals(text)) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/**
	 * Drags the data over the item with the label, onto its upper edge (-1), middle (0) or lower
	 * edge (1), and drops it there when the drop is accepted.
	 */
	private boolean drop(String label, int edge, TransferData type, Object data) throws Exception {
		// SWT keeps a control's DropTarget under DROP_TARGET_KEY; the first registered drop
		// listener gets the events.
		DropTarget target = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		DropTargetListener listener = target.getDropListeners()[0];
		TreeItem item = find(tree.getItems(), label);
		Rectangle bounds = item.getBounds();
		// y is the item's top for edge -1, its middle for 0 and its last pixel row for 1. For a
		// 20-pixel item at y 100 that gives 100, 109 and 119, since (0+1)*19/2 is 9 in integer
		// division. x sits 2 pixels into the item.
		Point point = tree.toDisplay(bounds.x + 2, bounds.y + (edge + 1) * (bounds.height - 1) / 2);
		// DNDEvent is not public, so it is created through its declared constructor made
		// accessible.
		Event dnd = (Event) accessible(Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor()).newInstance();
		dnd.widget = target;
		// DropTargetEvent is built from the DNDEvent through its first public constructor.
		DropTargetEvent event = (DropTargetEvent) DropTargetEvent.class.getConstructors()[0].newInstance(dnd);
		event.item = item;
		event.x = point.x;
		event.y = point.y;
		// Offers a move with the single given data type, as a real drag of that type would.
		event.operations = DND.DROP_MOVE;
		event.detail = DND.DROP_MOVE;
		event.currentDataType = type;
		event.dataTypes = new TransferData[] { type };
		// Calls the listener in the order SWT uses during a drag; any of these calls can refuse
		// the drop by setting detail to DROP_NONE.
		listener.dragEnter(event);
		listener.dragOver(event);
		listener.dropAccept(event);
		if (event.detail == DND.DROP_NONE) {
			return false;
		}
		// The data is set only after acceptance, as in a real drop, where it arrives with the drop
		// event.
		event.data = data;
		listener.drop(event);
		// The listener can still refuse at the drop itself.
		return event.detail != DND.DROP_NONE;
	}

	private static <T extends java.lang.reflect.AccessibleObject> T accessible(T object) {
		object.setAccessible(true);
		return object;
	}

	private static TreeItem find(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			// Depth-first: an item is checked before its children, and the first match in tree
			// order is returned.
			TreeItem found = label.equals(item.getText()) ? item : find(item.getItems(), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first Text control in depth-first order, or null if there is none.
	 */
	private static Text findText(Control control) {
		if (control instanceof Text) {
			return (Text) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Text text = findText(child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/**
	 * The shown tree as "label[children], ...".
	 */
	private String dump() {
		return dump(tree.getItems());
	}

	private static String dump(TreeItem[] items) {
		StringBuilder sb = new StringBuilder();
		for (TreeItem item : items) {
			// Items whose data is null are left out together with their children. A result looks
			// like "Page[Container (box)[Label (first)]]".
			if (item.getData() != null) {
				sb.append(sb.length() > 0 ? ", " : "").append(item.getText());
				String children = dump(item.getItems());
				if (!children.isEmpty()) {
					sb.append('[').append(children).append(']');
				}
			}
		}
		return sb.toString();
	}

	private void waitFor(BooleanSupplier condition) {
		try {
			// Waits up to ten seconds; the message is built only on failure and shows the tree at
			// that moment.
			assertTrue(TestProjects.waitFor(condition, 10000), () -> "timed out, tree: " + dump());
		} catch (InterruptedException e) {
			// Wrapped so the helpers and lambdas that call it need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
