/*
 * The document listener only stores the latest text in pendingText and, when the changing thread
 * does not hold the lock, schedules a job; the parse itself happens in sync, which each sync read
 * and each outer write access runs right after taking the lock. parse stores text, AST and errors,
 * and update takes a fresh indexer snapshot and model info, rebinds the root component and marks
 * the analysis as due. The outermost release runs a due analysis, picks a selection to reveal and,
 * after unlocking, sends one event to each listener whose flags were touched. Getters record the
 * flag they depend on in any flag logger open on the calling thread.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexer;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticAnalyzer;
import com.brarovia.tad.tools.qml.core.internal.model.util.AtomAtTextIndexResolver;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.PlatformUI;

/**
 * The model context of one document: it parses the document text, keeps the AST and the parser
 * errors, builds the document model of components and properties from the AST, takes the type
 * information from the indexer and runs the semantic analysis. It is also the document model
 * itself and resolves its ids.
 * <p>
 * Read and write access share one re-entrant lock. Text typed into the document is parsed again
 * by readInSyncAccess, or by a job shortly after the typing stops. Changes made under write access,
 * to the AST or through the model, are turned into document edits through the controller, so each
 * write access is one undo step. Listeners get their events once the lock is released.
 */
public class MasterModel implements IQMLModelContext, IModel, IModel.IIDResolver, IDocumentListener {

	/**
	 * Delay, in milliseconds, between the last typed change and the job parsing it.
	 */
	private static final long UPDATE_DELAY = 300;

	/**
	 * Flags compare by identity, as equals is not overridden, so each of the fields below is its
	 * own set member; the name only serves toString.
	 */
	private static final class Flag implements IFlag {
		private final String name;

		Flag(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * touch adds this flag alongside every other one, so a listener registered for it hears every
	 * change.
	 */
	private final IFlag anyFlag = new Flag("any"); //$NON-NLS-1$
	private final IFlag textFlag = new Flag("text"); //$NON-NLS-1$
	private final IFlag modelFlag = new Flag("model"); //$NON-NLS-1$
	private final IFlag selectionFlag = new Flag("selection"); //$NON-NLS-1$
	private final IFlag semanticsFlag = new Flag("semantics"); //$NON-NLS-1$
	private final IFlag annotationFlag = new Flag("annotations"); //$NON-NLS-1$

	private final IQMLModelContextController controller;
	private final IDocument document;
	/**
	 * Re-entrant, so a callable may open further accesses on its thread; release does its work
	 * only when the hold count drops from one.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Depth of the write accesses of the thread holding the lock.
	 */
	private int writeDepth;

	/**
	 * Document text not parsed yet, or null.
	 */
	private final AtomicReference<String> pendingText = new AtomicReference<String>();

	/**
	 * The text the current AST was parsed from; it stays empty until the first parse.
	 */
	private String text = ""; //$NON-NLS-1$
	private ASTQML compilationUnit;
	private List<ASTParserError> parserErrors = Collections.emptyList();
	private IIndexerSnapshot snapshot;
	private IModelInfo modelInfo;
	private QMLSemantics semantics;
	/**
	 * Set by update and cleared by analyze, so the analysis runs at most once per parse or indexer
	 * update: in the outermost release, or earlier when a semantics getter asks.
	 */
	private boolean analysisDue;
	private List<ISemanticAnnotation> annotations = Collections.emptyList();
	private Component rootComponent;

	/**
	 * Volatile because documentChanged moves it on the thread changing the document, which need
	 * not hold the lock.
	 */
	private volatile int caretOffset;
	private Component selection;
	private boolean revealSelection;

	/**
	 * Guarded by its own monitor, not the lock, because fireEvents drains it after the lock is
	 * released.
	 */
	private final Set<IFlag> touchedFlags = new HashSet<IFlag>();
	/**
	 * Insertion-ordered, so listeners are notified in registration order.
	 */
	private final Map<IModelListener, IFlag[]> listeners = new LinkedHashMap<IModelListener, IFlag[]>();
	/**
	 * One map per thread, keyed by the identities from startFlagLogger, so loggers of different
	 * threads never see each other's reads.
	 */
	private final ThreadLocal<Map<Object, Set<IFlag>>> flagLoggers = new ThreadLocal<Map<Object, Set<IFlag>>>() {
		@Override
		protected Map<Object, Set<IFlag>> initialValue() {
			return new HashMap<Object, Set<IFlag>>();
		}
	};

	private final IModelChangeEvent event = new IModelChangeEvent() {
		public IQMLModelContext getContext() {
			return MasterModel.this;
		}
	};

	/**
	 * The empty runnable is enough: readInSyncAccess parses the pending text under the lock, and
	 * its release analyzes and fires the events.
	 */
	private final Job updateJob = new Job("QML model update") { //$NON-NLS-1$
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			readInSyncAccess(new Runnable() {
				public void run() {
				}
			});
			return Status.OK_STATUS;
		}
	};

