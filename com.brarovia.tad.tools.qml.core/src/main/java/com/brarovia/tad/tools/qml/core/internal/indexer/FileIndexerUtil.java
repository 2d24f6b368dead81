package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Tells which files the indexer and the asset checks deal with.
 */
public class FileIndexerUtil {

	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private static final List<String> SOURCE_EXTENSIONS = Arrays.asList("qml", "js"); //$NON-NLS-1$ //$NON-NLS-2$

	private FileIndexerUtil() {
	}

	public static boolean isQMLComponentFile(IFile file) {
		return isQMLComponentFile(file.getFullPath());
	}

	public static boolean isQMLComponentFile(IPath path) {
		return "qml".equalsIgnoreCase(path.getFileExtension()); //$NON-NLS-1$
	}

	/**
	 * True for a file of the project below the resolver's assets root.
	 */
	public static boolean isIndexedAsset(IFile file, IProject project, UIAResolver resolver) {
		IContainer root = resolver.getAssetsContainerRoot();
		return project != null && project.equals(file.getProject()) && root != null && root.getFullPath().isPrefixOf(file.getFullPath());
	}

	public static boolean isImageFile(IFile file) {
		return isImageFile(file.getFullPath());
	}

	public static boolean isImageFile(IPath path) {
		String extension = path.getFileExtension();
		return extension != null && IMAGE_EXTENSIONS.contains(extension.toLowerCase());
	}

	/**
	 * True for images, QML and JavaScript files and the file types the tools register.
	 */
	public static boolean isTrackedAssetFileByExtension(IFile file) {
		String extension = file.getFileExtension();
		if (extension == null) {
			return false;
		}
		Collection<String> registered = QMLCorePlugin.getRegisteredFileTypes();
		return isImageFile(file) || SOURCE_EXTENSIONS.contains(extension.toLowerCase()) || (registered != null && registered.contains(extension));
	}

	/**
	 * False for a file in a hidden folder, or hidden itself, such as ".settings/x.prefs".
	 */
	public static boolean isTrackedFileByPath(IFile file) {
		for (String segment : file.getProjectRelativePath().segments()) {
			if (segment.startsWith(".")) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}
}
