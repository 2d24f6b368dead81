/*
 * Adapts an editor input to IInputFile by resolving it once, in the constructor, to a workspace
 * IFile and a local java.io.File. exists, getAbsolutePath and toString all try the workspace file
 * first and use the local file only when there is no workspace file. The project comes from the
 * workspace file alone, so inputs outside the workspace have none.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.editors.text.ILocationProviderExtension;

/**
 * Wraps an {@link IEditorInput} to present an {@link IInputFile}.
 */
public class EditorInputFile implements IInputFile {

	private final IEditorInput input;
	private final IFile iFile;
	private final File file;

	EditorInputFile(IEditorInput input) {
		this.input = input;
		// Both lookups run once here and the results are final, so later changes to what the input
		// adapts to are not seen.
		iFile = resolveWorkspaceFile();
		file = resolveJavaIOFile();
	}

	public IProject getProject() {
		if (iFile != null) {
			return iFile.getProject();
		} else {
			return null;
		}
	}

	public IEditorInput getEditorInput() {
		return input;
	}

	public boolean exists() {
		IFile wFile = getWorkspaceFile();
		if (wFile != null) {
			return wFile.exists();
		} else {
			File ioFile = getJavaIOFile();
			if (ioFile != null) {
				return ioFile.exists();
			}
		}
		return false;
	}

	private IFile resolveWorkspaceFile() {
		if (input != null) {
			return input.getAdapter(IFile.class);
		}
		return null;
	}

	private File resolveJavaIOFile() {
		if (input == null)
			return null;
		ILocationProvider locationProvider = input
				.getAdapter(ILocationProvider.class);
		if (locationProvider == null)
			return null;
		// A URI from ILocationProviderExtension is preferred; a missing extension or null URI
		// falls back to the provider's plain path, and a null path yields null.
		if (locationProvider instanceof ILocationProviderExtension) {
			URI locURI = ((ILocationProviderExtension) locationProvider)
					.getURI(input);
			if (locURI != null)
				return URIUtil.toPath(locURI).toFile();
		}
		IPath localPath = locationProvider.getPath(input);
		return localPath != null ? localPath.toFile()
				: null;
	}

	private File getJavaIOFile() {
		return file;
	}

	public IPath getAbsolutePath() {
		if (input == null) {
			return null;
		}

		IFile wFile = getWorkspaceFile();
		if (wFile != null) {
			// When a workspace file exists its location is returned even if null, and the local
			// file is not consulted.
			return wFile.getLocation();
		} else {

			File ioFile = getJavaIOFile();
			if (ioFile != null) {
				return new Path(ioFile.getAbsolutePath());
			}
		}

		return null;
	}

	public boolean isResource() {
		if (input == null) {
			return false;
		} else {
			IFile wFile = getWorkspaceFile();
			if (wFile != null) {
				return true;
			}
		}
		return false;
	}

	public IFile getWorkspaceFile() {
		return iFile;
	}

	public String toString() {
		if (input != null) {
			IFile wFile = getWorkspaceFile();
			if (wFile != null) {
				IPath path = wFile.getLocation();
				// A workspace file with no location prints the literal text "null"; with neither
				// file, or a null input, Object's form is used.
				return path != null ? path.toOSString() : "null";
			} else {
				File ioFile = getJavaIOFile();
				if (ioFile != null) {
					return ioFile.getAbsolutePath();
				}
			}
		}
		return super.toString();
	}
}