	MasterModel(IInputFile inputFile, IDocument document) {
		controller = new DefaultMasterModelController(inputFile);
		this.document = document;
		// A system job is kept out of the progress views shown to the user.
		updateJob.setSystem(true);
		// Seeding pendingText makes the first sync parse the whole document even if it never
		// changes.
		pendingText.set(document.get());
		document.addDocumentListener(this);
	}

	/**
	 * Stops following the document once the last connection is gone.
	 */
	void dispose() {
		document.removeDocumentListener(this);
		updateJob.cancel();
	}

	public IQMLModelContextController getController() {
		return controller;
	}

	// ---- access

	private static Callable<Object> toCallable(final Runnable runnable) {
		// Adapts a runnable to a callable returning null, so the runnable overloads share the
		// callable code paths.
		return new Callable<Object>() {
			public Object call() {
				runnable.run();
				return null;
			}
		};
	}

	public void readAccess(Runnable runnable) {
		readAccess(toCallable(runnable));
	}

	/**
	 * The first access parses the text.
	 */
	public <T> T readAccess(Callable<T> callable) {
		// Only while nothing has been parsed does a plain read sync; later reads see the last
		// parsed text even if newer text is pending.
		return access(callable, compilationUnit == null);
	}

	public void readInSyncAccess(Runnable runnable) {
		readInSyncAccess(toCallable(runnable));
	}

	public <T> T readInSyncAccess(Callable<T> callable) {
		return access(callable, true);
	}

	/**
	 * Runtime exceptions pass through unchanged, checked ones are wrapped in RuntimeException, and
	 * release runs in every case.
	 */
	private <T> T access(Callable<T> callable, boolean sync) {
		lock.lock();
		try {
			if (sync) {
				sync();
			}
			return callable.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			release();
		}
	}

	public void writeAccess(String undoLabel, Runnable runnable) {
		writeAccess(undoLabel, toCallable(runnable));
	}

	/**
	 * A nested write access joins the outer one.
	 */
	public <T> T writeAccess(String undoLabel, final Callable<T> callable) {
		// Inside an outer write access on this thread, the call runs directly: no second undo
		// operation and no new sync, so its changes join the outer undo step.
		if (writeDepth > 0 && lock.isHeldByCurrentThread()) {
			return access(callable, false);
		}
		try {
			// The lock is taken inside the callable, so the sync, the callable's edits and the
			// release with its analysis all happen within the one undo operation.
			return controller.executeOperation(undoLabel, new Callable<T>() {
				public T call() throws Exception {
					lock.lock();
					writeDepth++;
					try {
						sync();
						return callable.call();
					} finally {
						writeDepth--;
						release();
					}
				}
			});
		} catch (ExecutionException e) {
			// Unwraps the operation's failure, so callers see the callable's runtime exception
			// itself rather than the ExecutionException.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
		}
	}

	public void assertWriteAccess() {
		// writeDepth alone is not enough: another thread may be inside a write access, so the lock
		// must also belong to this thread.
		if (writeDepth == 0 || !lock.isHeldByCurrentThread()) {
			throw new IllegalStateException("No write access"); //$NON-NLS-1$
		}
	}

	/**
	 * The outermost release finishes a due analysis, unlocks and then fires the events.
	 */
	private void release() {
		// A hold count of one means this is the outermost release; nested releases only unlock.
		boolean last = lock.getHoldCount() == 1;
		TextRange reveal = null;
		try {
			if (last) {
				if (analysisDue) {
					// The analysis runs before unlocking, so listeners woken below already see
					// up-to-date semantics and annotations.
					analyze();
				}
				if (revealSelection && selection != null && selection.isConnectedToModel()) {
					// The range is taken under the lock and the viewer is selected later on the
					// display thread, once the lock is free; a selection disconnected from the
					// model is not revealed.
					reveal = selection.getTextRange();
				}
				revealSelection = false;
			}
		} finally {
			lock.unlock();
		}
		if (last) {
			if (reveal != null && PlatformUI.isWorkbenchRunning()) {
				final TextRange range = reveal;
				SWTUtil.getDisplay().asyncExec(new Runnable() {
					public void run() {
						SWTUtil.selectInTextViewer(MasterModel.this, range, false);
					}
				});
			}
			fireEvents();
		}
	}

