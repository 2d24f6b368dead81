/*
 * Binds an outline tree viewer to a QML model context by installing selection, double-click and
 * menu handling, and routes clicks to whichever outline view mode the page reports at that moment.
 * Changes made from code (providers, input, selection, refresh) run with the shared
 * allowSingleClick flag off, so the viewer's own selection events are not reported as user clicks.
 * Rebuilds run with tree redraw suspended, and refreshes read the model inside the context's read
 * access.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.model.ModelNotifierUISupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

public final class OutlineController {

	private final IQMLContentOutlinePage page;
	private final IQMLModelContext context;

	private final TreeViewer treeViewer;
	private final ModelNotifier modelNotifier;

	/**
	 * Lock that serializes redrawAtOnce calls, so two callers cannot interleave their
	 * setRedraw(false) and setRedraw(true) pairs.
	 */
	private final Object redrawAtOnceSync = new Object();

	private final OutlineMenu outlineMenu;

	private final SingleClickListener singleClickListener = new SingleClickListener();
	private final DoubleClickListener doubleClickListener = new DoubleClickListener();

	/**
	 * When false, SingleClickListener drops selection events. Each change made from code saves the
	 * old value and restores it afterwards, so nested changes keep it false until the outermost
	 * one ends.
	 */
	private AtomicBoolean allowSingleClick = new AtomicBoolean(true);

	OutlineController(IQMLContentOutlinePage page, IQMLModelContext context) {
		this.page = page;
		this.context = context;
		this.treeViewer = page.getTreeViewer();
		this.modelNotifier = (treeViewer != null) ? ModelNotifierUISupport.createFor(treeViewer.getControl()) : ModelNotifier.createDirect();

		if (treeViewer != null) {
			treeViewer.addSelectionChangedListener(singleClickListener);
			treeViewer.addDoubleClickListener(doubleClickListener);
		}

		this.outlineMenu = new OutlineMenu(this, treeViewer);
		treeViewer.getTree().setMenu(outlineMenu.getRootMenu());
	}

	public IQMLModelContext getContext() {
		return context;
	}

	public ModelNotifier getModelNotifier() {
		return modelNotifier;
	}

	/**
	 * Undoes the constructor by removing both listeners it added and disposing the outline menu.
	 */
	void dispose() {
		if (treeViewer != null) {
			treeViewer.removeSelectionChangedListener(singleClickListener);
			treeViewer.removeDoubleClickListener(doubleClickListener);
		}
		outlineMenu.dispose();
	}

	public void setupTreeViewer(final BaseLabelProvider labelProvider,
			final IContentProvider contentProvider) {

		redrawAtOnce(new Runnable() {

			@Override
			public void run() {
				// Providers are swapped with clicks muted and redraw off. The input is then
				// cleared, so no elements built by the old content provider remain until
				// setTreeViewerInput is called.
				boolean previousAllowSingleClick = allowSingleClick.getAndSet(false);

				treeViewer.setLabelProvider(labelProvider);
				treeViewer.setContentProvider(contentProvider);

				// Clear the input after switching the providers
				treeViewer.setInput(null);

				allowSingleClick.set(previousAllowSingleClick);
			}
		});
	}

	public Object getTreeViewerInput() {
		return (treeViewer != null) ? treeViewer.getInput() : null;
	}

	public void setTreeViewerInput(Object input) {
		if (treeViewer != null) {
			// Selection events the viewer fires while its input changes are ignored by
			// SingleClickListener.
			boolean previousAllowSingleClick = allowSingleClick.getAndSet(false);

			treeViewer.setInput(input);

			allowSingleClick.set(previousAllowSingleClick);
		}
	}

	public void setTreeViewerSelectedObjectList(List<?> selectedObjectList) {
		if (treeViewer != null) {
			// Selecting elements from code is muted in the same way, so it never reaches
			// singleClicked.
			boolean previousAllowSingleClick = allowSingleClick.getAndSet(false);

			treeViewer.setSelection(new StructuredSelection(selectedObjectList));

			allowSingleClick.set(previousAllowSingleClick);
		}
	}

	/**
	 * Posts the runnable to the control's UI thread without waiting. It runs only if the control
	 * is alive both when it is posted and when the event loop reaches it, since the view can close
	 * in between. With no viewer or a disposed control, nothing is scheduled.
	 */
	public void asyncExec(final Runnable runnable) {
		if (treeViewer != null) {
			final Control control = treeViewer.getControl();
			if (control != null && !control.isDisposed()) {
				Display display = control.getDisplay();

				display.asyncExec(new Runnable() {

					@Override
					public void run() {
						if (!control.isDisposed()) {
							runnable.run();
						}
					}
				});
			}
		}
	}

	/**
	 * Suspends tree redraw so a rebuild paints once, and the finally block turns redraw back on
	 * even if the runnable throws. A disposed tree skips the runnable entirely.
	 */
	private void redrawAtOnce(Runnable runnable) {
		synchronized (redrawAtOnceSync) {
			Tree tree = treeViewer.getTree();
			if (!tree.isDisposed()) {
				tree.setRedraw(false);
				try {
					runnable.run();
				} finally {
					tree.setRedraw(true);
				}
			}
		}
	}

	public void refreshTreeContent(final boolean expandAll) {

		redrawAtOnce(new Runnable() {

			@Override
			public void run() {
				// Refreshing reads the model, so it runs under the context's read access, nested
				// inside the redraw suspension.
				context.readAccess(new Runnable() {

					@Override
					public void run() {
						boolean previousAllowSingleClick = allowSingleClick.getAndSet(false);
						// refresh(true) also updates the labels of existing items. The active view
						// mode then restores its selection while clicks are still muted.
						treeViewer.refresh(true);
						if (expandAll) {
							treeViewer.expandAll();
						}
						IOutlineViewMode actualViewMode = page.getActualViewMode();
						if (actualViewMode != null) {
							actualViewMode.refreshSelection();
						}
						allowSingleClick.set(previousAllowSingleClick);
					}
				});
			}
		});
	}

	/**
	 * Copies the structured selection into a list and hands it to the active view mode. Nothing
	 * happens while allowSingleClick is false or when no view mode is active.
	 */
	private final class SingleClickListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			if (!allowSingleClick.get()) {
				return;
			}

			ISelection selection = event.getSelection();
			if (selection instanceof IStructuredSelection) {
				Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
				List<Object> list = new ArrayList<Object>();
				while (iterator.hasNext()) {
					list.add(iterator.next());
				}

				IOutlineViewMode actualViewMode = page.getActualViewMode();
				if (actualViewMode != null) {
					actualViewMode.singleClicked(list);
				}
			}
		}
	}

	private final class DoubleClickListener implements IDoubleClickListener {

		@Override
		public void doubleClick(DoubleClickEvent event) {
			ISelection selection = event.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection structuredSelection = (IStructuredSelection) selection;

				// Only the first element is passed on, and it is null for an empty selection.
				Object element = structuredSelection.getFirstElement();

				IOutlineViewMode actualViewMode = page.getActualViewMode();
				if (actualViewMode != null) {
					actualViewMode.doubleClicked(element);
				}
			}
		}
	}
}
