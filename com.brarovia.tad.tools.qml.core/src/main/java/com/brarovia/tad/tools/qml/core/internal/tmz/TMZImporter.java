/*
 * Imports the resources of a TMZ archive into an Eclipse project and inserts generated QML into
 * the editor. performForTransferData locates the project and text widget. performForFile lists the
 * archive's resources and opens ImporterDialog, offering every folder under the assets root as a
 * target. perform then writes the files through the archive tool and returns its snippet. Files
 * are written only when code generation is requested. The assets root comes from the project's
 * file indexer, falling back to the project itself. Checked exceptions from the archive tool and
 * the workspace are rethrown wrapped in RuntimeException.
 */
package com.brarovia.tad.tools.qml.core.internal.tmz;

import com.brarovia.tad.tools.qml.QMLAPI;
import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerGenerator;
import org.xml.sax.SAXException;

import rim.tmzexporter.Main;
import rim.tmzexporter.OutputDescriptor;

public class TMZImporter {
    /**
     * Imports the given TMZ file into the editor's project and inserts the
     * generated snippet, if any, into the editor's text.
     */
    public static void performForTransferData(IQMLEditor editor, String tmzPath) {
        // A null path, a file without a project, or an editor without a text viewer each make this
        // return without showing anything.
        if (tmzPath != null) {
            IQMLModelContext context = editor.getContext();
            IProject project = context.getInputFile().getProject();
            if (project != null) {
                ISourceViewer viewer = editor.getTextViewer();
                if (viewer != null) {
                    StyledText widget = viewer.getTextWidget();
                    // The editor widget's shell becomes the dialog's parent; the returned snippet
                    // replaces the widget's current selection.
                    String textToInsert = TMZImporter.performForFile(widget.getShell(), tmzPath, project, context);
                    if (textToInsert != null) {
                        widget.insert(textToInsert);
                    }
                }
            }
        }
    }