	// ---- parsing and analysis, under the lock

	private boolean sync() {
		// getAndSet consumes the pending text; for example, typing a character and deleting it
		// again leaves text equal to the last parse, so nothing is reparsed. Returns whether a
		// parse ran.
		String newText = pendingText.getAndSet(null);
		if (newText != null && (compilationUnit == null || !newText.equals(text))) {
			parse(newText);
			return true;
		}
		return false;
	}

	private void parse(String newText) {
		text = newText;
		List<ASTParserError> errors = new ArrayList<ASTParserError>();
		// text is assigned first, so getText already returns the new text while the parser works
		// on this context.
		compilationUnit = QMLParser.parse(this, errors);
		parserErrors = Collections.unmodifiableList(errors);
		touch(textFlag);
		update();
	}

	/**
	 * Takes the type information of the indexer's current snapshot and binds the model to the AST;
	 * the analysis follows before the lock is released.
	 */
	private void update() {
		IInputFile inputFile = controller.getInputFile();
		// Each update asks the controller for an indexer and takes its current snapshot; a
		// snapshot that is not a FileIndexer.Snapshot leaves modelInfo null, and the analysis then
		// gives no semantics and an empty annotation list.
		snapshot = controller.createIndexer().getSnapshot();
		modelInfo = snapshot instanceof FileIndexer.Snapshot ? ((FileIndexer.Snapshot) snapshot).getGlobalModelInfo()
				.createModelInfo(inputFile.getWorkspaceFile(), inputFile.getProject(), compilationUnit) : null;
		ASTQMLObject rootObject = compilationUnit.getRootObject();
		IComponentInfo rootInfo = rootObject != null ? Component.resolve(this, rootObject) : null;
		// The root component survives a reparse only while its root object resolves to the same
		// component info object; otherwise it is disconnected and, when there is a root info,
		// rebuilt before binding.
		if (rootComponent != null && rootComponent.getComponentInfo() != rootInfo) {
			rootComponent.disconnect();
			rootComponent = null;
		}
		if (rootInfo != null) {
			if (rootComponent == null) {
				rootComponent = new Component(this, this, rootInfo);
			}
			rootComponent.bind(rootObject);
		}
		// The analysis is only marked due here; release or a semantics getter runs it.
		analysisDue = true;
		touch(modelFlag);
		touch(selectionFlag);
		touch(semanticsFlag);
	}

	private void analyze() {
		analysisDue = false;
		semantics = modelInfo != null ? SemanticAnalyzer.analyze(compilationUnit, modelInfo,
				controller.getInputFile().getWorkspaceFile(), snapshot.getUIAResolver()) : null;
		List<ISemanticAnnotation> list = semantics != null ? semantics.getAnnotationList()
				: Collections.<ISemanticAnnotation>emptyList();
		// Lists compare by content, so a reparse yielding the same annotations touches no
		// annotation flag and fires no annotation event.
		if (!list.equals(annotations)) {
			annotations = list;
			touch(annotationFlag);
		}
	}

	public void updateFromIndexer() {
		lock.lock();
		try {
			// When sync parsed, update already ran inside parse; otherwise update rebinds the
			// current AST to the indexer's newer snapshot. Before the first parse nothing happens.
			if (!sync() && compilationUnit != null) {
				update();
			}
		} finally {
			release();
		}
	}

	// ---- edits

