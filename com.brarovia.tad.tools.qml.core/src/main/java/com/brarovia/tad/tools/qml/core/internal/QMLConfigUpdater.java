package com.brarovia.tad.tools.qml.core.internal;

import com.brarovia.tad.tools.qml.core.QMLPreferenceManager;
import com.brarovia.tad.tools.qml.core.internal.conf.IQMLConfigPriStatusDisplayer;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.ui.QMLConfigPriStatusDisplayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Keeps the generated config.pri of one QML project in step with the project's QML and asset
 * files. The file is a qmake include:
 * 
 * <pre>
 * # Generated from the QML and asset files of the project. Edits are overwritten. crc32=0a1b2c3d
 * QML_FILES += \
 *     $$quote($$PWD/assets/main.qml)
 * 
 * ASSET_FILES += \
 *     $$quote($$PWD/assets/images/a.png)
 * </pre>
 * 
 * The checksum in the first line covers the lines after it, so a file whose checksum does not
 * match was edited by the user. Such a file is only overwritten as the project preference
 * "suppress-dialog" says: "always", "never", or, when unset, after asking the user.
 */
public class QMLConfigUpdater implements IResourceChangeListener {

	private static final String CONFIG_FILE = "config.pri"; //$NON-NLS-1$
	private static final String ASSETS_FOLDER = "assets"; //$NON-NLS-1$
	private static final String HEADER = "# Generated from the QML and asset files of the project. Edits are overwritten. crc32="; //$NON-NLS-1$

	private final IProject project;

	private final IQMLConfigPriStatusDisplayer displayer = new QMLConfigPriStatusDisplayer();

	/**
	 * One job per project, so a burst of changes leads to one regeneration at a time. It holds the
	 * project, so it does not run while the project is being closed or deleted.
	 */
	private final Job job = new Job("Updating " + CONFIG_FILE) { //$NON-NLS-1$
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				update();
			} catch (CoreException e) {
				QMLCorePlugin.warning(e);
			}
			return Status.OK_STATUS;
		}
	};

	/**
	 * @param project the QML project
	 * @param listen whether to listen to workspace changes
	 * @param update whether to update the configuration at once
	 */
	public QMLConfigUpdater(IProject project, boolean listen, boolean update) {
		this.project = project;
		job.setSystem(true);
		job.setRule(project);
		if (listen) {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}
		if (update) {
			updateConfiguration();
		}
	}

	public IProject getProject() {
		return project;
	}

	/**
	 * Regenerates the configuration in the background.
	 */
	public void updateConfiguration() {
		job.schedule();
	}

	/**
	 * Updates the configuration when the project was added or opened, or when QML or asset files
	 * were added or removed. An updater whose project is closed or gone stops listening.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getType() != IResourceChangeEvent.POST_CHANGE || event.getDelta() == null) {
			return;
		}
		if (!project.isOpen()) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
			return;
		}
		IResourceDelta delta = event.getDelta().findMember(project.getFullPath());
		if (delta != null && (delta.getKind() == IResourceDelta.ADDED
				|| (delta.getFlags() & IResourceDelta.OPEN) != 0 || hasFileListChange(delta))) {
			updateConfiguration();
		}
	}

	private static boolean hasFileListChange(IResourceDelta delta) {
		IResource resource = delta.getResource();
		if (resource.getType() == IResource.FILE) {
			return (delta.getKind() & (IResourceDelta.ADDED | IResourceDelta.REMOVED)) != 0 && isListed(resource.getProjectRelativePath());
		}
		for (IResourceDelta child : delta.getAffectedChildren()) {
			if (hasFileListChange(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * QML files anywhere in the project and every file below the assets folder are listed.
	 */
	private static boolean isListed(IPath path) {
		return FileIndexerUtil.isQMLComponentFile(path)
				|| (path.segmentCount() > 1 && ASSETS_FOLDER.equals(path.segment(0)));
	}

	private void update() throws CoreException {
		if (!project.isOpen()) {
			return;
		}
		final List<String> qmlFiles = new ArrayList<String>();
		final List<String> assetFiles = new ArrayList<String>();
		project.accept((IResourceProxy proxy) -> {
			if (proxy.isDerived() || proxy.isTeamPrivateMember() || proxy.isHidden()) {
				return false;
			}
			if (proxy.getType() == IResource.FILE) {
				IPath path = proxy.requestResource().getProjectRelativePath();
				if (FileIndexerUtil.isQMLComponentFile(path)) {
					qmlFiles.add(path.toPortableString());
				} else if (isListed(path)) {
					assetFiles.add(path.toPortableString());
				}
			}
			return true;
		}, IResource.NONE);

		String body = list("QML_FILES", qmlFiles) + "\n" + list("ASSET_FILES", assetFiles); //$NON-NLS-1$ //$NON-NLS-2$
		String content = HEADER + checksum(body) + "\n" + body; //$NON-NLS-1$
		IFile file = project.getFile(CONFIG_FILE);
		ByteArrayInputStream source = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (!file.exists()) {
			file.create(source, true, null);
			return;
		}
		String old = read(file);
		if (content.equals(old) || (isEdited(old) && !mayOverwrite(file))) {
			return;
		}
		file.setContents(source, true, true, null);
	}

	private static String list(String variable, List<String> paths) {
		Collections.sort(paths);
		StringBuilder sb = new StringBuilder(variable).append(" +="); //$NON-NLS-1$
		for (String path : paths) {
			sb.append(" \\\n    $$quote($$PWD/").append(path).append(')'); //$NON-NLS-1$
		}
		return sb.append('\n').toString();
	}

	private static String checksum(String body) {
		CRC32 crc = new CRC32();
		crc.update(body.getBytes(StandardCharsets.UTF_8));
		return String.format("%08x", crc.getValue()); //$NON-NLS-1$
	}

	/**
	 * A file is edited when its first line is not the header with the checksum of the rest.
	 */
	private static boolean isEdited(String content) {
		int eol = content.indexOf('\n');
		return eol < 0 || !content.substring(0, eol).equals(HEADER + checksum(content.substring(eol + 1)));
	}

	private boolean mayOverwrite(IFile file) {
		String answer = QMLPreferenceManager.getInstance().getPreferences(project).getValue("suppress-dialog"); //$NON-NLS-1$
		if ("always".equals(answer)) { //$NON-NLS-1$
			return true;
		}
		if ("never".equals(answer)) { //$NON-NLS-1$
			return false;
		}
		return displayer.shouldOverWriteConfig(file, project);
	}

	private static String read(IFile file) throws CoreException {
		try (InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, QMLCorePlugin.ID_PLUGIN, e.getMessage(), e));
		}
	}
}
