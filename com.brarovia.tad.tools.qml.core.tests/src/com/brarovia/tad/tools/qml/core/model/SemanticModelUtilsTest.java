/*
 * Exercises the rules that decide where a new QML object may be inserted into the semantic model,
 * and how inserting it rewrites the document. Each test writes the given text into a fresh project
 * file, connects it to the document provider to get a model context, and runs its checks inside
 * one writeAccess block. CHECK calls only answer whether an insertion is allowed and leave the
 * text as it is, while CHECK_AND_ADD calls insert and return the new component. Small helpers look
 * up component and palette infos by id, pick the component at an index of an array property and
 * list property ids.
 */
package com.brarovia.tad.tools.qml.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.AllowanceKind;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionAction;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

public class SemanticModelUtilsTest {

	/**
	 * The indent is read from the formatter preferences, so the expected text matches whatever
	 * indentation the formatter writes.
	 */
	private static final String I = QMLFormatterPreferences.getIndentString();
	/**
	 * A Page whose content is a Container with id box holding an empty Label; the add test
	 * compares against this text to see exactly where the new Button lands.
	 */
	private static final String TEXT = "import bb.cascades 1.2\nPage {\n" + I + "Container {\n" + I + I + "id: box\n" + I + I
			+ "Label {\n" + I + I + "}\n" + I + "}\n}\n";

	private final IQMLDocumentProvider provider = QMLCoreAPI.getQMLDocumentProvider();
	private IProject project;
	private IFile file;
	private IQMLModelContext context;

	@AfterEach
	public void tearDown() throws Exception {
		// The context is set only after connect has succeeded, so disconnect runs only for a file
		// that was connected.
		if (context != null) {
			provider.disconnect(file);
		}
		TestProjects.delete(project);
	}

	/**
	 * Must run before any helper, because it sets the project, file and context that they all
	 * read; setContents with force true replaces the file's starting content with the given text.
	 */
	private void connect(String text) throws Exception {
		project = TestProjects.createQMLProject("modelRules", "assets/main.qml");
		file = project.getFile("assets/main.qml");
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		provider.connect(file);
		context = provider.getQMLModelContext(file);
	}

	private IComponentInfo info(String componentID) {
		return context.getModelInfo().getComponentInfoForComponentID(componentID);
	}

	/**
	 * Expects the property to hold an array value whose entry at the index is a component value;
	 * any other value shape throws ClassCastException, and an index past the end throws
	 * IndexOutOfBoundsException.
	 */
	private static IComponent item(IProperty property, int index) {
		return ((IComponentValue) ((IArrayValue) property.getValue()).getValueList().get(index)).getComponent();
	}

	/**
	 * Ids keep the order of the properties, so the assertions compare ordered lists.
	 */
	private static List<String> ids(List<IProperty> properties) {
		List<String> ids = new ArrayList<String>();
		for (IProperty property : properties) {
			ids.add(property.getPropertyInfo().getPropertyID());
		}
		return ids;
	}

	private IPaletteItemInfo palette(String id) {
		return context.getModelInfo().getPaletteItemOrNullFor(new PaletteItemID(id));
	}