	/**
	 * Applies edits of the current text to the document, parses the result and formats the changed
	 * lines. Edits are in ascending offset order without overlaps; their text may use "\n", which
	 * becomes the document's line delimiter. Called under write access.
	 */
	public void applyModelEdits(List<DocumentEdit> edits) {
		assertWriteAccess();
		if (edits.isEmpty()) {
			return;
		}
		String delimiter = controller.getDefaultLineDelimiter();
		List<DocumentEdit> applied = new ArrayList<DocumentEdit>(edits.size());
		// Example: edits (offset 10, length 2, "abc") and (20, 0, "x\n") with delimiter "\r\n"
		// give deltas +1 and +3, so delta is 4, from is 10 and to is 20 + 4 = 24: the end of the
		// last edit in the new text.
		int delta = 0;
		int from = -1;
		for (DocumentEdit edit : edits) {
			String editText = edit.getText().replaceAll("\r?\n", delimiter); //$NON-NLS-1$
			applied.add(new DocumentEdit(edit.getOffset(), edit.getLength(), editText));
			from = from < 0 ? edit.getOffset() : from;
			delta += editText.length() - edit.getLength();
		}
		int to = edits.get(edits.size() - 1).getEnd() + delta;
		// The format edits are computed only after the first apply has reparsed, so they refer to
		// the AST of the new text.
		apply(applied);
		apply(ASTUtils.getFormatEdits(compilationUnit, TextRange.forOffsetLength(from, to - from)));
	}

	private void apply(List<DocumentEdit> edits) {
		if (edits.isEmpty()) {
			return;
		}
		StringBuilder newText = new StringBuilder(text);
		// Edits arrive in ascending order, so replacing from the last one backwards keeps the
		// offsets of the earlier ones valid; for edits at 5 and 10, changing 10 first leaves 5
		// untouched.
		for (int i = edits.size() - 1; i >= 0; i--) {
			DocumentEdit edit = edits.get(i);
			newText.replace(edit.getOffset(), edit.getEnd(), edit.getText());
		}
		controller.applyEdits(edits);
		// The new text is parsed right here from the local copy, so any pending text is dropped to
		// avoid parsing it again.
		pendingText.set(null);
		parse(newText.toString());
	}

