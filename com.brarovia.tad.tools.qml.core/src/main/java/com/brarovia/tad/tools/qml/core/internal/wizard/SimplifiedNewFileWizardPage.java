/*
 * Builds a wizard page with three rows (target folder text with a Browse button, file name text,
 * and a template combo) and creates a QML file from them. Each edit of either text field reruns
 * validatePageComplete, which sets the page prompt or error and returns the workspace path of the
 * file to create, or null; updateStatus turns that result into page completion. createNewFile runs
 * the same validation again, reads the selected template from the plugin bundle, puts the
 * project's Cascades version into it and writes it as a new workspace file. createControl must run
 * before the other methods, since they read the widgets it creates.
 */
package com.brarovia.tad.tools.qml.core.internal.wizard;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreHelpContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * New QML file wizard page for file name, target container and template selection. Can be
 * parametrised with target folder other than selected container to be initialized.
 */
public final class SimplifiedNewFileWizardPage extends WizardPage {

    // Will be used to pre-set the target folder when creating a new QML File
    private final String initialTargetFolderPath;

    private ComboViewer templateViewer;

    private Text targetText;

    private Text nameText;

    /**
     * initialTargetFolderPath may be null; the target field then starts empty and receives the
     * initial focus.
     */
    public SimplifiedNewFileWizardPage(String initialTargetFolderPath) {
        super("QML New File Wizard Page"); //$NON-NLS-1$
        this.initialTargetFolderPath = initialTargetFolderPath;
        setTitle("QML File");
        setDescription("Creates a new QML file");
    }

