package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.internal.model.DocumentInputFile;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.editors.text.ILocationProviderExtension;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class FileUtil {
    /**
     * Resolves the given <code>fileObj</code> into an {@link IPath}, using the
     * location of an {@link IFile} or the absolute path of a {@link File}.
     * 
     * @param fileObj
     *            an object that can be resolved by {@link #resolveFile(Object)}
     * @return the path or null if the object cannot be resolved
     */
    public static IPath resolvePath(Object fileObj) {
        Object file = resolveFile(fileObj);
        if (file != null) {
            // resolveFile only ever returns an IFile, a File or null, so any non-null result that
            // is not an IFile is a File.
            if (file instanceof IFile) {
                return ((IFile)file).getLocation();
            } else {
                return new Path(((File)file).getAbsolutePath());
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves a <code>Object</code> into a <code>IFile</code>, <code>File</code> or null.
     * The input <code>Object</code> is expected to be an <code>IAdaptable</code>, e.g. an editor input.
     * If <code>null</code> is returned it cannot be resolved to any of these types.
     */
    public static Object resolveFile(Object fileOrEditorInput) {
        if (!(fileOrEditorInput instanceof IAdaptable)) return null;
        IAdaptable adaptable = (IAdaptable) fileOrEditorInput;
        // The workspace IFile adapter is tried first, so an input backed by a workspace resource
        // resolves to an IFile even if it also offers a location provider.
        IFile iFile = adaptable.getAdapter(IFile.class);
        if (iFile != null) {
            return iFile;
        }
        ILocationProvider location = adaptable.getAdapter(ILocationProvider.class);
        // The URI form is preferred when the provider supports it; otherwise the plain path from
        // getPath is used.
        if (location instanceof ILocationProviderExtension) {
            URI uri = ((ILocationProviderExtension) location).getURI(fileOrEditorInput);
            if (uri != null && URIUtil.toPath(uri) != null) {
                return URIUtil.toPath(uri).toFile();
            }
        }
        if (location != null && location.getPath(fileOrEditorInput) != null) {
            return location.getPath(fileOrEditorInput).toFile();
        }

        return null;
    }

    /**
     * Resolves an Object to an {@link IFile} or null if the given object
     * cannot be resolved to an {@link IFile}.
     * 
     * @param fileOrEditor an object
     * @return an IFile or null
     */
    public static IFile resolveResource(Object fileOrEditor) {
        // An IFile is returned as it is, before any adapter lookup.
        if (fileOrEditor instanceof IFile) {
            return (IFile)fileOrEditor;
        }
        if (!(fileOrEditor instanceof IAdaptable)) return null;
        IAdaptable adaptable = (IAdaptable) fileOrEditor;
        return adaptable.getAdapter(IFile.class);
    }

    /**
     * Converts a DocumentInputFile, IFile, File, IEditorInput or IInputFile into an editor input;
     * any other object, including null, gives null. The checks run in order, so an object that is
     * also an IEditorInput is returned itself rather than wrapped.
     */
    public static IEditorInput resolveEditorInput(Object fileOrEditorInput) {
        IEditorInput editorInput = null;
        if (fileOrEditorInput instanceof DocumentInputFile) {
            editorInput = (DocumentInputFile)fileOrEditorInput;
        } else if (fileOrEditorInput instanceof IFile) {
            editorInput = new FileEditorInput((IFile) fileOrEditorInput);
        } else if (fileOrEditorInput instanceof File) {
            IFileSystem fileSystem = EFS.getLocalFileSystem();
            // A java.io.File is wrapped as a local file system store, so files outside the
            // workspace can still get an editor input.
            IFileStore fileStore = fileSystem.getStore(new Path(((File)fileOrEditorInput).getAbsolutePath()));
            editorInput = new FileStoreEditorInput(fileStore);
        } else if (fileOrEditorInput instanceof IEditorInput) {
            editorInput = (IEditorInput) fileOrEditorInput;
        } else if (fileOrEditorInput instanceof IInputFile) {
            editorInput = ((IInputFile)fileOrEditorInput).getEditorInput();
        }
        return editorInput;
    }
}
