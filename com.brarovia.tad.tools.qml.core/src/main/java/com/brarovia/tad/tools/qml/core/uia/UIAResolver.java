package com.brarovia.tad.tools.qml.core.uia;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Resolves the asset URIs of a project against its assets root, the project folder "assets". An
 * asset URI has the form "asset:///images/a.png": its path is relative to the assets root, with the
 * selector folders left out. So "assets/images/a.png" is the default variant of that asset and
 * "assets/720x720/images/a.png" its variant for the selector "720x720" (see {@link Selector}).
 * Selector folders sit right below the assets root, or below each other.
 */
public class UIAResolver {

	/**
	 * The URI schemes of assets.
	 */
	public enum SchemeType {
		ASSET("asset"); //$NON-NLS-1$

		private final String scheme;

		private SchemeType(String scheme) {
			this.scheme = scheme;
		}

		public String getScheme() {
			return scheme;
		}
	}

	private final IProject project;

	/**
	 * @param project the project whose assets are resolved, or null for none
	 */
	public UIAResolver(IProject project) {
		this.project = project;
	}

	public List<SchemeType> getAvailableSchemes() {
		return Arrays.asList(SchemeType.values());
	}

	public boolean isRecognizableScheme(String scheme) {
		for (SchemeType type : SchemeType.values()) {
			if (type.getScheme().equals(scheme)) {
				return true;
			}
		}
		return false;
	}

	public String getDefaultScheme() {
		return SchemeType.ASSET.getScheme();
	}

	/**
	 * @return the handle of the assets folder, which may not exist yet; null without a project
	 */
	public IContainer getAssetsContainerRoot() {
		return project == null ? null : project.getFolder("assets"); //$NON-NLS-1$
	}

	public boolean isAssetsContainerRootValid() {
		IContainer root = getAssetsContainerRoot();
		return root != null && root.exists();
	}

	/**
	 * @param file a file handle, which need not exist
	 * @return the asset URI of the file, or null if it is not below the assets root
	 */
	public URI getURIfromFile(IFile file) {
		return toURI(file.getFullPath());
	}

	/**
	 * @return the asset URI of the asset, or null if it is not below the assets root
	 */
	public URI getURIfromAsset(IAsset asset) {
		return toURI(asset.getFullPath());
	}

	/**
	 * Resolves a URI written in a QML file. A URI without a scheme is taken relative to the folder
	 * of the file, even when its path starts with "/".
	 * 
	 * @return the asset URI, or null if the URI is not an asset URI or a relative URI in a file
	 *         below the assets root
	 */
	public URI resolveURI(IFile contextFile, URI uri) throws URISyntaxException {
		if (uri.getPath() == null) {
			return null;
		}
		IPath path;
		if (uri.getScheme() == null) {
			URI base = getURIfromFile(contextFile);
			if (base == null) {
				return null;
			}
			path = new Path(base.getPath()).removeLastSegments(1).append(new Path(uri.getPath()).makeRelative());
		} else if (isRecognizableScheme(uri.getScheme())) {
			path = new Path(uri.getPath());
		} else {
			return null;
		}
		return new URI(uri.getScheme() == null ? getDefaultScheme() : uri.getScheme(), "", path.makeAbsolute().toPortableString(), null); //$NON-NLS-1$
	}

	/**
	 * @return the variant of the asset that best fits the selectors: the one whose selector
	 *         folders all are among them, with the most selector folders. The default variant fits
	 *         any selectors. Null if there is no such variant.
	 */
	public IAsset getAsset(URI uri, Selector[] selectors) {
		IPath path = toPath(uri);
		List<Selector> given = Arrays.asList(selectors);
		IResource best = null;
		int bestCount = -1;
		if (path != null) {
			for (Map.Entry<IContainer, List<Selector>> variant : getVariantRoots().entrySet()) {
				IResource member = variant.getKey().findMember(path);
				if (member != null && given.containsAll(variant.getValue()) && variant.getValue().size() > bestCount) {
					best = member;
					bestCount = variant.getValue().size();
				}
			}
		}
		return best == null ? null : UIAUtils.createAsset(best);
	}

	/**
	 * @return all variants of the asset that can be used where the QML file is: those with no
	 *         selector that excludes a selector of the file, default variant first
	 */
	public List<IAsset> getAssetsForContextFile(IFile qmlFile, URI uri) {
		List<Selector> context = findSelectors(qmlFile.getLocation());
		List<IAsset> assets = new ArrayList<IAsset>();
		IPath path = toPath(uri);
		if (path != null) {
			for (Map.Entry<IContainer, List<Selector>> variant : getVariantRoots().entrySet()) {
				IResource member = variant.getKey().findMember(path);
				if (member != null && !excludes(variant.getValue(), context)) {
					assets.add(UIAUtils.createAsset(member));
				}
			}
		}
		return assets;
	}

