/*
 * Builds a clickable path through the components of the split view's active context, ending at its
 * single selected component, with a state toolbar to its right. Each rebuild runs under the
 * context's read access: it disposes the old labels, creates new ones, and then registers this
 * object as the context's listener so later model changes trigger another rebuild. Switching
 * context first detaches the listener from the old context. notifyActiveContextChanged moves that
 * switch onto the widget's display thread, and dispose detaches the last listener.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.model.ModelNotifierUISupport;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

public class QMLBreadcrumb implements IModelListener
{
	private final SplitViewComposite splitViewComposite;
	private final ModelNotifier modelNotifier;
	private final Composite composite;
	private final ToolBarManager toolbarManager; 
	private IQMLModelContext activeContext;

	public QMLBreadcrumb( SplitViewComposite splitViewComposite, final Composite root )
	{
		this.splitViewComposite = splitViewComposite;
		
		// Two columns: the breadcrumb composite takes the first and grabs the spare width, and the
		// toolbar created below takes the second at its natural size.
		GridLayout gl = new GridLayout( 2, false );
		root.setLayout( gl );
		gl.marginTop		= 0;
		gl.marginRight		= 0;
		gl.marginLeft		= 0;
		gl.marginBottom		= 0;
		gl.marginWidth		= 0;
		gl.marginHeight		= 0;
		
		this.composite = new Composite( root, SWT.NONE );
		
		// No wrapping and zero spacing keep the icons, separators and names on one line, packed
		// edge to edge.
		RowLayout footerLayout = new RowLayout( SWT.HORIZONTAL );
		footerLayout.wrap		= false;
		footerLayout.center		= true;
		footerLayout.spacing	= 0;
		footerLayout.marginRight = 2;
		footerLayout.marginLeft = 2;
		footerLayout.marginBottom = 2;
		footerLayout.marginTop	= 2;
		composite.setLayout( footerLayout );
		
		GridData layoutData = new GridData( SWT.FILL, SWT.FILL, true, false, 1, 1 );
		composite.setLayoutData( layoutData );

	    this.modelNotifier 	= ModelNotifierUISupport.createFor( composite );
	    
		// This first build runs before the toolbar exists, which is fine because updateBreadcrumb
		// only touches the breadcrumb composite.
		updateForActiveContext();
		
		toolbarManager 			= new ToolBarManager( SWT.FLAT );		
		final ToolBar toolbar 	= toolbarManager.createControl( root );
		GridData gridData = new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 );
		toolbar.setLayoutData( gridData );
		toolbar.pack();
		root.pack();
	}

	private void unsetActiveContext()
	{
		if( activeContext != null )
		{
			activeContext.removeListener( this );
			activeContext = null;
		}
	}

	public void notifyActiveContextChanged()
	{
		// Callers may be on any thread, so the rebuild is handed to the display thread that owns
		// the breadcrumb composite.
		SWTUtil.runOnDisplayThreadOf( composite, new Runnable()
		{
			@Override
			public void run()
			{
				updateForActiveContext();
			}
		} );
	}

	private void updateForActiveContext()
	{
		// Detaching from the old context first stops it from sending change events to a breadcrumb
		// that no longer shows it. With no active context, the old labels stay on screen
		// unchanged.
		unsetActiveContext();
		this.activeContext = splitViewComposite.getActiveContext();
		if( activeContext != null )
		{
			activeContext.readAccess( new Runnable()
			{
				@Override
				public void run()
				{
					updateBreadcrumb();
				}
			} );
		}
	}

	public void populateToolbar( IVisualEditorDisplay visualEditor )
	{
		// Clearing before refilling keeps repeated calls from stacking duplicate items. The
		// breadcrumb is then rebuilt for whichever context is active now.
		visualEditor.clearStateToolbar( toolbarManager );
		visualEditor.populateStateToolbar( toolbarManager );
		toolbarManager.update( true );
		ToolBar toolbar = toolbarManager.getControl();
		toolbar.pack( true );	
		updateForActiveContext();
	}

	private void updateBreadcrumb()
	{		
		// Labels are disposed rather than reused, so every rebuild starts from an empty row.
		for( Control control : composite.getChildren() )
		{
			control.dispose();
		}
		
		Object logIdentity = activeContext.startFlagLogger();
		createImageLabel( composite, "icons/breadcrumb-home.png" );

		IComponent selectedComponent = activeContext.getModel().getExactSingleSelectedComponent();
		List<IComponent> path = SemanticModelUtils.gatherComponentsUpToRoot( selectedComponent );
		// Separators go only between entries, never before the first one. For three components c0,
		// c1, c2 the row reads home, c0, sep, c1, sep, c2, and only c2, the last entry, is created
		// with allowSelect false.
		for( int i = 0, pathSize = path.size(); i < pathSize; i++ )
		{
			IComponent component = path.get( i );
			if( i != 0 )
			{
				createImageLabel( composite, "icons/breadcrumb-separator.png" );
			}
			createLinkLabel( composite, component, i != pathSize - 1 );
		}
		// A deep relayout is needed because every child was replaced.
		composite.layout( true, true );
		// The listener is registered only after the rebuild finishes. It is paired with whatever
		// stopFlagLogger returns for the identity opened at the start of this rebuild.
		activeContext.setListener( this, activeContext.stopFlagLogger( logIdentity ) );
	}

	private static void createImageLabel( Composite composite, String imagePath )
	{
		Label imageLabel = new Label( composite, SWT.NONE );		
		imageLabel.setImage( QMLCorePlugin.getImage( imagePath ) );
	}

	public void dispose()
	{
		unsetActiveContext();
	}

	@Override
	public void modelChanged( IModelChangeEvent event )
	{
		// Events from any other context are ignored, since only the active context's model is
		// shown.
		if( activeContext == event.getContext() )
		{
			updateBreadcrumb();
		}
	}

	public ModelNotifier getModelNotifier()
	{
		return modelNotifier;
	}	

	private void createLinkLabel( Composite composite, final IComponent component, final boolean allowSelect )
	{
		final Label textLabel = new Label( composite, SWT.NONE );
		
		// The label text falls back from the instance ID to the custom name for custom components,
		// and otherwise to the component type's display name.
		String shortName = component.getInstanceID();
		if (shortName == null)
		{
			shortName = component.isCustomComponent() ? component.getCustomName() : component.getComponentInfo().getDisplayDesc().getDisplayName();
		}
		textLabel.setText(shortName);
		textLabel.addMouseTrackListener( new MouseTrackAdapter()
		{
			@Override
			public void mouseEnter( MouseEvent e )
			{
				textLabel.setBackground( textLabel.getDisplay().getSystemColor( SWT.COLOR_LIST_SELECTION ) );
				textLabel.setForeground( textLabel.getDisplay().getSystemColor( SWT.COLOR_LIST_SELECTION_TEXT ) );
			}

			@Override
			public void mouseExit( MouseEvent e )
			{
				// Passing null restores the label's default colours.
				textLabel.setBackground( null );
				textLabel.setForeground( null );
			}
			
		} );
		textLabel.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseUp( MouseEvent e )
			{
				// A release that belongs to a double-click carries a count above 1 and is skipped
				// here. That leaves mouseDoubleClick's full selection in place instead of
				// collapsing it to a caret.
				if( e.count == 1 )
				{
					select( false );
				}
			}
			
			@Override
			public void mouseDoubleClick( MouseEvent e )
			{
				select( true );
			}

			private void select( final boolean selectCompletely )
			{
				// A label left over from an older context, or one that may not select, does nothing.
				if( !allowSelect || activeContext != component.getModel().getContext() )
				{
					return;
				}
				activeContext.readInSyncAccess( new Runnable()
				{
					@Override
					public void run()
					{
						TextRange textRange = component.getTextRange();
						// A single click puts the caret at the component's start offset with
						// nothing selected. A double click selects the component's whole text
						// range.
						if( !selectCompletely )
						{
							textRange = TextRange.forOffsetLength( textRange.getOffset(), 0 );
						}
						SWTUtil.selectInTextViewer( activeContext, textRange, false );						
					}
				} );
			}
		} );
	}

	public void setToolbarEnabled( boolean enabled )
	{
		if( toolbarManager != null )
		{
			// The toolbar is hidden rather than disposed, so populateToolbar can still refill it
			// later.
			toolbarManager.getControl().setVisible( enabled );
		}	
	}
}