	/**
	 * The outline's add: which properties of a component take a new object, and adding it to the
	 * default property writes it into the text as the last child and hands back its AST element.
	 */
	@Test
	public void componentTakesNewObjectsInTheRightProperty() throws Exception {
		connect(TEXT);
		context.writeAccess("add", () -> {
			IComponent page = context.getModel().getRootComponent();
			IComponent container = item(page.getPropertyFor("content"), 0);
			IComponent label = item(container.getPropertyFor("controls"), 0);
			// Ancestors are listed from the root down to the component itself: page, container,
			// label.
			assertEquals(List.of(page, container, label), SemanticModelUtils.gatherComponentsUpToRoot(label));
			// The owner array value is the very value object of the container's controls property.
			assertSame(container.getPropertyFor("controls").getValue(), SemanticModelUtils.getOwnerArrayValue(label));

			IComponentInfo button = info("bb::cascades::Button");
			IComponentInfo dataModel = info("bb::cascades::ArrayDataModel");
			// With TOO_GENERIC_NOT_ALLOWED a Button is offered only controls, not the generic
			// attachedObjects.
			assertEquals(List.of("controls"), ids(SemanticModelUtils.getPropertiesThatAcceptComponentInfo(container,
					button, AllowanceKind.TOO_GENERIC_NOT_ALLOWED)));
			// attachedObjects takes any object, so only the attached-objects menu offers it there.
			assertEquals(List.of(), ids(SemanticModelUtils.getPropertiesThatAcceptComponentInfo(container, dataModel,
					AllowanceKind.TOO_GENERIC_NOT_ALLOWED)));
			// ATTACHED_OBJECTS_ONLY offers attachedObjects, the one place the data model that no
			// typed property took can go.
			assertEquals(List.of("attachedObjects"), ids(SemanticModelUtils.getPropertiesThatAcceptComponentInfo(
					container, dataModel, AllowanceKind.ATTACHED_OBJECTS_ONLY)));
			// Abstract, not imported (QtQuick) and not fitting components are refused.
			assertFalse(SemanticModelUtils.addComponentInfoToComponent(container, info("bb::cascades::Control"),
					AllowanceKind.TOO_GENERIC_NOT_ALLOWED, InsertionAction.CHECK).isAllowedToCreate());
			assertFalse(SemanticModelUtils.addPaletteItemToComponent(container, palette("timer"),
					AllowanceKind.ATTACHED_OBJECTS_ONLY, InsertionAction.CHECK).isAllowedToCreate());
			assertFalse(SemanticModelUtils.addComponentInfoToProperty(container.getPropertyFor("controls"),
					info("bb::cascades::Page"), InsertionAction.CHECK).isAllowedToCreate());
			// The document already has a Page root, so adding another root is refused.
			assertFalse(SemanticModelUtils.addComponentInfoToRoot(context, info("bb::cascades::Page"),
					InsertionAction.CHECK).isAllowedToCreate());

			InsertionResult check = SemanticModelUtils.addPaletteItemToComponent(container,
					palette("bb::cascades::Button"), AllowanceKind.TOO_GENERIC_NOT_ALLOWED, InsertionAction.CHECK);
			// A CHECK result says yes but creates nothing and leaves the text unchanged.
			assertTrue(check.isAllowedToCreate());
			assertNull(check.getCreatedObject());
			assertEquals(TEXT, context.getText());

			InsertionResult added = SemanticModelUtils.addPaletteItemToComponent(container,
					palette("bb::cascades::Button"), AllowanceKind.TOO_GENERIC_NOT_ALLOWED, InsertionAction.CHECK_AND_ADD);
			assertTrue(added.isAllowedToCreate());
			assertSame(button, added.getCreatedObject().getComponentInfo());
			// Selecting the created object returns its AST element and also makes it the model's
			// single selected component, as the next assertion checks.
			ASTElement element = added.selectCreatedObject("test");
			assertEquals("Button {\n" + I + I + "}", ASTElement.getText(element));
			assertSame(added.getCreatedObject(), context.getModel().getExactSingleSelectedComponent());
			// The expected text puts the Button right after the Label's closing line, at the same
			// indentation, so it is the container's last child.
			assertEquals(TEXT.replace(I + I + "}\n", I + I + "}\n" + I + I + "Button {\n" + I + I + "}\n"),
					context.getText());
			// Model order follows text order: the Button is item 1, after the Label.
			assertSame(added.getCreatedObject(), item(container.getPropertyFor("controls"), 1));
		});
	}

