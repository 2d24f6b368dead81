package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.IProblemRequestor;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.QMLProblem;
import com.brarovia.tad.tools.qml.core.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * The document provider of QML files. An element may be an IFile, a java.io.File, an IInputFile or
 * an editor input; it is connected under its editor input, so a file and the editor showing it
 * share one document, one annotation model and one MasterModel. Connections are counted and may
 * be made from any thread.
 */
public class QMLDocumentProvider extends TextFileDocumentProvider implements IQMLDocumentProvider {

	private static final QMLDocumentProvider INSTANCE = new QMLDocumentProvider();

	/**
	 * A connected element key with its model. Keys are looked up with equals.
	 */
	private static final class Entry {
		final Object key;
		final MasterModel model;
		int count;

		Entry(Object key, MasterModel model) {
			this.key = key;
			this.model = model;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	public static QMLDocumentProvider getInstance() {
		return INSTANCE;
	}

	private static Object getKey(Object element) {
		IEditorInput input = FileUtil.resolveEditorInput(element);
		return input != null ? input : element;
	}

	private Entry getEntry(Object key) {
		for (Entry entry : entries) {
			if (entry.key.equals(key)) {
				return entry;
			}
		}
		return null;
	}

	private static IInputFile createInputFile(Object element) {
		if (element instanceof IInputFile) {
			return (IInputFile) element;
		}
		if (element instanceof IFile) {
			return new ResourceInputFile((IFile) element);
		}
		if (element instanceof File) {
			return new FileStoreInputFile((File) element);
		}
		return new EditorInputFile((IEditorInput) element);
	}

	/**
	 * A DocumentInputFile brings its own document; other elements get theirs from the file
	 * buffers.
	 */
	@Override
	public synchronized void connect(Object element) throws CoreException {
		Object key = getKey(element);
		Entry entry = getEntry(key);
		if (!(key instanceof DocumentInputFile)) {
			super.connect(key);
		}
		if (entry == null) {
			IDocument document = getDocument(key);
			if (document == null) {
				super.disconnect(key);
				throw new CoreException(new Status(IStatus.ERROR, QMLCorePlugin.ID_PLUGIN, "No document for " + element)); //$NON-NLS-1$
			}
			entry = new Entry(key, new MasterModel(createInputFile(element), document));
			entries.add(entry);
		}
		entry.count++;
	}

	@Override
	public synchronized void disconnect(Object element) {
		Object key = getKey(element);
		Entry entry = getEntry(key);
		if (entry == null) {
			return;
		}
		if (!(key instanceof DocumentInputFile)) {
			super.disconnect(key);
		}
		if (--entry.count == 0) {
			entries.remove(entry);
			entry.model.dispose();
		}
	}

	@Override
	public synchronized IDocument getDocument(Object element) {
		Object key = getKey(element);
		if (key instanceof DocumentInputFile) {
			return (IDocument) ((DocumentInputFile) key).getAdapter(IDocument.class);
		}
		return super.getDocument(key);
	}

	@Override
	public synchronized IAnnotationModel getAnnotationModel(Object element) {
		return super.getAnnotationModel(getKey(element));
	}

	public synchronized IQMLModelContext getQMLModelContext(Object element) {
		Entry entry = getEntry(getKey(element));
		return entry != null ? entry.model : null;
	}

	@Override
	protected IAnnotationModel createAnnotationModel(IFile file) {
		return new ProblemAnnotationModel(file);
	}

	/**
	 * The annotation model of a workspace file: its markers, plus the problems reported by the
	 * editor, each reporting cycle replacing the problems of the one before. With "Report problems
	 * as you type" off, a cycle reports none, and only the markers show.
	 */
	private static final class ProblemAnnotationModel extends ResourceMarkerAnnotationModel implements IProblemRequestor {

		private final Object documentInput;
		private List<ProblemAnnotation> problemAnnotations = new ArrayList<ProblemAnnotation>();
		private List<ProblemAnnotation> reported;
		private boolean active;

		ProblemAnnotationModel(IFile file) {
			super(file);
			documentInput = new FileEditorInput(file);
		}

		public void beginReporting() {
			reported = new ArrayList<ProblemAnnotation>();
			active = QMLCorePlugin.getDefault().getPreferenceStore().getBoolean("handleTemporaryProblems"); //$NON-NLS-1$
		}

		public void acceptProblem(QMLProblem problem) {
			if (active) {
				reported.add(new ProblemAnnotation(problem, documentInput));
			}
		}

		public void endReporting() {
			Map<Annotation, Position> added = new HashMap<Annotation, Position>();
			for (ProblemAnnotation annotation : reported) {
				added.put(annotation, new Position(annotation.getProblem().getOffset(), annotation.getProblem().getLength()));
			}
			replaceAnnotations(problemAnnotations.toArray(new Annotation[problemAnnotations.size()]), added);
			problemAnnotations = reported;
		}
	}

	/**
	 * An editor annotation showing a problem of the text.
	 */
	public static class ProblemAnnotation extends Annotation {

		private final QMLProblem problem;
		private final Object documentInput;

		public ProblemAnnotation(QMLProblem problem, Object documentInput) {
			super(problem.isError() ? "org.eclipse.ui.workbench.texteditor.error" //$NON-NLS-1$
					: problem.isWarning() ? "org.eclipse.ui.workbench.texteditor.warning" //$NON-NLS-1$
							: "org.eclipse.ui.workbench.texteditor.info", false, problem.getMessage()); //$NON-NLS-1$
			this.problem = problem;
			this.documentInput = documentInput;
		}

		public QMLProblem getProblem() {
			return problem;
		}

		public int getProblemId() {
			return problem.getProblemId();
		}

		/**
		 * The text the problem is about, e.g. an unknown identifier or component name.
		 */
		public String getSource() {
			return problem.getSource();
		}

		/**
		 * The editor input of the file, or null.
		 */
		public Object getDocumentInput() {
			return documentInput;
		}
	}
}
