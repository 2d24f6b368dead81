/*
 * Drives the QML new-file wizard end to end through its real dialog. It looks the wizard up in the
 * workbench registry, opens it without blocking on a selection inside a test project, fills the
 * SWT widgets directly and presses Finish by firing a selection event. It then checks the created
 * file's text and waits for an editor on that file to become active. Each test keeps its project
 * and dialog in fields, so the after-each cleanup can close the dialog, close editors without
 * saving and delete the project.
 */
package com.brarovia.tad.tools.qml.core.internal.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;

public class QMLNewFileWizardTest {

	private IProject project;
	private WizardDialog dialog;

	@AfterEach
	public void cleanUp() throws Exception {
		// After a successful Finish the dialog may already be closed, so close is called only
		// while its shell still exists.
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		// Passing false closes editors without asking to save, so an editor the wizard opened
		// cannot stop teardown with a prompt.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		TestProjects.delete(project);
	}

	@Test
	public void wizardMakesAFileFromATemplateAndOpensIt() throws Exception {
		project = TestProjects.createQMLProject("wizard", "assets/existing.qml");
		IWorkbench workbench = PlatformUI.getWorkbench();
		INewWizard wizard = (INewWizard) workbench.getNewWizardRegistry().findWizard(QMLCorePlugin.ID_WIZARD_FILE_QML)
				.createWizard();
		wizard.init(workbench, new StructuredSelection(project.getFile("assets/existing.qml")));
		dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
		// Without this, open would block the test thread until the dialog closed, and the test
		// could never reach the widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Widgets come back in tree order, so index 0 is the folder field and index 1 the file
		// name field; a change to the page layout would shift these indexes.
		List<Text> texts = findAll(dialog.getShell(), Text.class);
		Button finish = findAll(dialog.getShell(), Button.class).stream()
				.filter(b -> Integer.valueOf(IDialogConstants.FINISH_ID).equals(b.getData())).findFirst().get();
		assertEquals("/wizard/assets", texts.get(0).getText());
		// An upper-case name is still reported as existing.qml, so the existence check ignores
		// case and adds the .qml extension.
		texts.get(1).setText("EXISTING");
		assertFalse(finish.isEnabled());
		assertEquals("File (existing.qml) already exist.", ((WizardPage) dialog.getCurrentPage()).getErrorMessage());
		texts.get(1).setText("main");
		Combo templates = findAll(dialog.getShell(), Combo.class).get(0);
		templates.select(templates.indexOf("Container"));
		// Selecting an item in code sends no event, so the selection event is fired by hand for
		// the page to see the new template.
		templates.notifyListeners(SWT.Selection, new Event());
		assertTrue(finish.isEnabled());
		finish.notifyListeners(SWT.Selection, new Event());

		IFile file = project.getFile("assets/main.qml");
		try (InputStream in = file.getContents()) {
			assertEquals("import bb.cascades 1.2\n\nContainer {\n}\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
		// The editor may become active after Finish returns, so this polls until the active
		// editor's input adapts to the new file, giving waitFor a limit of 10000.
		assertTrue(TestProjects.waitFor(() -> {
			IEditorPart editor = page.getActiveEditor();
			return editor != null && file.equals(editor.getEditorInput().getAdapter(IFile.class));
		}, 10000));
	}

	/**
	 * Walks depth first and collects the control itself, then its descendants in the order
	 * getChildren returns them, keeping only those of the given type.
	 */
	private static <T extends Control> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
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
}
