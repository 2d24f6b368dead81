package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.model.ModelNotifierUISupport;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.ViewPart;

/**
 * Base class for Visual QML Editor View part contributions.
 * 
 * 
 */
public abstract class QMLAbstractViewPart extends ViewPart implements IModelListener, IPartListener, IPropertyListener {

	/**
	 * knowledge on the current editor part. Do not access the field directly
	 * but use specific methods along with restoring part specific listeners
	 * after switching between different instances.
	 */
	private QMLEditor currentEditor;

	/**
	 * Obtained from site service
	 */
	private IPartService partService;

	/**
	 * Object used to synchronize access to {@link #activeContext} field.
	 */
	private final Object activeContextSync = new Object();

	/**
	 * Required for accessing model. May be null at any moment if any other part
	 * gets focus. Field should be read by {@link #getContext()} method which is
	 * synchronized with {@link #activeContextSync}. Field is set via
	 * {@link #setContext(IQMLModelContext)} method.
	 * <p>
	 * In case if there is no need of using util methods provided by this plugin
	 * and a common model context should be used regardless of having
	 * {@link IQMLModelContext} adapted by any {@link IQMLEditor}s,
	 * {@link #partActivated(IWorkbenchPart)} method and possible others should
	 * be overridden.
	 */
	private IQMLModelContext activeContext;


	/**
	 * Saved state passed to init(). Null when there is none, and then both load hooks are skipped.
	 */
	private IMemento loadMemento;



	/**
	 * Created in createPartControl and nulled in dispose. getModelNotifier returns null outside
	 * that span.
	 */
	private ModelNotifier modelNotifier;

	/**
	 * Determines if this instance will listen for model changes.
	 */
	private final boolean enableNotifyModelChanged;

	/**
	 * determines if the instance will register itself for a proper editor's
	 * listener and remove it when no longer needed
	 */
	private final boolean enablePropertyChangeListener;

	protected QMLAbstractViewPart(boolean enableNotifyModelChanged, boolean enablePropertyChangeListener) {
		this.enableNotifyModelChanged = enableNotifyModelChanged;
		this.enablePropertyChangeListener = enablePropertyChangeListener;
	}

	/**
	 * Wish to create some u/i components before calling the creation of state
	 * and view's contents.
	 * 
	 * @param parent
	 */
	protected abstract void beforeCreatePartControl(final Composite parent);

	/**
	 * Abstraction for handling the initial creation and update upon change of
	 * context.
	 */
	protected abstract void notifyContextChanged();

	/**
	 * Implement loading of state before the {@link #createPartControl(Composite)} is executed.
	 * @param memento
	 */
	protected abstract void loadStateBeforePartControlCreation(final IMemento memento);

