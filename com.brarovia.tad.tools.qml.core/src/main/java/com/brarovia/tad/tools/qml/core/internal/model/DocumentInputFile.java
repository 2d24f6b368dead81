/*
 * Presents an in-memory IDocument as both an editor input and an IInputFile with no file behind
 * it. No project, path, workspace file or persistable form exists, exists() is false, and the name
 * and tooltip are empty. Only the document is kept, and it is reached through getAdapter.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class DocumentInputFile implements IEditorInput, IInputFile {
	private final IDocument document;

	public DocumentInputFile(IDocument document) {
		this.document = document;
	}

	public IProject getProject() {
		return null;
	}

	public IEditorInput getEditorInput() {
		return this;
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		// isAssignableFrom matches the requested type and its supertypes, so a request for
		// IEditorInput or Object returns this. The IEditorInput test runs first, so it takes
		// precedence for any shared supertype.
		if (adapter != null) {
			if (adapter.isAssignableFrom(IEditorInput.class)) {
				return this;
			} else if (adapter.isAssignableFrom(IDocument.class)) {
				return document;
			}
		}
		return null;
	}

	public boolean exists() {
		return false;
	}

	public IPath getAbsolutePath() {
		return null;
	}

	public boolean isResource() {
		return false;
	}

	@Override
	public int hashCode() {
		// The hash follows the document itself, not its text, so it stays the same across edits. The
		// document must be non-null.
		return document.hashCode();
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.getMissingImageDescriptor();
	}

	public String getName() {
		return ""; //$NON-NLS-1$
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return ""; //$NON-NLS-1$
	}

	public IFile getWorkspaceFile() {
		return null;
	}
}
