package com.brarovia.tad.tools.qml.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;

/**
 * The file a QML model is read from: a workspace file, a file outside the workspace, an editor
 * input or a bare document.
 */
public interface IInputFile {

	/**
	 * Null when the file is not in the workspace.
	 */
	IProject getProject();

	/**
	 * The editor input that opens this file, or null.
	 */
	IEditorInput getEditorInput();

	boolean exists();

	/**
	 * The location on the local file system, or null when there is none.
	 */
	IPath getAbsolutePath();

	/**
	 * True when the input stands for a workspace resource.
	 */
	boolean isResource();

	/**
	 * Null outside the workspace.
	 */
	IFile getWorkspaceFile();
}
