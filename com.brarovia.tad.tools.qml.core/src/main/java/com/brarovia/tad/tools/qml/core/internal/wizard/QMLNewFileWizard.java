/*
 * Eclipse new-file wizard. init records the workbench and derives a starting folder from the
 * selection; addPages passes that folder to a single SimplifiedNewFileWizardPage; performFinish
 * asks the page to create the file. On success it schedules work on the UI thread that reveals the
 * file in every open navigator view and opens it in the QML editor, and the wizard closes. The
 * calls must run in that order, because each reads a field the previous one set.
 */
package com.brarovia.tad.tools.qml.core.internal.wizard;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.FileEditorInput;

/**
 * A wizard that creates a new QML file within a project from a template and
 * opens it in the QML editor.
 * 
 */

public class QMLNewFileWizard extends Wizard implements INewWizard
{
    /**
     * Pairs a label with the resource path of the QML template it stands for.
     */
    static final class FileTemplate
    {
        final String displayName;
        final String templatePath;

        FileTemplate(final String displayName, final String templatePath)
        {
            this.displayName = displayName;
            this.templatePath = templatePath;
        }
    }

    /**
     * Template choices in display order.
     */
    static final FileTemplate[] FILE_TEMPLATES =
    {
            new FileTemplate("Page", "resources/file/page.qml"),
            new FileTemplate("Dialog", "resources/file/dialog.qml"),
            new FileTemplate("Sheet", "resources/file/sheet.qml"),
            new FileTemplate("NavigationPane", "resources/file/navigationpane.qml"),
            new FileTemplate("Container", "resources/file/container.qml"),
            new FileTemplate("Hello World", "resources/file/helloworld.qml"),
    };

    private IWorkbench workbench;
    /**
     * Portable workspace-full path, or null when the selection gives no accessible resource.
     */
    private String initialTargetFolderPath;
    private SimplifiedNewFileWizardPage newFileWizardPage;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        this.workbench = workbench;
        this.initialTargetFolderPath = resolvePathFromSelection(selection);
        setWindowTitle("New QML File");
    }

    private static String resolvePathFromSelection(final IStructuredSelection selection)
    {
        // Only the first element of the selection is considered
        final Iterator<?> it = selection.iterator();
        if (it.hasNext())
        {
            final Object object = it.next();
            IResource resource = null;
            if (object instanceof IResource)
            {
                resource = (IResource) object;
            }
            else if (object instanceof IAdaptable)
            {
                resource = ((IAdaptable) object).getAdapter(IResource.class);
            }
            if (resource != null)
            {
                // Selecting a file targets its folder; for example, /proj/ui/main.qml gives
                // /proj/ui.
                if (resource.getType() == IResource.FILE)
                {
                    resource = resource.getParent();
                }
                // Closed or missing resources produce null, so the page starts without a folder.
                if (resource.isAccessible())
                {
                    return resource.getFullPath().toPortableString();
                }
            }
        }
        return null;
    }

    @Override
    public void addPages()
    {
        newFileWizardPage = new SimplifiedNewFileWizardPage(initialTargetFolderPath);
        addPage(newFileWizardPage);
        super.addPages();
    }

    @Override
    public boolean performFinish()
    {
        final IFile file = newFileWizardPage.createNewFile();
        if (file != null)
        {
            // Looked up now and captured by the runnable, which runs later.
            final IWorkbenchPage activePage = SWTUtil.getActivePage(workbench);
            
            // asyncExec returns at once, so performFinish can return true and the dialog can close
            // before the reveal and the editor open happen on the UI thread.
            workbench.getDisplay().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    for (IViewReference viewReference : activePage.getViewReferences())
                    {
                        // Passing false skips views that have not been created yet instead of
                        // restoring them.
                        IViewPart view = viewReference.getView(false);
                        
                        if (view == null) continue;
                        
                        // Only views that adapt to CommonNavigator get the file revealed; all
                        // others are skipped.
                        CommonNavigator navigator = view.getAdapter(CommonNavigator.class);
                        
                        if (navigator == null) continue;
                        
                        navigator.selectReveal(new StructuredSelection(file));
                    }
                    
                    // open editor
                    try
                    {
                        activePage.openEditor(new FileEditorInput(file), QMLCorePlugin.ID_EDITOR_QML);
                    }
                    catch (PartInitException e)
                    {
                        // If the editor fails to open, the file still exists and the wizard has
                        // already closed; the error is only printed.
                        e.printStackTrace();
                    }
                }
            });
            
            return true;
        }
        // Returning false keeps the wizard open when the page produced no file.
        return false;
    }
}
