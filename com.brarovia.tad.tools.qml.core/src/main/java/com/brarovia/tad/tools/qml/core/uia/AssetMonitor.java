package com.brarovia.tad.tools.qml.core.uia;

import com.brarovia.tad.tools.qml.QMLAPI;
import com.brarovia.tad.tools.qml.core.QMLNature;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;

/**
 * UIA Asset Monitor Class. Watches the asset files of QML projects and
 * maintains the asset problem markers.
 */
public class AssetMonitor {
	private static AssetResourceChangeListener listener;
	private static IPropertyChangeListener propertyChangeListener;
	public final static String ASSET_PROBLEM_MARKER = "com.brarovia.tad.tools.qml.core.Asset_Problem";
	
	public static final String ASSET_PROBLEM_MARKER_LEVEL_ASSETS = "Assets";
	public static final String ASSET_PROBLEM_MARKER_LEVEL_RESOURCE = "Resource";
	public static final String ASSET_PROBLEM_MARKER_JOB_NAME = "AssetMonitor";
	/**
	 * Names are lower-cased before matching, so every entry here must be written in lower case,
	 * e.g. "^\\.ds_store$" catches ".DS_Store".
	 */
	public static final String ASSET_PROBLEM_EXCLUDED_FILE_FILTER =  ".*~$|^#.*#$|.*\\.#.*$|^%.*%|.*\\._.*$|^\\.cvsignore$|^vssver\\.scc$|^\\.ds_store$|"
			+ "^\\.gitattributes$|^\\.gitignore$|^\\.gitmodules$|^\\.hgignore$|^\\.hgsub$|^\\.hgsubstate$|^\\.hgtags$|^\\.bzrignore$|"; // they don't follow file chars limit policy, should be added in the excluded filter
	public static final String ASSET_PROBLEM_EXCLUDED_FOLDER_FILTER = "^cvs$|^sccs$|^\\.svn$|^\\.git$|^\\.hg$|^\\.bzr$|"; // they don't follow file chars limit policy, should be added in the excluded filter
	public static final String ASSET_PROBLEM_EXCLUDED_PATH_FILTER = ".*/cvs/.*|.*/sccs/.*|.*/\\.svn/.*|.*/\\.git/.*|.*/\\.hg/.*|.*/\\.bzr/.*|.*/cvs$|.*/sccs$|.*/\\.svn$|.*/\\.git$|.*/\\.hg$|.*/\\.bzr$|"; // they don't follow file chars limit policy, should be added in the excluded filter
	/**
	 * A name is flagged only when it is longer than this, so a 28-character file or folder name
	 * gets a marker and a 27-character one does not.
	 */
	public static final int ASSET_NAME_MAX_LENGTH = 27;
	/**
	 * A folder is flagged only when more than this many entries are left after the name filters.
	 */
	public static final int ASSET_FOLDER_MAX_ENTRIES = 126;
	
	/**
	 * Read when the class loads, so the plugin must already be started before AssetMonitor is
	 * first touched.
	 */
	private static IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();

	// hidden default constructor
	private AssetMonitor() {

	}

