/*
 * Represents a local file outside the workspace as an IInputFile. In the constructor, the file's
 * absolute path is wrapped in a FileStoreEditorInput backed by the local EFS file system. It has
 * no project and no workspace file, isResource is always false, and a null file yields a null
 * editor input, null path, false exists and Object's toString.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class FileStoreInputFile implements IInputFile {
    private final File file;
    private final IEditorInput editorInput;

    FileStoreInputFile(File file) {
        this.file = file;
        editorInput = resolveEditorInput();
    }

    public IProject getProject() {
        return null;
    }

    public boolean exists() {
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    private IEditorInput resolveEditorInput() {
        if (file == null) {
            return null;
        }
        IFileSystem localFileSystem = EFS.getLocalFileSystem();
        // The store is looked up by absolute path, so a relative File resolves against the process
        // working directory.
        IFileStore fileStore = localFileSystem.getStore(new Path(file
                .getAbsolutePath()));
        return new FileStoreEditorInput(fileStore);
    }

    public IEditorInput getEditorInput() {
        return editorInput;
    }

    public IPath getAbsolutePath() {
        if (file == null) {
            return null;
        }
        return new Path(file.getAbsolutePath());
    }

    public boolean isResource() {
        return false;
    }

    public IFile getWorkspaceFile() {
        return null;
    }

    @Override
    public String toString() {
        if (file == null) {
            return super.toString();
        }
        return file.getAbsolutePath();
    }
}