	/**
	 * The root is set once; a read-only property takes nothing; a single valued property takes one
	 * object until it is removed; an array typed one turns its single value into a list; palette
	 * items go before or after an array item of the same kind only.
	 */
	@Test
	public void rootSingleAndArrayPropertiesTakeObjectsByTheirKind() throws Exception {
		// The file starts with only an import, so there is no root component yet.
		connect("import bb.cascades 1.2\n");
		context.writeAccess("add", () -> {
			IComponentInfo paneInfo = info("bb::cascades::NavigationPane");
			assertTrue(SemanticModelUtils.addComponentInfoToRoot(context, paneInfo, InsertionAction.CHECK)
					.isAllowedToCreate());
			// AbstractPane is refused as root even though the root is empty and NavigationPane is
			// accepted.
			assertFalse(SemanticModelUtils.addComponentInfoToRoot(context, info("bb::cascades::AbstractPane"),
					InsertionAction.CHECK).isAllowedToCreate());
			IComponent pane = SemanticModelUtils.addComponentInfoToRoot(context, paneInfo, InsertionAction.CHECK_AND_ADD)
					.getCreatedObject();
			assertSame(pane, context.getModel().getRootComponent());
			// Once a root exists, the same type that was just allowed is refused.
			assertFalse(SemanticModelUtils.addComponentInfoToRoot(context, paneInfo, InsertionAction.CHECK)
					.isAllowedToCreate());

			IComponentInfo pageInfo = info("bb::cascades::Page");
			// For a Page placed under a NavigationPane, only firstPage is offered.
			assertEquals(List.of("firstPage"), ids(SemanticModelUtils.getPropertiesThatAcceptComponentInfo(pane, pageInfo,
					AllowanceKind.TOO_GENERIC_NOT_ALLOWED)));
			IComponent page = SemanticModelUtils.addComponentInfoToComponent(pane, pageInfo,
					AllowanceKind.TOO_GENERIC_NOT_ALLOWED, InsertionAction.CHECK_AND_ADD).getCreatedObject();

			IProperty titleBar = page.getPropertyFor("titleBar");
			IComponentInfo titleBarInfo = info("bb::cascades::TitleBar");
			// titleBar is single valued: after one TitleBar it refuses a second, and removing the
			// bar from its parent frees the property again.
			IComponent bar = SemanticModelUtils.addComponentInfoToProperty(titleBar, titleBarInfo,
					InsertionAction.CHECK_AND_ADD).getCreatedObject();
			assertFalse(SemanticModelUtils.addComponentInfoToProperty(titleBar, titleBarInfo, InsertionAction.CHECK)
					.isAllowedToCreate());
			bar.removeFromParent();
			assertTrue(SemanticModelUtils.addComponentInfoToProperty(titleBar, titleBarInfo, InsertionAction.CHECK)
					.isAllowedToCreate());

			IProperty actions = page.getPropertyFor("actions");
			IComponentInfo action = info("bb::cascades::ActionItem");
			// The first add gives actions a single value and the second turns it into a list,
			// which is why the final text shows actions: [ ... ].
			IComponent first = SemanticModelUtils.addComponentInfoToProperty(actions, action,
					InsertionAction.CHECK_AND_ADD).getCreatedObject();
			SemanticModelUtils.addComponentInfoToProperty(actions, action, InsertionAction.CHECK_AND_ADD);
			// Inserting before first puts the new item at index 0 and moves first to index 1.
			IComponent before = SemanticModelUtils.addPaletteItemBeforeTargetComponent(first,
					palette("bb::cascades::ActionItem"), InsertionAction.CHECK_AND_ADD).getCreatedObject();
			assertSame(before, item(actions, 0));
			assertSame(first, item(actions, 1));
			// A Button is not the same kind as an ActionItem, so it may not go after one; the root
			// pane is no array item, so nothing may go after it.
			assertFalse(SemanticModelUtils.addPaletteItemAfterTargetComponent(first, palette("bb::cascades::Button"),
					InsertionAction.CHECK).isAllowedToCreate());
			assertFalse(SemanticModelUtils.addPaletteItemAfterTargetComponent(pane, palette("bb::cascades::Page"),
					InsertionAction.CHECK).isAllowedToCreate());
			// Removing the inserted item moves first back to index 0.
			before.removeFromParent();
			assertSame(first, item(actions, 0));
		});
		// Read after writeAccess returns: the text keeps the pane, the page and the two added
		// ActionItems, and neither the removed TitleBar nor the inserted-then-removed item
		// appears.
		assertEquals("import bb.cascades 1.2\nNavigationPane {\n" + I + "Page {\n" + I + I + "actions: [ActionItem {\n" + I + I
				+ "}, ActionItem {\n" + I + I + "}]\n" + I + "}\n}\n", context.getText());
	}
}
