/*
 * Shows a QML editor's model as a tree. A search panel filters the tree, components can be dragged
 * out of it, palette items and components can be dropped onto it, and a toolbar action cycles
 * through view modes. The page holds one OutlineController for the editor's current model context,
 * plus one open view mode built by the factory at viewModeIndex. createControl builds the widgets,
 * then creates the controller, which opens that mode and refreshes the tree. A context change
 * disposes the controller and mode and rebuilds both on the tree's display thread.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreHelpContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.syntax.SyntaxOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.util.ClearCacheTreeViewer;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.core.util.SearchForPanel;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class QMLContentOutlinePage extends Page implements IContentOutlinePage, SearchForPanel.ISearchForListener, IQMLContentOutlinePage
{
	private final IQMLEditor qmlEditor;

	private final OutlineViewModeAction modeAction;

	/**
	 * Debug factories, when their options are on, come first. Components and
	 * objects-and-properties always follow, so index 0 (the default chosen in createControl) is a
	 * debug mode only when a debug option is set.
	 */
	private final List<IOutlineViewMode.Factory> viewModeFactoryList;
	
	/**
	 * Is -1 before createControl and after dispose. createActualController returns early on a
	 * negative value, so no controller is built then.
	 */
	private int viewModeIndex;

	private Composite root;

	private OutlineSearchForViewerFilter searchForFilter;

	private TreeViewer treeViewer;

	private SearchForPanel searchForPanel;

	/**
	 * Readers copy this into a local before checking it. A concurrent dispose that nulls the field
	 * then cannot break the call made after the null check.
	 */
	private volatile OutlineController actualController;

	private volatile IOutlineViewMode actualViewMode;

	public QMLContentOutlinePage(IQMLEditor qmlEditor)
	{
		this.qmlEditor = qmlEditor;
		this.modeAction = new OutlineViewModeAction(this);

		List<IOutlineViewMode.Factory> viewModeFactoryList = new ArrayList<IOutlineViewMode.Factory>();
		if (QMLCoreOptions.DEBUG_SEMANTIC_OUTLINE_VIEW_MODE)
		{
			viewModeFactoryList.add(new SemanticOutlineViewMode.DebugOutlineFactory());
		}
		if (QMLCoreOptions.DEBUG_SYNTAX_OUTLINE_VIEW_MODE)
		{
			viewModeFactoryList.add(new SyntaxOutlineViewMode.DebugSyntaxOutlineFactory());
		}
		viewModeFactoryList.add(new SemanticOutlineViewMode.ComponentsOutlineFactory());
		viewModeFactoryList.add(new SyntaxOutlineViewMode.ObjectsAndPropertiesSyntaxOutlineFactory());
		
		// Fixed for the page's lifetime, so the modulo in getNextActualViewModeIndex always uses
		// the same size.
		this.viewModeFactoryList = TypeUtil.immutableList(viewModeFactoryList,
				IOutlineViewMode.Factory.class);
		this.viewModeIndex = -1;
	}

	@Override
	public void createControl(Composite parent)
	{
		// Create the main/root composite
		root = new Composite(parent, SWT.NONE);
		root.setLayout(SWTUtil.createGridLayoutNoMarginNoSpacing(1, true));

		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(root, QMLCoreHelpContext.ID_OUTLINE_VIEW);

		// Prepare the search filter
		searchForFilter = new OutlineSearchForViewerFilter(this);

		// Create the tree viewer
		treeViewer = new ClearCacheTreeViewer(root, SWT.MULTI)
		{
			// Drops the search filter's cached results whenever the viewer clears its own cache,
			// so filtering cannot use stale matches.
			@Override
			protected void clearCache()
			{
				searchForFilter.clearCache();
			}
		};
		treeViewer.setFilters(new ViewerFilter[]
		{ searchForFilter });
		treeViewer.getControl().setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));
		// New content is shown fully expanded at every depth.
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		
		//drag start
		treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT,
				new Transfer[]{ComponentLocalTransfer.getInstance()}, 
				new DragSourceListener()
				{
					@Override
					public void dragStart(DragSourceEvent event)
					{
						// Fills the data only when nothing has set it yet. If the selection yields
						// no component ID, data stays null and dataType is left unchanged.
						if(event.data == null)
						{
							event.data = getComponentID(event);
							if(event.data != null)
							{
								event.dataType = ComponentLocalTransfer.getInstance().getSupportedTypes()[0];
							}
						}
					}

					@Override
					public void dragSetData(DragSourceEvent event)
					{
						// The data is read again at transfer time, so it matches the current
						// selection. doit is false when no component ID is found, which refuses
						// the transfer.
						if(ComponentLocalTransfer.getInstance().isSupportedType(event.dataType))
						{
							event.data = getComponentID(event);
						}
						event.doit = (event.data != null);
					}

					@Override
					public void dragFinished(DragSourceEvent event)
					{
					}
					
					// Only the first selected element counts, even though the tree allows multiple
					// selection. It must be a SemanticOutlineNode with a related component;
					// anything else, including an empty selection, gives null.
					private String getComponentID(DragSourceEvent event)
					{
						TreeSelection treeSelection = (TreeSelection)treeViewer.getSelection();
						if(treeSelection != null)
						{
							Object selectedObject = treeSelection.getFirstElement();
							if(selectedObject instanceof SemanticOutlineNode)
							{
								IComponent comp = ((SemanticOutlineNode)selectedObject).getRelatedComponent();
								if(comp != null)
								{
									return comp.getComponentInfo().getComponentID();
								}
							}
						}
						return null;
					}
				});
		
		// Accept palette items and components dropped onto the tree
		treeViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT, 
				new Transfer[]{PaletteItemInfoTransfer.getInstance(), ComponentLocalTransfer.getInstance()},
				new OutlineDropListener(this, treeViewer));
        
		SWTUtil.setBGColor(treeViewer.getControl());

		// Create the filter panel
		searchForPanel = new SearchForPanel(root, this);
		searchForPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));

		// Finally activate the default view mode
		viewModeIndex = 0;
		createActualController();
		// Does nothing when the editor had no context yet and so no controller was built.
		refreshTreeContent(true);

		// Register the site's selection provider
		getSite().setSelectionProvider(treeViewer);
	}

	@Override
	public void dispose()
	{
		// Reset first, so a context-change runnable that is still queued cannot rebuild a
		// controller after dispose.
		viewModeIndex = -1;
		disposeActualController();
		if (searchForPanel != null)
		{
			searchForPanel.dispose();
		}
	}

	public void notifyActualContextChanged()
	{
		// Before createControl there is no viewer. Changes then are ignored, and createControl
		// picks up the editor's current context itself.
		if (treeViewer != null)
		{
			SWTUtil.runOnDisplayThreadOf(treeViewer.getControl(),
					new Runnable()
					{
						@Override
						public void run()
						{
							// Disposing also closes the current view mode before the old
							// controller goes away.
							disposeActualController();
							createActualController();
						}
					});
		}
	}

	private void createActualController()
	{
		if (viewModeIndex < 0)
		{
			return;
		}
		
		IQMLModelContext context = qmlEditor.getContext();
		if (context != null)
		{
			actualController = new OutlineController(this, context);
			// Reopens the same mode index against the new controller, updates the toolbar action
			// and refreshes the tree.
			setViewModeIndex(viewModeIndex);
		}
	}

	private void disposeActualController()
	{
		closeActualViewMode();
		if (actualController != null)
		{
			actualController.dispose();
			actualController = null;
		}
	}

	@Override
	public Control getControl()
	{
		return root;
	}

	@Override
	public void setActionBars(IActionBars actionBars)
	{
		// You can add buttons to the outline view here
		actionBars.getToolBarManager().add(modeAction);

		// Undo/redo must be passed through
		if (qmlEditor != null)
		{
			// Routes the workbench Undo and Redo commands to the editor's own actions while the
			// outline has focus.
			actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(),
					qmlEditor.getAction(ActionFactory.UNDO.getId()));
			actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(),
					qmlEditor.getAction(ActionFactory.REDO.getId()));
		}
	}

	@Override
	public void setFocus()
	{
		getControl().setFocus();
	}

	/**
	 * These selection methods are empty. Selection is served through the tree viewer, which
	 * createControl registers as the site's selection provider.
	 */
	@Override
	public void
			addSelectionChangedListener(ISelectionChangedListener listener)
	{
	}

	@Override
	public ISelection getSelection()
	{
		return null;
	}

	@Override
	public void
			removeSelectionChangedListener(ISelectionChangedListener listener)
	{
	}

	@Override
	public void setSelection(ISelection selection)
	{
	}

	@Override
	public TreeViewer getTreeViewer()
	{
		return treeViewer;
	}

	@Override
	public void notifySearchForModified(String searchFor)
	{
		searchForFilter.setSearchFor(searchFor);
	}

	@Override
	public void notifySearchForConfirmed()
	{
		// Not interesting
	}

	private int getNextActualViewModeIndex()
	{
		// Wraps around the list. With two factories, 0 goes to 1 and 1 goes back to 0. With four
		// (both debug options on), 3 goes to 0. A negative index gives 0.
		return (viewModeIndex >= 0) ? (viewModeIndex + 1) % viewModeFactoryList.size() : 0;
	}

	@Override
	public void setNextViewModeIndex()
	{
		setViewModeIndex(getNextActualViewModeIndex());
	}
	
	private IOutlineViewMode.Factory getViewModeFactory(int index)
	{
		return (index >= 0) ? viewModeFactoryList.get(index) : null;
	}

	@Override
	public IQMLModelContext getActualContext()
	{
		OutlineController ctrl = actualController;
		return (ctrl != null) ? ctrl.getContext() : null;
	}

	@Override
	public IOutlineViewMode getActualViewMode()
	{
		return this.actualViewMode;
	}

	private void setViewModeIndex(int index)
	{
		// The old mode closes before the index changes and the new mode opens. The action then
		// shows the mode that the next click would select.
		closeActualViewMode();
		viewModeIndex = index;
		openActualViewMode();

		IOutlineViewMode.Factory nextViewModeFactory = getViewModeFactory(getNextActualViewModeIndex());
		modeAction.updateDisplay(nextViewModeFactory);
		refreshTreeContent(true);
	}

	private void closeActualViewMode()
	{
		if (actualViewMode != null)
		{
			actualViewMode.close();
			actualViewMode = null;
		}
	}

	private void openActualViewMode()
	{
		OutlineController ctrl = actualController;
		if (ctrl != null)
		{
			IOutlineViewMode.Factory viewModeFactory = getViewModeFactory(viewModeIndex);
			if (viewModeFactory != null)
			{
				actualViewMode = viewModeFactory.create(ctrl);
			} 
		}
		// With no controller, actualViewMode is still null from closeActualViewMode, so open is
		// skipped.
		if (actualViewMode != null)
		{
			actualViewMode.open();
		}
	}

	@Override
	public void refreshTreeContent(boolean expandAll)
	{
		final OutlineController ctrl = actualController;
		if (ctrl != null)
		{
			// Runs on the controller's executor rather than the caller's thread. Does nothing when
			// there is no controller.
			ctrl.asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					ctrl.refreshTreeContent(true);
				}
			});
		}
	}
}
