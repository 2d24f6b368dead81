package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.GlobalModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfoLoader;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticAnalyzer;
import com.brarovia.tad.tools.qml.core.internal.qtindexer.model.QtModelBuilder;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IStaticModelInfo;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Indexes the QML files below the assets root of a project: the components they define, the image
 * files beside them and the problems the semantic analysis finds in each. Every change gives a new
 * immutable snapshot, which is handed to the listeners. The static indexer has no project and
 * knows the framework model only.
 */
public class FileIndexer implements IFileIndexer {

	/**
	 * True to read the framework model from the plug-in's model file as a whole, false to have
	 * QtModelBuilder build it for the framework version of the project.
	 */
	public static final boolean USE_LEGACY_MODEL_LOADER = false;

	private final IProject project;
	private final IStaticModelInfo staticModelInfo;
	private final UIAResolver resolver;
	private final List<IndexerListener> listeners = new CopyOnWriteArrayList<IndexerListener>();
	private volatile Snapshot snapshot;
	/**
	 * The parsed QML files; a file is parsed again once its modification stamp changes.
	 */
	private Map<IFile, Parsed> parsedFiles = new HashMap<IFile, Parsed>();
	/**
	 * The changes the job has not indexed yet.
	 */
	private final Set<IResource> pendingChanges = new HashSet<IResource>();
	private boolean pendingReload;
	private final Job job;
	private volatile boolean disposed;

	private static final class Parsed {
		final long stamp;
		final ASTQML unit;
		/**
		 * What the component of the file depends on: the imports, the type of the root object
		 * and the members it declares.
		 */
		final String signature;

		Parsed(long stamp, ASTQML unit) {
			this.stamp = stamp;
			this.unit = unit;
			StringBuilder sb = new StringBuilder().append(unit.getHeaderItems());
			ASTQMLObject root = unit.getRootObject();
			if (root != null) {
				sb.append('|').append(root.getObjectID());
				for (ASTQMLMember member : root.getMembers()) {
					if (member instanceof ASTQMLProperty) {
						ASTQMLProperty property = (ASTQMLProperty) member;
						sb.append("|p ").append(property.getPropertyType()).append(' ').append(property.getPropertyName()); //$NON-NLS-1$
					} else if (member instanceof ASTQMLSignal) {
						sb.append("|s ").append(member); //$NON-NLS-1$
					} else if (member instanceof ASTQMLFunction) {
						ASTQMLFunction function = (ASTQMLFunction) member;
						sb.append("|f ").append(function.getName()).append(function.getParameters()); //$NON-NLS-1$
					}
				}
			}
			signature = sb.toString();
		}
	}

	/**
	 * An indexer for the project, or the static indexer for null. A project indexer starts
	 * with an empty snapshot and indexes the project in the background.
	 */
	FileIndexer(IProject project, IStaticModelInfo staticModelInfo) {
		this.project = project;
		this.staticModelInfo = staticModelInfo;
		resolver = new UIAResolver(project);
		snapshot = new Snapshot(resolver, Collections.<IFile> emptySet(), Collections.<IFile> emptySet(), new GlobalModelInfo(
				staticModelInfo), new HashMap<IFile, List<ISemanticAnnotation>>());
		job = new Job("Indexing QML files") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				Set<IResource> changes;
				boolean reload;
				synchronized (pendingChanges) {
					changes = new HashSet<IResource>(pendingChanges);
					reload = pendingReload;
					pendingChanges.clear();
					pendingReload = false;
				}
				index(changes, reload);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		if (project != null) {
			scheduleIndexing(Collections.<IResource> emptySet(), true);
		}
	}

	/**
	 * The framework model for an indexer of the project, or of the static indexer for null.
	 */
	static IStaticModelInfo loadStaticModelInfo(IProject project) {
		return USE_LEGACY_MODEL_LOADER ? StaticModelInfoLoader.createModelInfoFromFile(StaticModelInfoLoader.MODEL_PATH)
				: QtModelBuilder.getModelInfo(project);
	}

	/**
	 * A static indexer knowing the given framework model. Intended for tests.
	 */
	public static IFileIndexer internalTestHookGetTestStaticIndexer(IStaticModelInfo staticModelInfo) {
		return new FileIndexer(null, staticModelInfo);
	}

	public IProject getProject() {
		return project;
	}

	public void addIndexerListener(IndexerListener listener) {
		listeners.add(listener);
	}

	public void removeIndexerListener(IndexerListener listener) {
		listeners.remove(listener);
	}

	public IIndexerSnapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * Indexes the changed resources shortly, or the whole project when reload is true.
	 */
	void scheduleIndexing(Collection<IResource> changes, boolean reload) {
		synchronized (pendingChanges) {
			pendingChanges.addAll(changes);
			pendingReload |= reload;
		}
		job.schedule(200);
	}

	/**
	 * Indexes the whole project now.
	 */
	void reload() {
		index(Collections.<IResource> emptySet(), true);
	}

	void dispose() {
		disposed = true;
		job.cancel();
	}