	/**
	 * Lists the files, and the folders if asked, of all variants of the folder that the selectors
	 * do not exclude. An entry found in several variants is listed once per variant.
	 */
	public List<IAsset> getAssetsForFolderURI(URI folder, boolean includeFolders, List<Selector> selectors) throws CoreException {
		List<IAsset> assets = new ArrayList<IAsset>();
		IPath path = toPath(folder);
		if (path != null) {
			for (Map.Entry<IContainer, List<Selector>> variant : getVariantRoots().entrySet()) {
				IResource member = variant.getKey().findMember(path);
				if (member instanceof IContainer && !excludes(variant.getValue(), selectors)) {
					for (IResource child : ((IContainer) member).members()) {
						if (child.getType() == IResource.FILE || (includeFolders && child.getType() == IResource.FOLDER)) {
							assets.add(UIAUtils.createAsset(child));
						}
					}
				}
			}
		}
		return assets;
	}

	/**
	 * @param location a file system location, or null
	 * @return the selectors of the selector folders the location is in, or ANY_STATIC alone for a
	 *         default asset and for a location outside the assets root
	 */
	public List<Selector> findSelectors(IPath location) {
		IContainer root = getAssetsContainerRoot();
		IPath rootLocation = root == null ? null : root.getLocation();
		if (location != null && rootLocation != null && rootLocation.isPrefixOf(location)) {
			IPath folders = location.removeFirstSegments(rootLocation.segmentCount()).removeLastSegments(1);
			List<Selector> selectors = leadingSelectors(folders.segments());
			if (!selectors.isEmpty()) {
				return selectors;
			}
		}
		return Collections.singletonList(Selector.ANY_STATIC);
	}

	/**
	 * @return the selectors of the folder names, or an empty list if any of them is not a selector
	 *         folder
	 */
	public List<Selector> findSelectors(String[] folderNames) {
		List<Selector> selectors = leadingSelectors(folderNames);
		return selectors.size() == folderNames.length ? selectors : Collections.<Selector>emptyList();
	}

	private static List<Selector> leadingSelectors(String[] folderNames) {
		List<Selector> selectors = new ArrayList<Selector>();
		for (String name : folderNames) {
			Selector selector = Selector.forFolderName(name);
			if (selector == null) {
				break;
			}
			selectors.add(selector);
		}
		return selectors;
	}

	private static boolean excludes(List<Selector> variant, List<Selector> selectors) {
		for (Selector s : variant) {
			for (Selector t : selectors) {
				if (s.excludes(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The assets root and the selector folders below it, each with its selectors; the root, with
	 * none, comes first.
	 */
	private Map<IContainer, List<Selector>> getVariantRoots() {
		Map<IContainer, List<Selector>> roots = new LinkedHashMap<IContainer, List<Selector>>();
		if (isAssetsContainerRootValid()) {
			addVariantRoots(getAssetsContainerRoot(), Collections.<Selector>emptyList(), roots);
		}
		return roots;
	}

	private static void addVariantRoots(IContainer folder, List<Selector> selectors, Map<IContainer, List<Selector>> roots) {
		roots.put(folder, selectors);
		try {
			for (IResource member : folder.members()) {
				Selector selector = member.getType() == IResource.FOLDER ? Selector.forFolderName(member.getName()) : null;
				if (selector != null) {
					List<Selector> memberSelectors = new ArrayList<Selector>(selectors);
					memberSelectors.add(selector);
					addVariantRoots((IContainer) member, memberSelectors, roots);
				}
			}
		} catch (CoreException e) {
			QMLCorePlugin.warning(e);
		}
	}

	/**
	 * @return the asset URI of a workspace path, made of the path below the assets root without its
	 *         selector folders; null if the path is not below the root
	 */
	private URI toURI(IPath fullPath) {
		IContainer root = getAssetsContainerRoot();
		if (root == null || !root.getFullPath().isPrefixOf(fullPath)) {
			return null;
		}
		IPath path = fullPath.removeFirstSegments(root.getFullPath().segmentCount());
		path = path.removeFirstSegments(leadingSelectors(path.removeLastSegments(1).segments()).size());
		try {
			return new URI(getDefaultScheme(), "", path.makeAbsolute().toPortableString(), null); //$NON-NLS-1$
		} catch (URISyntaxException e) {
			QMLCorePlugin.warning(e);
			return null;
		}
	}

	/**
	 * @return the path of an asset URI relative to the assets root, or null for another URI
	 */
	private IPath toPath(URI uri) {
		return uri != null && isRecognizableScheme(uri.getScheme()) && uri.getPath() != null ? new Path(uri.getPath()).makeRelative() : null;
	}
}