    /**
     * UI part. Responsible for obtaining target folder and performance options.
     */
    private static String performForFile(Shell shell, String tmzPath, IProject project, IQMLModelContext context) {
        String[] resourcePaths;
        try {
            resourcePaths = Main.listAvailableResources(new File(tmzPath));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
        // A null listing becomes an empty array, so the dialog's clash loop simply finds nothing.
        if (resourcePaths == null) {
            resourcePaths = new String[0];
        }
        List<Target> folderList = gatherTargetFolders(project);
        ImporterDialog dialog = new ImporterDialog(shell, folderList, resourcePaths);
        // A cancel, or an OK with no folder selected, returns null and nothing is imported or
        // inserted.
        if (dialog.open() == Window.OK) {
            TMZImporter.Target target = dialog.getTarget();
            if (target != null) {
                return perform(tmzPath, target.getAssetsFolder(), dialog.getOverrideResources(), dialog.getGenerateCode(), context);
            }
        }
        return null;
    }

    private static String perform(
            String tmzPath,
            final IContainer assetsFolder,
            final boolean override,
            boolean generate,
            final IQMLModelContext context)
    {
        // Without generate, no file is extracted and null is returned.
        if (generate) {
            final IProgressMonitor progressMonitor = new NullProgressMonitor();
            // for the current context, create the BlackBerry URI corresponding to the assets folder
            UIAResolver uia = context.readAccess(new Callable<UIAResolver>() {
                @Override
                public UIAResolver call() {
                    return context.getSnapshot().getUIAResolver();
                }
            });
            String snippet = null;
            try {
                // The resolver maps files rather than folders, so a placeholder file name is
                // resolved and its 5 characters are cut off. For example, ".../images/dummy"
                // becomes the folder prefix ".../images/".
                URI uri = uia.getURIfromFile(assetsFolder.getFile(new Path("dummy")));
                // If the folder has no URI, the snippet stays null and no files are written.
                if (uri != null) {
                    String prefix = uri.toString();
                    // get rid of dummy file name
                    prefix = prefix.substring(0, prefix.length() - 5);
                    snippet = Main.generateSnippet(Main.ExportTypes.QML, new File(tmzPath), prefix, new OutputDescriptor() {
                        @Override
                        public void createFile(String filePath, InputStream inputStream) {
                            IPath path = new Path(filePath);
                            try {
                                IFile file = assetsFolder.getFile(path);
                                // Paths that resolve outside the assets folder, for example
                                // through "..", are skipped.
                                if (!assetsFolder.getFullPath().isPrefixOf(file.getFullPath())) {
                                    return;
                                }
                                // An existing file is left untouched unless override is set, in
                                // which case it is deleted and recreated.
                                if (file.exists()) {
                                    if (!override) {
                                        return;
                                    }
                                    file.delete(true, progressMonitor);
                                }
                                // Creates any missing parent folders so that create does not fail
                                // on a new subdirectory.
                                new ContainerGenerator(file.getParent().getFullPath()).generateContainer(progressMonitor);
                                file.create(inputStream, IResource.FORCE, progressMonitor);
                            } catch (CoreException ex) {
                                throw new RuntimeException(ex);
                            } finally {
                                // The stream is closed on every path out, including the early
                                // returns and a CoreException.
                                try {
                                    inputStream.close();
                                } catch (IOException ex) {
                                    // ignore
                                }
                            }
                        }
                    });

                }
                return snippet;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (SAXException ex) {
                throw new RuntimeException(ex);
            } catch (ParserConfigurationException ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    /**
     * A destination folder offered in the dialog; it can be built only by the gathering code
     * below, from the assets root and one folder at or under it.
     */
    public static class Target {
        private final IContainer assetsFolder;

        private Target(IContainer rootFolder, IContainer assetsFolder) {
            IPath rootPath = rootFolder.getFullPath();
            IPath assetsPath = assetsFolder.getFullPath();
            // Checks that the folder lies under the root, but only when assertions are enabled.
            assert rootPath.isPrefixOf(assetsPath);
            this.assetsFolder = assetsFolder;
        }

        public IContainer getAssetsFolder() {
            return assetsFolder;
        }
    }

    /**
     * Lists the assets root followed by all of its nested folders.
     */
    private static List<Target> gatherTargetFolders(IProject project) {
        List<Target> targets = new ArrayList<Target>();
        IContainer assetsFolder = getAssetsFolder(project);
        gatherFolder(assetsFolder, assetsFolder, targets);
        return targets;
    }

    /**
     * Uses the indexer's assets root only when it is reported valid, is non-null and exists;
     * otherwise the whole project is the root.
     */
    private static IContainer getAssetsFolder(IProject project) {
        IFileIndexer indexer = QMLAPI.getFileIndexerManager().getProjectIndexer(project);
        if (indexer != null) {
            UIAResolver uia = indexer.getSnapshot().getUIAResolver();
            if (uia.isAssetsContainerRootValid()) {
                IContainer assetsFolder = uia.getAssetsContainerRoot();
                if (assetsFolder != null && assetsFolder.exists()) {
                    return assetsFolder;
                }
            }
        }
        return project;
    }

    /**
     * Adds innerFolder before its subfolders, recursing depth-first. An assets folder with
     * images/icons and sounds yields, in member order, assets, images, icons and sounds.
     */
    private static void gatherFolder(
            IContainer rootFolder,
            IContainer innerFolder,
            List<TMZImporter.Target> targets)
    {
        targets.add(new TMZImporter.Target(rootFolder, innerFolder));
        IResource[] members;
        try {
            members = innerFolder.members();
        } catch (CoreException ex) {
            throw new RuntimeException(ex);
        }
        for (IResource member : members) {
            // Only folders are descended into; files and other resources are ignored.
            if (member instanceof IFolder) {
                gatherFolder(rootFolder, (IFolder)member, targets);
            }
        }
    }

    /**
     * A path with no segments, such as the root, is never a TMZ file.
     */
    public static boolean isTMZFile(IPath filePath) {
        String lastSegment = filePath.lastSegment();
        if (lastSegment == null) {
            return false;
        }
        return isTMZFile(lastSegment);
    }

    /**
     * Case-insensitive suffix test, so "Theme.TMZ" and "theme.tmz.zip" both match.
     */
    static boolean isTMZFile(String fileName) {
        return fileName.toLowerCase().endsWith(".tmz") ||
              fileName.toLowerCase().endsWith(".tmz.zip");
    }
}