	/**
	 * Inserts the text of elements added to the AST without position: members appended to an
	 * object, imports appended to the header and a new root object.
	 */
	public void updateAfterASTChanges() {
		assertWriteAccess();
		final List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		compilationUnit.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTList<?> list) {
				boolean header = list.getKind() == ASTList.Kind.QML_HEADER;
				if (!header && (list.getStartCharIndex() < 0 || list.getKind() != ASTList.Kind.QML_MEMBERS)) {
					return State.CONTINUE;
				}
				// first ends at the first of the trailing elements without a position; for a list
				// of four whose last two are new, first is 2 and those two are joined with "\n".
				int first = list.size();
				while (first > 0 && list.get(first - 1).getStartCharIndex() < 0) {
					first--;
				}
				if (first == list.size()) {
					return State.CONTINUE;
				}
				StringBuilder added = new StringBuilder();
				for (int i = first; i < list.size(); i++) {
					added.append(i > first ? "\n" : "").append(ASTElement.getText(list.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (!header) {
					// New members go through Component.getInsertMemberEdit; new imports follow the
					// last positioned import, or go to offset 0 with a trailing "\n" when the
					// whole header is new.
					edits.add(Component.getInsertMemberEdit(text, list, added.toString()));
				} else if (first > 0) {
					edits.add(new DocumentEdit(list.get(first - 1).getStopCharIndex(), 0, "\n" + added)); //$NON-NLS-1$
				} else {
					edits.add(new DocumentEdit(0, 0, added + "\n")); //$NON-NLS-1$
				}
				return State.CONTINUE;
			}
		});
		ASTQMLObject rootObject = compilationUnit.getRootObject();
		// A root object without position is appended at the end of the text, framed by line
		// breaks.
		if (rootObject != null && rootObject.getStartCharIndex() < 0) {
			edits.add(new DocumentEdit(text.length(), 0, "\n" + ASTElement.getText(rootObject) + "\n")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The visitor gathers edits in visiting order, but applyModelEdits needs them in ascending
		// offset order.
		Collections.sort(edits, new Comparator<DocumentEdit>() {
			public int compare(DocumentEdit e1, DocumentEdit e2) {
				return e1.getOffset() - e2.getOffset();
			}
		});
		applyModelEdits(edits);
	}

	public void formatTextRange(TextRange range) {
		assertWriteAccess();
		apply(ASTUtils.getFormatEdits(compilationUnit, range));
	}

	// ---- document

	public void documentAboutToBeChanged(DocumentEvent e) {
	}

	/**
	 * Keeps the new text for the next parse and moves the caret with the text after the change.
	 */
	public void documentChanged(DocumentEvent e) {
		// Example: with the caret at 15, replacing 3 characters at 10 by "abcd" moves it to 15 + 4
		// - 3 = 16; a caret at 11, inside the replaced range, goes to 14, the end of the new text;
		// a caret at or before 10 stays.
		pendingText.set(e.getDocument().get());
		int caret = caretOffset;
		int length = e.getText() != null ? e.getText().length() : 0;
		if (caret >= e.getOffset() + e.getLength()) {
			caretOffset = caret + length - e.getLength();
		} else if (caret > e.getOffset()) {
			caretOffset = e.getOffset() + length;
		}
		// Changes made by the thread holding the lock come from apply, which parses them directly,
		// so no job is scheduled for them.
		if (!lock.isHeldByCurrentThread()) {
			updateJob.schedule(UPDATE_DELAY);
		}
	}

	// ---- flags and listeners

	private void touch(IFlag flag) {
		synchronized (touchedFlags) {
			touchedFlags.add(flag);
			touchedFlags.add(anyFlag);
		}
	}

	/**
	 * With no logger open on this thread the loop is empty and reading has no side effect.
	 */
	private void log(IFlag flag) {
		for (Set<IFlag> logged : flagLoggers.get().values()) {
			logged.add(flag);
		}
	}

	private void fireEvents() {
		Set<IFlag> flags;
		// The touched flags are swapped out under their monitor, so flags touched while events go
		// out are kept for the next round.
		synchronized (touchedFlags) {
			if (touchedFlags.isEmpty()) {
				return;
			}
			flags = new HashSet<IFlag>(touchedFlags);
			touchedFlags.clear();
		}
		Map<IModelListener, IFlag[]> registered;
		synchronized (listeners) {
			registered = new LinkedHashMap<IModelListener, IFlag[]>(listeners);
		}
		// Each listener gets at most one event, when any of its flags was touched; one without a
		// notifier is skipped.
		for (Map.Entry<IModelListener, IFlag[]> entry : registered.entrySet()) {
			for (IFlag flag : entry.getValue()) {
				if (flags.contains(flag)) {
					ModelNotifier notifier = entry.getKey().getModelNotifier();
					if (notifier != null) {
						notifier.fireEvent(entry.getKey(), event);
					}
					break;
				}
			}
		}
	}

	public void setListener(IModelListener listener, IFlag[] flags) {
		synchronized (listeners) {
			// The array is cloned, so later changes by the caller have no effect; registering the
			// same listener again replaces its flags.
			listeners.put(listener, flags.clone());
		}
	}

	public void removeListener(IModelListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public IFlag getAnyFlag() {
		return anyFlag;
	}

	public IFlag getTextFlag() {
		return textFlag;
	}

	public IFlag getSemanticAnnotationListFlag() {
		return annotationFlag;
	}

	public Object startFlagLogger() {
		Object identity = new Object();
		flagLoggers.get().put(identity, new LinkedHashSet<IFlag>());
		return identity;
	}

	public IFlag[] stopFlagLogger(Object identity) {
		Set<IFlag> logged = flagLoggers.get().remove(identity);
		// Flags come back in the order first read; an unknown or already stopped identity yields
		// an empty array.
		return logged != null ? logged.toArray(new IFlag[logged.size()]) : new IFlag[0];
	}

	// ---- context state, read under the lock

	public String getText() {
		log(textFlag);
		return text;
	}

	public ASTQML getCompilationUnit() {
		log(textFlag);
		return compilationUnit;
	}

	public List<ASTParserError> getParserErrorList() {
		log(textFlag);
		return parserErrors;
	}

	public boolean hasAnyUnrecoverableError() {
		log(textFlag);
		for (ASTParserError error : parserErrors) {
			if (!error.isRecovered()) {
				return true;
			}
		}
		// Without any unrecovered error, the result still depends on whether an AST exists.
		return compilationUnit == null;
	}

	public IModel getModel() {
		log(modelFlag);
		return this;
	}

	public ASTElement getASTElementFor(IModel model) {
		return getCompilationUnit();
	}

	public ASTElement getASTElementFor(IAtom atom) {
		log(modelFlag);
		if (atom instanceof Component) {
			return ((Component) atom).getASTElement();
		}
		return atom instanceof Property ? ((Property) atom).getASTElement() : null;
	}

	public IModelInfo getModelInfo() {
		log(semanticsFlag);
		return modelInfo;
	}

	public ISemanticAnalyzes getSemanticAnalyzes() {
		log(semanticsFlag);
		// A pending analysis runs here under the caller's access instead of waiting for the
		// release.
		if (analysisDue) {
			analyze();
		}
		return semantics;
	}

	public List<ISemanticAnnotation> getSemanticAnnotationList() {
		log(annotationFlag);
		if (analysisDue) {
			analyze();
		}
		return annotations;
	}

	public IIndexerSnapshot getSnapshot() {
		log(semanticsFlag);
		return snapshot;
	}

	public IInputFile getInputFile() {
		return controller.getInputFile();
	}

	public int getCaretPosition() {
		return getCaretOffset();
	}

	// ---- the document model

	public IComponent getRootComponent() {
		log(modelFlag);
		return rootComponent;
	}

	public IComponent getExactSingleSelectedComponent() {
		log(selectionFlag);
		log(modelFlag);
		// A selection set through setSelection wins while still connected to the model; otherwise
		// the atom at the caret decides, a property standing for its owner component.
		if (selection != null && selection.isConnectedToModel()) {
			return selection;
		}
		IAtom atom = AtomAtTextIndexResolver.resolveAtomAtIndex(this, caretOffset);
		return atom instanceof Property ? ((Property) atom).getOwner() : (IComponent) atom;
	}

	public int getCaretOffset() {
		log(selectionFlag);
		return caretOffset;
	}

	/**
	 * Moves the caret of the model; a selection made through setSelection ends once the caret
	 * leaves the start of the selected component.
	 */
	public void setCaretOffset(int offset) {
		// Takes the lock itself, so it can be called outside any access; the selection survives
		// only when the new offset is the start of its text range.
		lock.lock();
		try {
			if (offset != caretOffset) {
				caretOffset = offset;
				TextRange range = selection != null ? selection.getTextRange() : null;
				if (range == null || range.getOffset() != offset) {
					selection = null;
				}
				touch(selectionFlag);
			}
		} finally {
			release();
		}
	}

	public IQMLModelContext getContext() {
		return this;
	}

	public IIDResolver getIDResolver() {
		return this;
	}

	public Map<String, List<? extends IComponent>> getDeclaredInstanceIDMap() {
		log(modelFlag);
		// Collected components are sorted by start offset and grouped by id, so each list and the
		// map's keys follow document order; two components with id "a" give one key with a list of
		// two.
		List<Component> components = new ArrayList<Component>();
		if (rootComponent != null) {
			rootComponent.collect(components);
		}
		Collections.sort(components, new Comparator<Component>() {
			public int compare(Component c1, Component c2) {
				return c1.getASTElement().getStartCharIndex() - c2.getASTElement().getStartCharIndex();
			}
		});
		Map<String, List<Component>> map = new LinkedHashMap<String, List<Component>>();
		for (Component component : components) {
			String id = component.getInstanceID();
			if (id != null) {
				if (!map.containsKey(id)) {
					map.put(id, new ArrayList<Component>());
				}
				map.get(id).add(component);
			}
		}
		return new LinkedHashMap<String, List<? extends IComponent>>(map);
	}

	public IComponent createRootComponent(IComponentInfo componentInfo) {
		assertWriteAccess();
		// The new object text is appended at the end, preceded by a line break when the text is
		// not empty and lacks a final "\n"; applyModelEdits then reparses and formats it.
		String object = modelInfo.getFirstQMLNameForComponentInfo(componentInfo) + " {\n}\n"; //$NON-NLS-1$
		rootComponent = new Component(this, this, componentInfo);
		boolean newLine = text.length() > 0 && !text.endsWith("\n"); //$NON-NLS-1$
		applyModelEdits(Collections.singletonList(new DocumentEdit(text.length(), 0, newLine ? "\n" + object : object))); //$NON-NLS-1$
		return rootComponent;
	}

	public void setSelection(IComponent component, String selectionSourceID) {
		// Reveal is deferred: the outermost release selects the component's text range in the
		// viewer.
		selection = (Component) component;
		revealSelection = true;
		touch(selectionFlag);
	}

	@Override
	public String toString() {
		return String.valueOf(controller.getInputFile());
	}
}
