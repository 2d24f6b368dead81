/*
 * A resizable dialog for choosing where an archive's resources go. The user picks a destination
 * folder from the given targets, and the dialog lists any of the given resource paths that already
 * exist under that folder. When there are such clashes it also shows the replace and generate
 * checkboxes. createDialogArea builds the three sections before feeding the combo and selecting
 * its first entry, because that selection runs folderComboChanged, which needs every widget to
 * exist. okPressed copies the choices into result fields before the widgets are disposed, so
 * callers read them through the getters after open() returns OK.
 */
package com.brarovia.tad.tools.qml.core.internal.tmz;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreHelpContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ImporterDialog extends TrayDialog {
    /**
     * Turns a List input into the element array shown by both viewers; any other input yields null
     * instead of an array.
     */
    private static class ListContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof List) {
                List<?> list = (List<?>)inputElement;
                return list.toArray();
            }
            return null;
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    };

    /**
     * Candidate destinations shown in the combo, kept in the given order; the first one is
     * preselected.
     */
    private final List<TMZImporter.Target> folderList;
    /**
     * Paths relative to a destination folder that are checked for existing files whenever the
     * folder selection changes.
     */
    private final String[] resourcePaths;
    private Composite root;
    private ComboViewer folderComboViewer;
    private Label resourceLabel;
    private ListViewer resourceListViewer;
    private Button replaceCheck;
    private Button generateCheck;
    /**
     * Filled only by okPressed, so after a cancel the getters return null and false.
     */
    private TMZImporter.Target resultTarget;
    private boolean resultOverride;
    private boolean resultGenerate;

    public ImporterDialog(Shell parentShell, List<TMZImporter.Target> folderList, String[] resourcePaths) {
        super(parentShell);
        this.folderList = folderList;
        this.resourcePaths = resourcePaths;
        setHelpAvailable(true);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Import Resources Found in the TMZ File");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The default dialog area is a composite that the three sections below are added to in
        // order.
        root = (Composite)super.createDialogArea(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, QMLCoreHelpContext.ID_TMZ_IMPORTER_DIALOG);

        createFolderComposite();
        createResourceComposite();
        createGenerateComposite();

        // Setting the selection fires the combo's listener, so the clash list and checkboxes match
        // the first folder before the dialog first appears.
        folderComboViewer.setInput(folderList);
        if (!folderList.isEmpty()) {
            folderComboViewer.setSelection(new StructuredSelection(folderList.get(0)));
        }

        return root;
    }

    private void createFolderComposite() {
        Composite composite = new Composite(root, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout();
        layout.marginRight = 0;
        layout.marginLeft = 0;
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.SHADOW_IN);
        label.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        label.setText("Choose Folder for Resources:");

        // READ_ONLY stops free text, so every selection is one of the Target elements.
        folderComboViewer = new ComboViewer(composite, SWT.READ_ONLY);
        folderComboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        folderComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                folderComboChanged();
            }

        });
        // Each target is shown by the full workspace path of its folder, for example
        // /proj/assets/images.
        folderComboViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof TMZImporter.Target) {
                    TMZImporter.Target entry = (TMZImporter.Target)element;
                    return entry.getAssetsFolder().getFullPath().toString();
                } else {
                    return super.getText(element);
                }
            }
        });
        folderComboViewer.setContentProvider(new ListContentProvider());
    }

    private void createResourceComposite() {
        Composite composite = new Composite(root, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.marginRight = 0;
        layout.marginLeft = 0;
        composite.setLayout(layout);

        // WRAP lets the two-line notice break to the width the list gives the section.
        resourceLabel = new Label(composite, SWT.WRAP);
        GridData labelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        resourceLabel.setLayoutData(labelGridData);
        resourceLabel.setText("The following resources already exist in the project.\nIt might be the same files or it can be just coincidence.");

        resourceListViewer = new ListViewer(composite, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
        GridData listGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Sized by font metrics to about 60 characters wide and 5 rows high, while FILL lets it
        // grow when the dialog is resized.
        listGridData.widthHint = convertWidthInCharsToPixels(60);
        listGridData.heightHint = convertHeightInCharsToPixels(5);
        resourceListViewer.getList().setLayoutData(listGridData);
        resourceListViewer.setContentProvider(new ListContentProvider());

        replaceCheck = new Button(composite, SWT.CHECK);
        replaceCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        replaceCheck.setText("Replace these resources in the project structure");
        // Replacing existing files is the default; the user must clear this to keep them.
        replaceCheck.setSelection(true);
    }

    private void createGenerateComposite() {
        Composite composite = new Composite(root, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout();
        layout.marginRight = 0;
        layout.marginLeft = 0;
        composite.setLayout(layout);

        generateCheck = new Button(composite, SWT.CHECK);
        generateCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        generateCheck.setText("Generate a new code for the resources");
        generateCheck.setSelection(false);
    }

    /**
     * Returns the first selected element cast to Target, or null when nothing is selected.
     */
    private TMZImporter.Target getSelectedTarget() {
        ISelection sel = folderComboViewer.getSelection();
        if (sel instanceof IStructuredSelection) {
            return (TMZImporter.Target)((IStructuredSelection)sel).getFirstElement();
        } else {
            return null;
        }
    }

    /**
     * Recomputes which resources would overwrite existing files in the chosen folder, and shows
     * the clash widgets only when there is at least one.
     */
    private void folderComboChanged() {
        TMZImporter.Target target = getSelectedTarget();

        List<String> clash = new ArrayList<String>();
        if (target != null) {
            for (String resourcePath : resourcePaths) {
                // Each path is resolved against the chosen folder, so "images/a.png" under
                // /proj/assets is checked as /proj/assets/images/a.png.
                Path path = new Path(resourcePath);
                IFile file = target.getAssetsFolder().getFile(path);
                if (file.exists()) {
                    clash.add(resourcePath);
                }
            }
        }
        boolean isClash = !clash.isEmpty();
        // With no clash the notice, list and both checkboxes are hidden together.
        resourceLabel.setVisible(isClash);
        resourceListViewer.getList().setVisible(isClash);
        replaceCheck.setVisible(isClash);
        generateCheck.setVisible(isClash);
        resourceListViewer.setInput(clash);
    }

    @Override
    protected void okPressed() {
        // A hidden checkbox counts as true. Without clashes, replacing is harmless and code
        // generation is always requested. With clashes the user's ticks decide, and generation is
        // off unless ticked.
        resultTarget = getSelectedTarget();
        resultOverride = !replaceCheck.isVisible() || replaceCheck.getSelection();
        resultGenerate = !generateCheck.isVisible() || generateCheck.getSelection();
        super.okPressed();
    }

    /**
     * Valid only after open() has returned OK; the target may still be null if no folder was
     * selected.
     */
    public TMZImporter.Target getTarget() {
        return resultTarget;
    }

    public boolean getOverrideResources() {
        return resultOverride;
    }

    public boolean getGenerateCode() {
        return resultGenerate;
    }
}