    @Override
    public void createControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        setControl(root);
        // Three columns per row: a label, the input, and a third cell holding either the Browse
        // button or a filler.
        root.setLayout(new GridLayout(3, false));
        { // Create help
            PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                    QMLCoreHelpContext.ID_NEW_QML_FILE_WIZARD_PAGE);
        }
        // Create target folder row
        {
            Label label = new Label(root, SWT.NONE);
            label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            label.setText("Target Folder:");

            targetText = new Text(root, SWT.SINGLE | SWT.BORDER);
            targetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // The initial path is not checked here; the updateStatus call after the listeners are
            // added validates it.
            if (initialTargetFolderPath != null) {
                targetText.setText(initialTargetFolderPath);
            }
            // Third column: browse button for target folder text, also
            // add listener to it to handle text selection.
            Button button = new Button(root, SWT.PUSH);
            button.setText("Browse");
            button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    chooseTargetFolderPath();
                }
            });
        }
        // Create file name row
        {
            Label label = new Label(root, SWT.NONE);
            label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            label.setText("File Name:");

            nameText = new Text(root, SWT.SINGLE | SWT.BORDER);
            nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Empty third column, for layout consistency
            Label filler = new Label(root, SWT.NONE);
            // Without this filler the template label would slide into the third cell of this row
            // and break the grid.
            filler.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        }
        // Create template selection row
        {
            Label label = new Label(root, SWT.NONE);
            label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            label.setText("Template:");

            templateViewer = new ComboViewer(root);
            templateViewer.getControl().setLayoutData(
                    new GridData(SWT.FILL, SWT.CENTER, true, false));

            templateViewer.setLabelProvider(new LabelProvider() {
                @Override
                public String getText(Object element) {
                    // The cast holds because the viewer input is FILE_TEMPLATES, so every element
                    // is a FileTemplate.
                    return ((QMLNewFileWizard.FileTemplate) element).displayName;
                }
            });
            templateViewer.setContentProvider(new ArrayContentProvider());
            templateViewer.setInput(QMLNewFileWizard.FILE_TEMPLATES);
            // Preselecting the first template means a template is chosen even if the user never
            // touches the combo.
            templateViewer.setSelection(new StructuredSelection(QMLNewFileWizard.FILE_TEMPLATES[0]));
        }
        {
            // Listeners are attached only after all widgets exist, because validation reads both
            // targetText and nameText; setting the initial path above happened before any listener
            // was registered.
            targetText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateStatus();
                }
            });
            nameText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateStatus();
                }
            });
            // Sets the first prompt or error and the initial completion state, since no modify
            // event has fired yet.
            updateStatus();
            // Set focus to the appropriate field, target container or file name
            getShell().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (targetText.getText().isEmpty()) {
                        targetText.setFocus();
                    } else {
                        nameText.setFocus();
                    }
                }
            });
        }
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private void updateStatus() {
        // The page is complete exactly when validation yields a path; the path itself is discarded
        // here.
        setPageComplete(validatePageComplete() != null);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: missing input sets a plain prompt
     * and clears the error, while invalid input clears the prompt and sets an error. Only when
     * every check passes are both cleared and the full file path returned.
     */
    private IPath validatePageComplete() {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Check for target folder string
        String targetPathName = targetText.getText();
        if (targetPathName == null || targetPathName.isEmpty()) {
            setMessage("Enter target folder path.");
            setErrorMessage(null);
            return null;
        }
        // The text is read as a portable path with '/' separators and resolved against the
        // workspace root.
        IPath targetPath = Path.fromPortableString(targetPathName);
        { // Check if folder exists
            IResource targetFolder = workspace.getRoot().findMember(targetPath);
            if (targetFolder == null) {
                setMessage(null);
                setErrorMessage("Target folder does not exist.");
                return null;
            }
            // Check if folder is alive and it is not a file
            if (!targetFolder.isAccessible()) {
                setMessage(null);
                setErrorMessage("Target folder is not accessible.");
                return null;
            }
            if (!(targetFolder instanceof IContainer)) {
                setMessage(null);
                setErrorMessage("Target is not a folder.");
                return null;
            }
            // A path resolving to the workspace root passes the container check above, so it is
            // rejected here to keep new files inside a project.
            if (targetFolder.equals(workspace.getRoot())) {
                setMessage(null);
                setErrorMessage("Target is not inside the project.");
                return null;
            }
            IContainer targetContainer = (IContainer) targetFolder;
            // Check for file name string
            String name = resolveFileName();
            if (name == null || name.isEmpty()) {
                setMessage("Enter file name.");
                setErrorMessage(null);
                return null;
            }
            // '.' at the beginning is not allowed
            if (name.startsWith(".")) { //$NON-NLS-1$
                setMessage(null);
                setErrorMessage("Cannot start with ."); //$NON-NLS-1$
                return null;
            }
            IStatus result = workspace.validateName(name, IResource.FILE);
            if (!result.isOK()) {
                setMessage(null);
                setErrorMessage(result.getMessage());
                return null;
            }

            // Names are compared ignoring case, so "Main.qml" clashes with an existing "main.qml",
            // and any member, folders included, counts. If members() fails, the trace is printed
            // and the name is treated as free.
            try {
                IResource[] members = targetContainer.members();
                if (members != null) {
                    for (int i = 0; i < members.length; i++) {
                        String existingName = members[i].getName();
                        if (name.equalsIgnoreCase(existingName)) {
                            setMessage(null);
                            setErrorMessage("File (" + existingName + ") already exist."); //$NON-NLS-1$ //$NON-NLS-2$
                            return null;
                        }
                    }
                }
            } catch (CoreException e) {
                e.printStackTrace();
            }
            // complete status
            setMessage(null);
            setErrorMessage(null);
            // Example: target "/proj/assets" and typed name "main" yield "/proj/assets/main.qml".
            return targetPath.append(name);
        }
    }

    /**
     * Examples: "main" becomes "main.qml", "main." becomes "main.qml", "Main.QML" stays as it is.
     * Null, empty and dot-leading input comes back unchanged so validation can report it.
     */
    private String resolveFileName() {
        String name = nameText.getText();
        if (name == null || name.isEmpty() || name.startsWith(".")) { //$NON-NLS-1$
            return name;
        }
        if (name.endsWith(".")) { //$NON-NLS-1$
            name = name + "qml"; //$NON-NLS-1$
        } else if (!name.toLowerCase().endsWith(".qml")) { //$NON-NLS-1$
            name = name + ".qml"; //$NON-NLS-1$
        }
        return name;
    }

    /**
     * The dialog starts at the current target only if it resolves to an accessible container,
     * otherwise at no selection. Writing the chosen path into targetText fires its modify
     * listener, which revalidates the page; a cancelled dialog leaves the field unchanged.
     */
    private void chooseTargetFolderPath() {
        IContainer targetContainer = null;
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Check for target folder string
        String targetPathName = targetText.getText();
        if (targetPathName != null && !targetPathName.isEmpty()) {
            IPath targetPath = Path.fromPortableString(targetPathName);
            // Check if folder exists
            IResource targetFolder = workspace.getRoot().findMember(targetPath);
            if (targetFolder != null) {
                // Check if folder is alive and it is not a file
                if (targetFolder.isAccessible() && targetFolder instanceof IContainer) {
                    targetContainer = (IContainer) targetFolder;
                }
            }
        }
        ContainerSelectionDialog dialog = new ContainerSelectionDialog(targetText.getShell(),
                targetContainer, false, "Choose target folder");
        dialog.open();
        Object[] result = dialog.getResult();
        if (result != null && result.length > 0 && result[0] instanceof IPath) {
            targetText.setText(((IPath) result[0]).toPortableString());
        }
    }

    /**
     * Reads the whole stream in 1024-char chunks with the platform default charset, then replaces
     * every occurrence of the placeholder with version. The finally block closes the reader, and
     * with it the source stream, even when reading fails.
     */
    private String replaceVersionInInputStream(InputStream source, String version) throws IOException {
        InputStreamReader isr = new InputStreamReader(source);
        char[] buf = new char[1024];
        int readLen = 0;
        StringBuilder sb = new StringBuilder();
        try {
            while ((readLen = isr.read(buf)) >= 0) {
                sb.append(buf, 0, readLen);
            }
            return sb.toString().replace("{{project.cascades.version}}", version); //$NON-NLS-1$
        } finally {
            isr.close();
        }
    }

    /**
     * Creates a file resource given the file name and template path. This file is
     * created in target folder.
     * 
     * @return the created file resource
     */
    public IFile createNewFile() {
        // Must only be called while the page is complete; otherwise validation returns null and
        // there is no path to create. The call also refreshes the page messages.
        IPath filePath = validatePageComplete();

        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);

        // Obtain file template path, default is the first template
        String selectedTemplatePath = getSelectedTemplatePath();
        try {
            InputStream templateInputStream = QMLCorePlugin.getDefault().getBundle().getEntry(selectedTemplatePath).openStream();
            // The version is looked up from the project that owns the new file's path; the file
            // itself does not exist yet.
            String cascadesVersion = SDKInfo.getCascadesVersion(file.getProject());
            String templateSource = replaceVersionInInputStream(templateInputStream, cascadesVersion);
            // getBytes uses the default charset, the same one the reader used to decode the
            // template.
            ByteArrayInputStream bais = new ByteArrayInputStream(templateSource.getBytes());
            // FORCE lets creation overwrite a file present on disk but unknown to the workspace.
            // Both IOException and CoreException are passed to QMLCorePlugin.error and its result
            // is thrown.
            file.create(bais, IResource.FORCE, null);
            return file;
        } catch (IOException e) {
            throw QMLCorePlugin.error(e);
        } catch (CoreException e) {
            throw QMLCorePlugin.error(e);
        }
    }

    /**
     * Uses the first element of a structured selection; an empty selection or a non-template
     * element falls back to the first template.
     */
    private String getSelectedTemplatePath() {
        ISelection selection = templateViewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) selection;
            Iterator<?> iterator = sel.iterator();
            if (iterator.hasNext()) {
                Object template = iterator.next();
                if (template instanceof QMLNewFileWizard.FileTemplate) {
                    return ((QMLNewFileWizard.FileTemplate) template).templatePath;
                }
            }
        }
        return QMLNewFileWizard.FILE_TEMPLATES[0].templatePath;
    }

}