	/**
	 * Makes the next snapshot and tells the listeners about the QML files among the changes and
	 * the files whose problems changed. It counts as a new snapshot on a reload and when a
	 * component of the project changed, because every file may then be analysed differently.
	 */
	private synchronized void index(Set<IResource> changes, boolean reload) {
		if (disposed || project == null || !project.isAccessible()) {
			return;
		}
		final Set<IFile> qmlFiles = new LinkedHashSet<IFile>();
		final Set<IFile> imageFiles = new HashSet<IFile>();
		IContainer root = resolver.getAssetsContainerRoot();
		try {
			if (root.exists()) {
				root.accept(resource -> {
					if (resource.getType() == IResource.FILE) {
						IFile file = (IFile) resource;
						if (FileIndexerUtil.isQMLComponentFile(file)) {
							qmlFiles.add(file);
						} else if (FileIndexerUtil.isImageFile(file)) {
							imageFiles.add(file);
						}
					}
					return true;
				});
			}
		} catch (CoreException e) {
			QMLCorePlugin.warning(e);
		}
		Map<IFile, Parsed> previousFiles = parsedFiles;
		parsedFiles = new HashMap<IFile, Parsed>();
		Map<IFile, ASTQML> units = new LinkedHashMap<IFile, ASTQML>();
		boolean componentsChanged = false;
		for (IFile file : qmlFiles) {
			Parsed parsed = previousFiles.get(file);
			if (parsed == null || parsed.stamp != file.getModificationStamp()) {
				parsed = parse(file);
			}
			if (parsed != null) {
				Parsed previous = previousFiles.get(file);
				componentsChanged |= previous == null || !previous.signature.equals(parsed.signature);
				parsedFiles.put(file, parsed);
				units.put(file, parsed.unit);
			}
		}
		componentsChanged |= !parsedFiles.keySet().equals(previousFiles.keySet());

		Map<IFile, List<ISemanticAnnotation>> annotations = new HashMap<IFile, List<ISemanticAnnotation>>();
		Snapshot next = new Snapshot(resolver, qmlFiles, imageFiles, new GlobalModelInfo(staticModelInfo, units, resolver), annotations);
		for (Map.Entry<IFile, ASTQML> entry : units.entrySet()) {
			try {
				IModelInfo modelInfo = next.getGlobalModelInfo().createModelInfo(entry.getKey(), project, entry.getValue());
				List<ISemanticAnnotation> list = SemanticAnalyzer.analyze(entry.getValue(), modelInfo, entry.getKey(), resolver)
						.getAnnotationList();
				if (!list.isEmpty()) {
					annotations.put(entry.getKey(), list);
				}
			} catch (RuntimeException e) {
				QMLCorePlugin.warning(e);
			}
		}

		Set<IResource> changedFiles = new HashSet<IResource>();
		for (IResource resource : changes) {
			if (resource.getType() == IResource.FILE && FileIndexerUtil.isQMLComponentFile((IFile) resource)) {
				changedFiles.add(resource);
			}
		}
		Map<IFile, List<ISemanticAnnotation>> previousAnnotations = snapshot.getAnnotations();
		Set<IFile> annotatedFiles = new HashSet<IFile>(annotations.keySet());
		annotatedFiles.addAll(previousAnnotations.keySet());
		for (IFile file : annotatedFiles) {
			if (!Objects.equals(annotations.get(file), previousAnnotations.get(file))) {
				changedFiles.add(file);
			}
		}
		snapshot = next;
		boolean isNewSnapshot = reload || componentsChanged;
		if (isNewSnapshot || !changedFiles.isEmpty()) {
			for (IndexerListener listener : listeners) {
				listener.contentChanged(next, changedFiles, isNewSnapshot);
			}
		}
	}

	/**
	 * Null when the file cannot be read.
	 */
	private static Parsed parse(IFile file) {
		long stamp = file.getModificationStamp();
		try (InputStream in = file.getContents(true)) {
			String text = new String(in.readAllBytes(), Charset.forName(file.getCharset()));
			return new Parsed(stamp, ASTUtils.dummyQMLParse(text));
		} catch (Exception e) {
			QMLCorePlugin.warning(e);
			return null;
		}
	}

	/**
	 * An immutable state of the indexer.
	 */
	public static final class Snapshot implements IIndexerSnapshot {
		private final UIAResolver resolver;
		private final Set<IFile> qmlFiles;
		private final Set<IFile> imageFiles;
		private final GlobalModelInfo globalModelInfo;
		private final Map<IFile, List<ISemanticAnnotation>> annotations;

		Snapshot(UIAResolver resolver, Set<IFile> qmlFiles, Set<IFile> imageFiles, GlobalModelInfo globalModelInfo,
				Map<IFile, List<ISemanticAnnotation>> annotations) {
			this.resolver = resolver;
			this.qmlFiles = Collections.unmodifiableSet(qmlFiles);
			this.imageFiles = Collections.unmodifiableSet(imageFiles);
			this.globalModelInfo = globalModelInfo;
			this.annotations = Collections.unmodifiableMap(annotations);
		}

		public UIAResolver getUIAResolver() {
			return resolver;
		}

		public Collection<? extends IResource> getQMLFiles() {
			return qmlFiles;
		}

		/**
		 * Only files with problems have an entry.
		 */
		public Map<IFile, List<ISemanticAnnotation>> getAnnotations() {
			return annotations;
		}

		public Set<IFile> getImageFiles() {
			return imageFiles;
		}

		/**
		 * The framework model with the components of the project's QML files.
		 */
		public GlobalModelInfo getGlobalModelInfo() {
			return globalModelInfo;
		}
	}
}
