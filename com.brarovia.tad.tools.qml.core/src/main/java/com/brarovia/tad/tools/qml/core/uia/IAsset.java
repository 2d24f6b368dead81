package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * A file or folder asset. It is backed by a workspace resource that may not exist yet. Two assets
 * are equal when they stand for the same resource.
 */
public interface IAsset {

	/**
	 * @return the last segment of the path
	 */
	String getName();

	/**
	 * @return the workspace path, as IResource.getFullPath()
	 */
	IPath getFullPath();

	/**
	 * @return the file system path, as IResource.getLocation()
	 */
	IPath getLocation();

	/**
	 * @return the project of the asset, or null
	 */
	IProject getProject();

	boolean exists();

	/**
	 * @return true for a file, false for a folder
	 */
	boolean isFile();
}