	/**
	 * Registers the preference and workspace listeners, then schedules one full validation of
	 * every open QML project.
	 */
	public static void start() {
		propertyChangeListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Only a change to the no-default-asset severity triggers a full revalidation; the
				// other checks use fixed severities.
				if (event.getProperty().contains("com.brarovia.tad.tools.qml.core.asset.problem.asset.no.default")) {
					new AssetValidateJob("Validating asset files...").schedule();
				}

			}
		};
		QMLCorePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(propertyChangeListener);
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The workspace listener is created once and reused across stop and start.
		if (listener == null) {
			listener = new AssetResourceChangeListener();
		}
		workspace.addResourceChangeListener(listener);
		new AssetValidateJob("Validating asset files...").schedule();
	}

	/**
	 * The listener objects are kept after removal, so a later start can register them again.
	 */
	public static void stop() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		if (listener != null) {
			workspace.removeResourceChangeListener(listener);
		}
		if(propertyChangeListener != null){
			QMLCorePlugin.getDefault().getPreferenceStore().removePropertyChangeListener(propertyChangeListener);
		}
	}

	/**
	 * Add the Asset related problem marker to the declaration file
	 * 
	 * @param resource
	 *            the problem resource for Marker
	 * @param type
	 *            marker identifier
	 * @param message
	 *            error message
	 * @param sourceID
	 *            reference to problem GUI display
	 * @param lineNumber
	 *            error line number
	 * @param severity
	 *            UI severity
	 * @throws CoreException
	 */
	private static void createProblemMarker(IResource resource, String type, String message, String sourceID, int lineNumber,
			int severity) throws CoreException {
		try {
			IMarker marker = resource.createMarker(type);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.SOURCE_ID, sourceID);
			marker.setAttribute(IMarker.LOCATION, resource.getName());
			// A negative line number leaves the marker without a line; every caller here passes
			// -1.
			if (lineNumber >= 0) {
				marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			}
		} catch (CoreException e) {
			// Failures are logged, not rethrown, so one bad marker does not stop the remaining
			// ones.
			QMLCorePlugin.error(e);
		}
	}

	private static void cleanAssetProblemMarkers(IProject project) throws CoreException {
		IMarker[] markers = project.findMarkers(ASSET_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		for (int i = 0; i < markers.length; i++) {
			if (markers[i].exists())
				markers[i].delete();
		}
	}

	/**
	 * Get all open QML projects from current workspace in list.
	 * 
	 * @return projects in list
	 */
	private static List<IProject> getBBProjectList() {
		List<IProject> projectList = new LinkedList<IProject>();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (IProject project : root.getProjects()) {
			try {
				if (project.isOpen()) {
					if (QMLNature.isQMLProject(project)) {
						projectList.add(project);
					}
				}
			} catch (CoreException e) {
				QMLCorePlugin.error("Problem occurred when detecting required nature for project: " + project, e);
			} 
		}
		return projectList;
	}
	

	/**
	 * Check if specific file.resource is in Asset folder(only one)
	 * @param resource
	 * @return true if in asset folder
	 */
	private static boolean isUnderAssetsRoot(IResource resource){
		IProject project = resource.getProject();
		if (project != null) {
			UIAResolver resolver = QMLAPI.getFileIndexerManager().getProjectIndexer(project).getSnapshot().getUIAResolver();
			IContainer assetsFolder = resolver.getAssetsContainerRoot();
			// A prefix test on project-relative paths, so the assets root itself also counts as
			// inside; without an assets root nothing is.
			if (assetsFolder != null && assetsFolder.getProjectRelativePath().isPrefixOf(resource.getProjectRelativePath())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check if a file is in Assets folder even there are multiple. 
	 * "assets" means the folder project relative path is "assets/XXX..." (lowercase) 
	 * @return boolean if the resource is in the assets folder
	 */
	private static boolean isInAssetsFolder(IResource resource){
		IPath relpath = resource.getProjectRelativePath();
	    // Requires at least two segments, so the "assets" folder itself is not inside; the
	    // comparison is case-sensitive.
	    if (relpath.segmentCount() > 1 && "assets".equals(relpath.segment(0))) {
	    	return true;
	    }
		return false;
	}
	
	/**
	 * Check if a file is Qml file
	 */
	private static boolean isQmlFile(IResource resource){
		if (resource.getType() == IResource.FILE
				&& "qml".equalsIgnoreCase(resource.getFileExtension())) {
			return true;
		}
		return false;
	}

	/**
	 * Update all the markers in the project
	 * 
	 * @param project
	 *            project to re-validate
	 * @throws CoreException
	 */
	private static void updateProjectAssetMarkers(final IProject project) throws CoreException {
		UIAResolver resolver = QMLAPI.getFileIndexerManager().getProjectIndexer(project).getSnapshot().getUIAResolver();
		final IContainer assetsFolder = resolver.getAssetsContainerRoot();
		if (assetsFolder == null) {
			// No asset folder
			return;
		}
		
		// The walk runs on the caller's thread; only the marker changes are deferred to the job.
		AssetFileVisitor resourceVisitor = new AssetFileVisitor(resolver);
		project.accept(resourceVisitor);
		final List<IResource> filesWithoutDefaultVersion = resourceVisitor.getFilesWithoutDefaultVersion();
		final List<IResource> filesHaveTooLongName = resourceVisitor.getFilesHaveTooLongName();
		final List<IResource> foldersHaveTooManyMember = resourceVisitor.getFoldersHaveTooManyMember();
		final List<IResource> qmlsNotInAssets = resourceVisitor.getQmlsNotInAssets();
		
		// Markers are changed in a job because the workspace cannot be modified while a
		// POST_CHANGE notification is being delivered.
		new WorkspaceJob(ASSET_PROBLEM_MARKER_JOB_NAME) {

			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				updateAssetMarkers(project, ASSET_PROBLEM_MARKER_LEVEL_ASSETS, filesWithoutDefaultVersion, Messages.AssetMonitor_No_Default_Asset_Msg, null,
						getKeyPreference("com.brarovia.tad.tools.qml.core.asset.problem.asset.no.default"));
				updateAssetMarkers(project, ASSET_PROBLEM_MARKER_LEVEL_RESOURCE, filesHaveTooLongName, Messages.AssetMonitor_Asset_Name_Too_Long_Msg, ASSET_NAME_MAX_LENGTH,
						IMarker.SEVERITY_WARNING);
				updateAssetMarkers(project, ASSET_PROBLEM_MARKER_LEVEL_RESOURCE, foldersHaveTooManyMember, Messages.AssetMonitor_Asset_Has_Too_Many_Entries_Msg, ASSET_FOLDER_MAX_ENTRIES,
						IMarker.SEVERITY_WARNING);
				updateAssetMarkers(project, ASSET_PROBLEM_MARKER_LEVEL_RESOURCE, qmlsNotInAssets, Messages.AssetMonitor_Qml_Not_In_Assets_Msg, null,
						IMarker.SEVERITY_WARNING);
				return Status.OK_STATUS;
			}
			
			// adds markers for the resources not yet marked, then deletes the stale markers of this problem kind
			private void updateAssetMarkers(IProject project, String markerLevel, List<IResource> resourcesNeedMarked, String assetProblemMsg, Object param, int severity) throws CoreException {
				IMarker[] markers = project.findMarkers(ASSET_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
				// -1 means the preference says "ignore": no markers are created, but the
				// stale-marker pass below still runs.
				if (severity != -1){
					for (IResource resource : resourcesNeedMarked) {
						if (markers.length == 0 || !isExistingMarker(resource, markers, assetProblemMsg)) {
							Object[] bindings = null;
							if (param != null && !"".equals(param)){
								// The first path segment is dropped, e.g. "assets/images/a.png"
								// becomes "images/a.png"; the limit, when given, fills the second
								// placeholder.
								bindings = new Object[] {resource.getProjectRelativePath().removeFirstSegments(1), param};
							} else {
								bindings = new Object[] {resource.getProjectRelativePath().removeFirstSegments(1)};
							}
							
							// The reference comparison works only because callers pass the
							// constant itself; Assets-level problems are attached to the assets
							// root rather than the file.
							createProblemMarker(markerLevel == ASSET_PROBLEM_MARKER_LEVEL_ASSETS ? assetsFolder : resource,
									ASSET_PROBLEM_MARKER, NLS.bind(assetProblemMsg, bindings), sourceID(assetProblemMsg, resource), -1, severity);
						}
					}
				}
				
				for (IMarker marker : markers) {
					String sourceID = marker.getAttribute(IMarker.SOURCE_ID, "").toString();
					// Only markers whose source ID contains this message are touched, so the four
					// problem kinds do not remove one another's markers.
					if (isStaleMarker(marker, resourcesNeedMarked, assetProblemMsg) && sourceID.contains(assetProblemMsg)) {
						if (marker.exists()){
							marker.delete();
						}
					}

				}
			}
		}.schedule();

	}

	
	/**
	 * The source id that an asset problem marker of the resource is stored under.
	 */
	private static String sourceID(String assetProblemMsg, IResource resource) {
		return assetProblemMsg + "/" + resource.getProjectRelativePath().toOSString();
	}

	private static boolean isExistingMarker(IResource resource, IMarker[] markers, String assetProblemMsg) {
		for (int i = 0; i < markers.length; i++) {
			if (markers[i].getAttribute(IMarker.SOURCE_ID,"").equals(sourceID(assetProblemMsg, resource))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isStaleMarker(IMarker marker, List<IResource> resourcesNeedMarked, String assetProblemMsg) {
		for (int i = 0; i < resourcesNeedMarked.size(); i++) {
			if (marker.getAttribute(IMarker.SOURCE_ID,"").equals(sourceID(assetProblemMsg, resourcesNeedMarked.get(i)))) {
				return false;
			}			
		}
		return true;
	}

	/**
	 * Flag an asset related resource changed event, find the affected project(s) and validate them.
	 * Validated Conditions: QML not under /assets/ folder, every asset has default version, asset name is too long(>27), too many folder entries in a assets folder(>126)
	 */
	private static class AssetResourceChangeListener implements IResourceChangeListener {
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			// Only POST_CHANGE events carry a complete delta to walk.
			if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
				return;
			}

			try {
				AssetResourceDeltaVisitor visitor = new AssetResourceDeltaVisitor();
				event.getDelta().accept(visitor);
				for (IProject project : visitor.getProjectNeedRevalidate()) {
					updateProjectAssetMarkers(project);
				}
			} catch (CoreException e) {
				QMLCorePlugin.error(e);
			}

		}
	}
	
	private static class AssetResourceDeltaVisitor implements IResourceDeltaVisitor{
		Set<IProject> projectSet = new HashSet<IProject>();
		@Override
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource resource = delta.getResource();
			switch (resource.getType()) {
			case IResource.FILE:
			case IResource.FOLDER:
				//in case when assets folder was delete, the qmls under that assets would be shown up as not in assets folders
				//a qml not in the assets stops the descent here
				int kind = delta.getKind();
				// Only additions and removals matter; a content change cannot alter any of the
				// checked conditions.
				if (kind==IResourceDelta.REMOVED || kind==IResourceDelta.ADDED || kind==IResourceDelta.REMOVED_PHANTOM|| kind==IResourceDelta.ADDED_PHANTOM){
					boolean qmlNotInAssets = false;
					// Because of short-circuit evaluation, qmlNotInAssets is set only when the
					// resource is outside the assets root.
					if (isUnderAssetsRoot(resource) || (qmlNotInAssets = isQmlFile(resource))) {
						projectSet.add(resource.getProject());
						if (qmlNotInAssets) {
							return false;
						}
					}
				}
				return true;
			// Closed projects and projects without the QML nature are pruned with their whole
			// subtree.
			case IResource.PROJECT:
				IProject project = (IProject) resource;
				try {
					if (project.isOpen()) {
						if (QMLNature.isQMLProject(project)) {
							return true;
						}
					}
				} catch (CoreException e) {
					QMLCorePlugin.error("Problem occurred when detecting required nature for project: " + project, e);
				}
				return false;
			case IResource.ROOT:
				return true;
			default:
				return false;
			}
		}
		
		protected Set<IProject> getProjectNeedRevalidate(){
			return projectSet;
		}
	}
	
	static class AssetFileVisitor implements IResourceVisitor{
		List<IResource> filesWithoutDefaultVersion; //only default file needs to be accounted
		List<IResource> filesHaveTooLongName;
		List<IResource> foldersHaveTooManyMember;
		List<IResource> qmlsNotInAssets;
		
		// accepts the folder entries that are not excluded by name
		final FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return !folderAndFileFilterPattern.matcher(pathname.getName().toLowerCase()).matches();
			}
		};
		final Pattern fileFilterPattern = Pattern.compile(ASSET_PROBLEM_EXCLUDED_FILE_FILTER);
		final Pattern pathFilterPattern = Pattern.compile(ASSET_PROBLEM_EXCLUDED_PATH_FILTER);
		/**
		 * The concatenation relies on the folder filter ending with "|" so that its last
		 * alternative stays separate from the first file alternative.
		 */
		final Pattern folderAndFileFilterPattern = Pattern.compile(ASSET_PROBLEM_EXCLUDED_FOLDER_FILTER + ASSET_PROBLEM_EXCLUDED_FILE_FILTER);
		final UIAResolver resolver;
		
		public AssetFileVisitor(UIAResolver resolver){
			filesWithoutDefaultVersion = new LinkedList<IResource>();
			filesHaveTooLongName = new LinkedList<IResource>();
			foldersHaveTooManyMember = new LinkedList<IResource>();
			qmlsNotInAssets = new LinkedList<IResource>();
			this.resolver = resolver;
		}
		@Override
		public boolean visit(IResource resource) throws CoreException {
			if (resource instanceof IFile){
				IFile file = (IFile) resource;
				IContainer container = file.getParent();
				boolean isInAssets = isInAssetsFolder(file);
				
				// Runs before the exclusion filters, so a QML file with an excluded name is still
				// reported.
				if (!isInAssets && isQmlFile(file)){ //4 QML
					qmlsNotInAssets.add(resource);
				}
				
				String fileName = file.getName();
				
				// Returning false from a file only ends its checks; a file has no members to skip.
				if (pathFilterPattern.matcher(container.toString().toLowerCase()).matches() || fileFilterPattern.matcher(fileName.toLowerCase()).matches()){
					return false;
				}
				
				// Only files tracked as assets by both extension and path count toward the name
				// and default-version checks.
				if (!FileIndexerUtil.isTrackedAssetFileByExtension(file) || !FileIndexerUtil.isTrackedFileByPath(file)){
					return false;
				}
				
				if (fileName.length() > ASSET_NAME_MAX_LENGTH){ //4 Resource
					filesHaveTooLongName.add(file);
				}
				

				if (isInAssets){ //4 Asset
					URI uri = resolver.getURIfromFile(file);
					// The default version is the asset resolved with the ANY_STATIC selector; a
					// missing or non-existent result is a problem.
					IAsset defaultFile = resolver.getAsset(uri, new Selector[] {Selector.ANY_STATIC});
					if (defaultFile == null || !defaultFile.exists()){
						filesWithoutDefaultVersion.add(file);// problem should be bubbled up to assets folder level
					}
				}


			}			
			
			if (resource instanceof IFolder){
				IFolder folder = (IFolder) resource;
				String fullPath = folder.toString();
				String folderName = folder.getName();
				// An excluded folder prunes its whole subtree, including any QML files below it.
				if (pathFilterPattern.matcher(fullPath.toLowerCase()).matches()){
					return false;
				}
				
				// Folders anywhere in the project are checked, not only those under assets.
				if (folderName.length() > ASSET_NAME_MAX_LENGTH){ //4 Resource
					filesHaveTooLongName.add(folder);
				}
				
				// the entries are counted directly on the file system
				File dir = new File(folder.getLocation().toOSString());
				// Counts file-system entries, so files outside the workspace are included;
				// listFiles returns null when the path cannot be listed, which counts as zero.
				File[] files = dir.listFiles(fileFilter);//FileFilter matching for file chars
				int membersNum = files != null ? files.length : 0;
				
				if (membersNum > ASSET_FOLDER_MAX_ENTRIES){ // Resource
					foldersHaveTooManyMember.add(folder);
				}
				
			}
			return true;
		}
		
		public List<IResource> getFilesWithoutDefaultVersion(){
			return filesWithoutDefaultVersion;
		}
		
		public List<IResource> getFilesHaveTooLongName(){
			return filesHaveTooLongName;
		}
		
		public List<IResource> getFoldersHaveTooManyMember(){
			return foldersHaveTooManyMember;
		}
		
		public List<IResource> getQmlsNotInAssets(){
			return qmlsNotInAssets;
		}
	}

	private static class AssetValidateJob extends WorkspaceJob {

		public AssetValidateJob(String name) {
			super(name);
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			List<IProject> bbProjectList = getBBProjectList();
			for (IProject project : bbProjectList) {
				// Clearing first leaves no marker from an earlier run; the new markers arrive
				// later, from the job scheduled in updateProjectAssetMarkers.
				cleanAssetProblemMarkers(project);
				updateProjectAssetMarkers(project);
			}
			return Status.OK_STATUS;
		}

	}
	
	/**
	 * Any value other than ignore, info or warning, including an unset key, maps to error.
	 */
	private static int getKeyPreference(String key){
		String severity = store.getString(key);
		
		if("ignore".equals(severity)){
			return -1;
		} else if ("info".equals(severity)){
			return IMarker.SEVERITY_INFO;
		} else if ("warning".equals(severity)){
			return IMarker.SEVERITY_WARNING;
		} else {
			return IMarker.SEVERITY_ERROR;
		}
	}
	
	
	
}
