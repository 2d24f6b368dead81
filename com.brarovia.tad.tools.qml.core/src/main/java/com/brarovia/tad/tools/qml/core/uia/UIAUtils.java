package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Helpers for assets.
 */
public class UIAUtils {

	private UIAUtils() {
	}

	/**
	 * @param resource a file or folder handle; it may refer to a resource that does not exist in
	 *            the workspace yet
	 * @return the asset backed by the resource
	 */
	public static IAsset createAsset(final IResource resource) {
		return new ResourceAsset(resource);
	}

	private static final class ResourceAsset implements IAsset {
		private final IResource resource;

		ResourceAsset(IResource resource) {
			this.resource = resource;
		}

		@Override
		public String getName() {
			return resource.getName();
		}

		@Override
		public IPath getFullPath() {
			return resource.getFullPath();
		}

		@Override
		public IPath getLocation() {
			return resource.getLocation();
		}

		@Override
		public IProject getProject() {
			return resource.getProject();
		}

		@Override
		public boolean exists() {
			return resource.exists();
		}

		@Override
		public boolean isFile() {
			return resource.getType() == IResource.FILE;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ResourceAsset && resource.equals(((ResourceAsset) obj).resource);
		}

		@Override
		public int hashCode() {
			return resource.hashCode();
		}
	}
}