	/**
	 * Implement loading of state stored from previous session after
	 * {@link #createPartControl(Composite)} is finished.
	 * 
	 * @param memento
	 */
	protected abstract void loadStateAfterPartControlCreation(final IMemento memento);


	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Kept before super.init, because the load hooks only run later, in createPartControl.
		loadMemento = memento;
		super.init(site, memento);
	}

	@Override
	public final void createPartControl(Composite parent) {
		// Created first, so the load hooks and beforeCreatePartControl can already use
		// getModelNotifier().
		modelNotifier = ModelNotifierUISupport.createFor(parent);

		if (loadMemento != null) {
			loadStateBeforePartControlCreation(loadMemento);
		}

		// this will be always invoked
		beforeCreatePartControl(parent);

		// The editor that is already active when the view opens produces no partActivated event.
		// updateEditorPart below reads it directly.
		partService = getSite().getService(IPartService.class);
		// ensures obtaining proper context
		partService.addPartListener(this);
		updateEditorPart();

		if (loadMemento != null) {
			this.loadStateAfterPartControlCreation(loadMemento);
		}

		// Always called once here. setContext returns early when the context is unchanged (for
		// example, still null), so this is the only guaranteed initial call. When the context did
		// change, subclasses see two calls.
		notifyContextChanged();
	}

	@Override
	public void dispose() {
		// Assumes createPartControl has run. Before that, partService is null.
		partService.removePartListener(this);
		partService = null;
		if (enableNotifyModelChanged && getContext() != null) {
			getContext().removeListener(this);
		}
		if (currentEditor != null) {
			currentEditor.removePropertyListener(this);
		}
		modelNotifier = null;
		super.dispose();
	}

	/**
	 * @return the modelNotifier
	 */
	public ModelNotifier getModelNotifier() {
		return modelNotifier;
	}

	/**
	 * Extract currently active editor if it provides a QML model context.
	 * <p>
	 * Upon detection of active editor the action handler is assigned for UNDO
	 * and REDO global actions.
	 */
	protected final void updateEditorPart() {
		// The active page may be null. In that case the context is cleared.
		IWorkbenchPage activePage = getSite().getWorkbenchWindow().getActivePage();
		final IEditorPart editorPart = activePage != null ? activePage.getActiveEditor() : null;
		final IQMLModelContext editorCtx = editorPart != null ? editorPart
				.getAdapter(IQMLModelContext.class) : null;
		if (editorCtx != null) {
			final IActionBars actionBars = getViewSite().getActionBars();
			// Assumes any editor that adapts to IQMLModelContext is a TextEditor. Any other editor
			// makes this cast throw.
			TextEditor editor = (TextEditor) editorPart;
			actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), editor.getAction(ActionFactory.UNDO.getId()));
			actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), editor.getAction(ActionFactory.REDO.getId()));
		}

		// Null when no QML editor is active. This detaches the listener and clears the context.
		setContext(editorCtx);
	}

	/**
	 * Sets proper context and ensures that certain actions including listeners
	 * reaction are taken place.
	 * 
	 * @param newContext
	 */
	private void setContext(IQMLModelContext newContext) {
		synchronized (activeContextSync) {
			// Identity check. The same context, including null to null, moves no listener and
			// sends no notification.
			if (activeContext == newContext) {
				// nothing changes
				return;
			}

			// The model listener moves to the new context only when model notifications were
			// enabled in the constructor.
			if (enableNotifyModelChanged && activeContext != null) {
				// clean up listener from former context
				activeContext.removeListener(this);
			}
			activeContext = newContext;

			if (enableNotifyModelChanged && activeContext != null) {
				// add listener to new context
				activeContext.setListener(this, new IFlag[] { getModelChangeFlag() });
			}
		}

		// Called outside the lock. Subclasses still read the context through getContext().
		notifyContextChanged();
	}

	/**
	 * Method gets active model-changed flag produced by context.
	 */
	protected IFlag getModelChangeFlag() {
		// Requires a non-null activeContext. setContext only calls this after its null check.
		return activeContext.getAnyFlag();
	}

	/**
	 * Sync read of {@link #activeContext}.
	 * 
	 * @return currently active context
	 */
	protected final IQMLModelContext getContext() {
		synchronized (activeContextSync) {
			return activeContext;
		}
	}

	/**
	 * Handler for receiving editor's property change listener.
	 */
	@Override
	public void propertyChanged(Object source, int propId) {
		// The editor switched to a different input, so its model context may have changed.
		if (propId == IEditorPart.PROP_INPUT) {
			updateEditorPart();
		}
	}

	/**
	 * Upon editor part activation, it's properties listener is also
	 * registered/controlled
	 */
	@Override
	public void partActivated(IWorkbenchPart part) {
		// Activating a view keeps the current context. Only editor activation re-reads it.
		if (part instanceof IEditorPart) {
			updateEditorPart();
			if (enablePropertyChangeListener) {
				if (part instanceof QMLEditor) {
					// The previous editor is detached first, so at most one editor holds this
					// property listener.
					if (currentEditor != null) {
						currentEditor.removePropertyListener(this);
						currentEditor = null;
					}
					currentEditor = (QMLEditor) part;
					part.addPropertyListener(this);
				}
			}
		}
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {

	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		// Only closing a QML editor re-reads the context. Other editors closing leave it as is.
		if (part instanceof QMLEditor) {
			updateEditorPart();
			if (enablePropertyChangeListener && currentEditor == part) {
				part.removePropertyListener(this);
				currentEditor = null;
			}
		}

	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {


	}

	@Override
	public void partOpened(IWorkbenchPart part) {

	}
}
