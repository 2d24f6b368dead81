/*
 * Represents a workspace IFile as an IInputFile, wrapping it in a FileEditorInput once at
 * construction. The project, existence and location all come from the file itself, and a null file
 * makes each return null or false. isResource is always true, even then.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class ResourceInputFile implements IInputFile {

    private final IFile file;

    private final IEditorInput editorInput;

    ResourceInputFile(IFile file) {
        this.file = file;
        editorInput = resolveEditorInput();
    }

    public IProject getProject() {
        if (file == null) {
            return null;
        }
        return file.getProject();
    }

    public IEditorInput getEditorInput() {
        return editorInput;
    }

    private IEditorInput resolveEditorInput() {
        if (file == null) {
            return null;
        }
        return new FileEditorInput(file);
    }

    public boolean exists() {
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    public IPath getAbsolutePath() {
        if (file == null) {
            return null;
        }
        return file.getLocation();
    }

    public boolean isResource() {
        return true;
    }

    public IFile getWorkspaceFile() {
        return file;
    }

    @Override
    public String toString() {
        if (file == null) {
            return super.toString();
        }
        IPath location = file.getLocation();
        // Uses the file-system location when there is one; otherwise falls back to the
        // workspace-relative full path.
        return location != null ? location.toOSString() : file.getFullPath().toString();
    }
}
