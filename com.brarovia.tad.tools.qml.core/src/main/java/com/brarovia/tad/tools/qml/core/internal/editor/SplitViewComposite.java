package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.VisualEditor.DisplayMode;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManagerEvent;
import org.eclipse.jface.bindings.IBindingManagerListener;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

public class SplitViewComposite {
	
	private final SelectionAdapter editorSwitchListener = new SelectionAdapter() {
		/**
		 * Switches the visual editor between editor and preview display mode.
		 */
		public void widgetSelected(final SelectionEvent e) {
			// Ignores events that arrive before createVisualEditor() created the visual editor.
			if (visualEditor != null) {
				ToolItem widget = (ToolItem)e.widget;
				boolean selection = widget.getSelection();
				
				if (selection) {
					// If the editor mode is unsupported, the mode stays unchanged; the toolbar
					// rebuild below resets the button from the actual mode.
					if (visualEditor.isDisplayModeSupported(DisplayMode.EDITOR)) {
						visualEditor.setDisplayMode(DisplayMode.EDITOR);
					}
				}
				else {
					visualEditor.setDisplayMode(DisplayMode.PREVIEW);
				}
				updateForVisualEditorDisplay();
			}
		}
	};

	/**
	 * Memento keys.
	 */
	private static final String MEM_ACTIVE_PAGE_INDEX = SplitViewComposite.class.getName() + ".activePageIndex";
	private static final String MEM_VERTICAL_SWAP = SplitViewComposite.class.getName() + ".verticalSwap";
	private static final String MEM_HORIZONTAL_SWAP = SplitViewComposite.class.getName() + ".horizontalSwap";
	private static final String MEM_VERTICAL_WEIGHT_0 = SplitViewComposite.class.getName() + ".verticalWeight0";
	private static final String MEM_VERTICAL_WEIGHT_1 = SplitViewComposite.class.getName() + ".verticalWeight1";
	private static final String MEM_HORIZONTAL_WEIGHT_0 = SplitViewComposite.class.getName() + ".horizontalWeight0";
	private static final String MEM_HORIZONTAL_WEIGHT_1 = SplitViewComposite.class.getName() + ".horizontalWeight1";
	private static final String MEM_VE_DISPLAY_MODE = SplitViewComposite.class.getName() + ".veDisplayMode";
	
	/**
	 * Enumeration of all view modes supported.
	 */
	public static enum VIEW_MODE {
		/**
		 * These numbers are persisted by saveState() and mapped back by the switch in
		 * restoreState(); both must stay in step.
		 */
		SOURCE_MODE(0), DESIGN_MODE(1), VERTICAL_SPLIT_MODE(2), HORIZONTAL_SPLIT_MODE(3);
		private final int value;
		private VIEW_MODE (int index) {
			this.value = index;
		}
	}

	/** Initial weights for view composite. */
	private static final int[] INITIAL_WEIGHTS = new int[] { 1, 1 };

	/**
	 * The default view mode used if there is no saved state.
	 */
	private static final VIEW_MODE DEFAULT_VIEW_MODE = VIEW_MODE.SOURCE_MODE;

	/**
	 * Listener for all buttons of a view page.
	 */
	private final SelectionListener buttonListener = new SelectionAdapter() {
		public void widgetSelected(final SelectionEvent e) {
			setActivePage(button2ViewMode(e.getSource()));
		}
	};

	/**
	 * Listener for active bindings changes.
	 */
	private final IBindingManagerListener bindingListener = new IBindingManagerListener() {
		/**
		 * Only handles active bindings changes to check whether the key binding
		 * for a view page button merit the tooltip to change accordingly.
		 */
		public void bindingManagerChanged(BindingManagerEvent event) {
			// Checks only sourceButton; all buttons share the header toolbar and are disposed with
			// root.
			if (event.isActiveBindingsChanged() && !sourceButton.isDisposed()) {
				String commandId = IQMLEditorActionConstants.SOURCE_VIEW_MODE_DEFINITION_ID;
				String binding = event.getManager().getBestActiveBindingFormattedFor(commandId);
				// A command with no active binding keeps its current tooltip.
				if (binding != null && !binding.equals(sourceButton.getToolTipText())) {
					sourceButton.setToolTipText("Source Mode (" + binding + ")");
				}
				
				commandId = IQMLEditorActionConstants.DESIGN_VIEW_MODE_DEFINITION_ID;
				binding = event.getManager().getBestActiveBindingFormattedFor(commandId);
				if (binding != null && !binding.equals(designButton.getToolTipText())) {
					designButton.setToolTipText("Design Mode (" + binding + ")");
				}
				
				commandId = IQMLEditorActionConstants.VERTICAL_SPLIT_VIEW_MODE_DEFINITION_ID;
				binding = event.getManager().getBestActiveBindingFormattedFor(commandId);
				if (binding != null && !binding.equals(verSplitButton.getToolTipText())) {
					verSplitButton.setToolTipText("Vertical Split Mode (" + binding + ")");
				}
				
				commandId = IQMLEditorActionConstants.HORIZONTAL_SPLIT_VIEW_MODE_DEFINITION_ID;
				binding = event.getManager().getBestActiveBindingFormattedFor(commandId);
				if (binding != null && !binding.equals(horSplitButton.getToolTipText())) {
					horSplitButton.setToolTipText("Horizontal Split Mode (" + binding + ")");
				}
				
				commandId = IQMLEditorActionConstants.SWAP_VIEW_MODE_DEFINITION_ID;
				binding = event.getManager().getBestActiveBindingFormattedFor(commandId);
				if (binding != null && !binding.equals(swapButton.getToolTipText())) {
					// Kept as widget data rather than set directly, because the tooltip is blanked
					// while the swap button is disabled; enableSwapButton() copies this text back.
					swapButton.setData("toolTipText", "Swap editor and preview panels (" + binding + ")");
				}
			}
		}
	};

	/**
	 * Listener for swap button.
	 */
	private final SelectionListener swapListener = new SelectionAdapter() {
		public void widgetSelected(final SelectionEvent e) {
			swapViews();
		}
	};

	/**
	 * Listener that stores weights of the display panels when their sizes changed.
	 */
	private ControlListener storeWeightsListener = new ControlAdapter() {
		public void controlResized(final ControlEvent e) {
			storeWeights();
		}
	};

	private final QMLEditor editor;

	private Composite root;
	
	private ToolItem sourceButton;

	private ToolItem designButton;

	private ToolItem verSplitButton;

	private ToolItem horSplitButton;

	private ToolItem swapButton;

	private ToolItem springItem;
	
	private SashForm sashForm;

	private VisualEditor visualEditor;

	private Control sourceControl;
	private Control visualControl;

	private VIEW_MODE activeViewMode = DEFAULT_VIEW_MODE;
	private boolean verticalSwap = false;
	private boolean horizontalSwap = false;
	
	/**
	 * Both fields start on the same array; this class only ever reassigns them and never writes
	 * into it.
	 */
	private int[] verticalWeights = INITIAL_WEIGHTS;
	private int[] horizontalWeights = INITIAL_WEIGHTS;
	private DisplayMode savedDisplayMode = DisplayMode.PREVIEW;

	private boolean allowStoringWeights = true;
	private QMLBreadcrumb breadcrumb;
	private ToolBar headerToolbar;

	private ToolBarManager additionToolbarManager;
	
	/**
	 * Toggles the order of the source and visual panels in the active split mode.
	 */
	public void swapViews() {
		// Outside the split modes nothing is toggled and the page is simply reapplied.
		switch (activeViewMode) {
			case VERTICAL_SPLIT_MODE :
				verticalSwap = !verticalSwap;
				break;
			
			case HORIZONTAL_SPLIT_MODE :
				horizontalSwap = !horizontalSwap;
				break;
		
			default:
				break;
		}
		setActivePage(activeViewMode);
	}

	/**
	 * Creates a SplitViewComposite inside the provided editor.
	 */
	public SplitViewComposite(final QMLEditor editor) {
		super();
		this.editor = editor;
	}

	/**
	 * Creates the header with the view mode buttons, the sash form hosting the
	 * editors and the footer with the breadcrumb.
	 * 
	 * @param parent the parent composite
	 */
	public void createFrame(final Composite parent) {
		root = new Composite(parent, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = gridLayout.marginWidth = gridLayout.verticalSpacing = gridLayout.horizontalSpacing = 0;
		root.setLayout(gridLayout);

		Composite header = new Composite(root, SWT.NULL);
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginTop = headerLayout.marginRight = headerLayout.marginLeft  = headerLayout.marginBottom = 0;
		headerLayout.marginWidth = 4;
		headerLayout.marginHeight = 4;
		header.setLayout(headerLayout);
		
		headerToolbar = new ToolBar(header, SWT.FLAT);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		headerToolbar.setLayoutData(layoutData);

		sourceButton = new ToolItem(headerToolbar, SWT.CHECK | SWT.FLAT);
		sourceButton.setImage(QMLCorePlugin.getImage("icons/mode-source.png"));
		sourceButton.addSelectionListener(buttonListener);
		
		designButton = new ToolItem(headerToolbar, SWT.CHECK | SWT.FLAT);
		designButton.setImage(QMLCorePlugin.getImage("icons/mode-design.png"));
		designButton.addSelectionListener(buttonListener);

		verSplitButton = new ToolItem(headerToolbar, SWT.CHECK | SWT.FLAT);
		verSplitButton.setImage(QMLCorePlugin.getImage("icons/split-vertical.png"));
		verSplitButton.addSelectionListener(buttonListener);
		
		horSplitButton = new ToolItem(headerToolbar, SWT.CHECK | SWT.FLAT);
		horSplitButton.setImage(QMLCorePlugin.getImage("icons/split-horizontal.png"));
		horSplitButton.addSelectionListener(buttonListener);

		swapButton = new ToolItem(headerToolbar, SWT.PUSH | SWT.FLAT);
		swapButton.setToolTipText("Swap Editors");
		swapButton.addSelectionListener(swapListener);

		setTooltipTexts();
		
		//Add a spring item at the end.
		springItem = new ToolItem(headerToolbar, SWT.SEPARATOR);
		springItem.setEnabled(false);
		
		additionToolbarManager = new ToolBarManager(SWT.FLAT);
		additionToolbarManager.update(true);
		ToolBar toolBar = additionToolbarManager.createControl(header);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		toolBar.setLayoutData(gridData);
		// The spring width depends on the toolbar width, so it is refit on every resize.
		headerToolbar.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				fitSpringItem();
			}
		});

		Label topSeparator = new Label(root, SWT.SEPARATOR | SWT.HORIZONTAL);
		topSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		sashForm = new SashForm(root, SWT.HORIZONTAL | SWT.SMOOTH);
		sashForm.setSashWidth(5);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label bottomSeparator = new Label(root, SWT.SEPARATOR | SWT.HORIZONTAL);
		bottomSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite footer = new Composite(root, SWT.NULL);
		footer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		breadcrumb = new QMLBreadcrumb(this, footer);
		
		// Paired with the removal in disposeFrame().
		IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		bindingService.addBindingManagerListener(bindingListener);
	}

	/**
	 * Gets the parent. This composite is used to create the editor part.
	 * @return the parent
	 */
	public Composite getEditorParent() {
		return sashForm;
	}

	/**
	 * Creates the visual editor inside the sash form and activates the current view mode.
	 */
	public void createVisualEditor() {
		visualEditor = new VisualEditor(this);
		visualEditor.createPartControl(sashForm);
		// Precondition: the source editor control must already be the first child of the sash
		// form, so the visual control created just above is the second.
		sourceControl = sashForm.getChildren()[0];
		visualControl = sashForm.getChildren()[1];
		sourceControl.addControlListener(storeWeightsListener);
		visualControl.addControlListener(storeWeightsListener);
		// Blocks weight storing while the display mode and toolbar are set up, so resize events
		// cannot overwrite weights restored from the memento; setActivePage() turns it back on at
		// its end.
		allowStoringWeights = false;
		visualEditor.setDisplayMode(savedDisplayMode);
		updateForVisualEditorDisplay();
		ToolBar toolbar = additionToolbarManager.getControl();
		toolbar.pack(true);
		toolbar.getParent().pack(true);
		setActivePage(activeViewMode);
	}

	/**
	 * Updates the UI based on visual editor display.
	 */
	private void updateForVisualEditorDisplay() {
		IVisualEditorDisplay display = visualEditor.getDisplay();
		if (display != null) {
			// Clears the old items first, so repeated calls do not add duplicate buttons.
			display.clearActionToolbar(additionToolbarManager);
			//Add a button to switch between preview and editor.
			if (display.isAvailable() && visualEditor.isDisplayModeSupported(DisplayMode.EDITOR)) {
				additionToolbarManager.add(new ContributionItem() {
					
					/**
					 * Manually add the editor switching button.
					 */
					public void fill(final ToolBar parent, final int index) {
						ToolItem editorSwitchButton = new ToolItem(parent, SWT.CHECK | SWT.FLAT);
						editorSwitchButton.setImage(QMLCorePlugin.getImage("icons/ves-prev.png"));
						// The check state is taken from the current mode each time the toolbar is
						// refilled.
						editorSwitchButton.setSelection(visualEditor.getDisplayMode() == DisplayMode.EDITOR);
						editorSwitchButton.addSelectionListener(editorSwitchListener);
						new ToolItem(parent, SWT.SEPARATOR | SWT.FLAT);
						
					}
				});
			}
			
			display.populateActionToolbar(additionToolbarManager);
			additionToolbarManager.update(true);
			breadcrumb.populateToolbar(display);
		}
		
		// The design and split buttons need an available display and an open project; the source
		// button is never disabled here.
		boolean available = display != null && display.isAvailable();
		IProject project = editor.getContext().getInputFile().getProject();
		if (project == null || !project.isOpen()) {
			available = false;
		}

		designButton.setEnabled(available);
		verSplitButton.setEnabled(available);
		horSplitButton.setEnabled(available);
		// setActivePage() later overrides this with the view-mode rule when it runs after this
		// method.
		breadcrumb.setToolbarEnabled(available);
	}

	/**
	 * Returns the display of the visual editor.
	 * @return the display, or <code>null</code> if there is none
	 */
	IVisualEditorDisplay getVisualEditorDisplay() {
		return visualEditor != null ? visualEditor.getDisplay() : null;
	}

	/**
	 * Stores the weights and disposes the breadcrumb and the visual editor.
	 */
	public void disposeVisualEditor() {
		// Runs while the sash form still exists, so the last split sizes survive for saveState().
		storeWeights();
		if (breadcrumb != null) {
			breadcrumb.dispose();
		}
		if (visualEditor != null) {
			visualEditor.dispose();
		}
	}

	/**
	 * Disposes all created components.
	 */
	public void disposeFrame() {
		if (root != null) {
			root.dispose();
		}
		if (bindingListener != null) {
			IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
			if (bindingService != null) {
				bindingService.removeBindingManagerListener(bindingListener);
			}
		}
	}

	/**
	 * @return the context of the editor
	 */
	public IQMLModelContext getActiveContext() {
		return editor.getContext();
	}

	/**
	 * @return the editor
	 */
	public IQMLEditor getEditor() {
		return editor;
	}

	/**
	 * Notifies the breadcrumb and the visual editor that the active context changed.
	 */
	public void notifyActualContextChanged() {
		if (breadcrumb != null) {
			breadcrumb.notifyActiveContextChanged();
		}
		if (visualEditor != null) {
			visualEditor.notifyActiveContextChanged();
		}
	}

	/**
	 * @return <code>true</code> if the editor is visible and the active view mode shows the visual editor
	 */
	public boolean isVisualEditorVisible() {
		if (editor.isEditorVisible() && (activeViewMode == VIEW_MODE.DESIGN_MODE || activeViewMode == VIEW_MODE.VERTICAL_SPLIT_MODE || activeViewMode == VIEW_MODE.HORIZONTAL_SPLIT_MODE)) {
			return true;
		}
		return false;
	}

	/**
	 * Translates a view page button to the corresponding view mode. The default
	 * view mode is returned on unknown button.
	 * 
	 * @param button
	 *            one of the view page buttons
	 * @return view mode corresponding to the button
	 */
	private VIEW_MODE button2ViewMode(final Object button) {
		// Anything that is not one of the four page buttons maps to source mode.
		return button == sourceButton ? VIEW_MODE.SOURCE_MODE : button == designButton ? VIEW_MODE.DESIGN_MODE : button == verSplitButton ? VIEW_MODE.VERTICAL_SPLIT_MODE: button == horSplitButton ? VIEW_MODE.HORIZONTAL_SPLIT_MODE : DEFAULT_VIEW_MODE;
	}

	/**
	 * Sets the tooltip texts on the buttons.
	 */
	private void setTooltipTexts() {
		IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);

		// a Binding maps a TriggerSequence to a ParameterizedCommand (instead of a command id).
		Binding[] bindings = bindingService.getBindings();
		// If a command has several bindings, the last one in the array sets the tooltip.
		for (int i = 0; i < bindings.length; i++) {
			// a ParameterizedCommand instance is, in fact, a wrapper around a Command and parameters.
			// We check whether bindings.getParameterizedCommand() is not null to ensure a command exists underneath.
			if (bindings[i].getParameterizedCommand() == null) {
				continue;
			}
			// Bindings whose command is missing are skipped for the same reason.
			if (bindings[i].getParameterizedCommand().getCommand() == null) {
				continue;
			}
			String commandId = bindings[i].getParameterizedCommand().getCommand().getId();
			if (commandId.equals(IQMLEditorActionConstants.SOURCE_VIEW_MODE_DEFINITION_ID)) {
				String key = bindings[i].getTriggerSequence().format();
				sourceButton.setToolTipText("Source Mode (" + key + ")");
				continue;
			}
			if (commandId.equals(IQMLEditorActionConstants.DESIGN_VIEW_MODE_DEFINITION_ID)) {
				String key = bindings[i].getTriggerSequence().format();
				designButton.setToolTipText("Design Mode (" + key + ")");
				continue;
			}
			if (commandId.equals(IQMLEditorActionConstants.VERTICAL_SPLIT_VIEW_MODE_DEFINITION_ID)) {
				String key = bindings[i].getTriggerSequence().format();
				verSplitButton.setToolTipText("Vertical Split Mode (" + key + ")");
				continue;
			}
			if (commandId.equals(IQMLEditorActionConstants.HORIZONTAL_SPLIT_VIEW_MODE_DEFINITION_ID)) {
				String key = bindings[i].getTriggerSequence().format();
				horSplitButton.setToolTipText("Horizontal Split Mode (" + key + ")");
				continue;
			}
			if (commandId.equals(IQMLEditorActionConstants.SWAP_VIEW_MODE_DEFINITION_ID)) {
				String key = bindings[i].getTriggerSequence().format();
				// Stored in widget data, not set directly: disableSwapButton() clears the live
				// tooltip, and enableSwapButton() restores it from this key.
				swapButton.setData("toolTipText", "Swap editor and preview panels (" + key + ")");
				continue;
			}
		}
	}

	/**
	 * Sets the active page to a desired view mode. The corresponding view page
	 * button is pushed.
	 * 
	 * @param viewMode
	 *            view mode to be activated
	 */
	void setActivePage(final VIEW_MODE viewMode) {
		// Captures the sizes of the split being left, under the mode still active, before anything
		// changes.
		storeWeights();
		// The maximize, orientation and setWeights calls below fire resize events; storing must
		// stay off so the old mode's weights are not saved under the new mode.
		allowStoringWeights = false;
		IVisualEditorDisplay display = visualEditor != null ? visualEditor.getDisplay() : null;
		boolean veAvailable = display != null && display.isAvailable();
		// Without an available visual display, any requested mode falls back to source mode,
		// including before createVisualEditor() when visualEditor is null.
		activeViewMode = veAvailable ? viewMode : VIEW_MODE.SOURCE_MODE;
		
		sourceButton.setSelection(activeViewMode == VIEW_MODE.SOURCE_MODE);
		designButton.setSelection(activeViewMode == VIEW_MODE.DESIGN_MODE);
		verSplitButton.setSelection(activeViewMode == VIEW_MODE.VERTICAL_SPLIT_MODE);
		horSplitButton.setSelection(activeViewMode == VIEW_MODE.HORIZONTAL_SPLIT_MODE);
		if (breadcrumb != null) {
			breadcrumb.setToolbarEnabled(activeViewMode != VIEW_MODE.SOURCE_MODE);
		}
		// The extra display toolbar is hidden in source mode.
		additionToolbarManager.getControl().setVisible(activeViewMode != VIEW_MODE.SOURCE_MODE);
		// Only vertical split mode uses SWT.VERTICAL, which stacks the panels; every other mode
		// lays them side by side.
		sashForm.setOrientation(activeViewMode == VIEW_MODE.VERTICAL_SPLIT_MODE ? SWT.VERTICAL : SWT.HORIZONTAL);
		
		switch (activeViewMode) {
			case SOURCE_MODE :
				sashForm.setMaximizedControl(sourceControl);
				disableSwapButton();
				break;
			
			case DESIGN_MODE :
				sashForm.setMaximizedControl(visualControl);
				disableSwapButton();
				break;
				
			case VERTICAL_SPLIT_MODE :
				// Reorders the panels before the weights are applied. Weights follow child
				// position, so after a swap the first panel keeps the first weight.
				setActiveSwap(verticalSwap);
				// Clears the maximized control so both panels are shown before the split weights
				// are applied.
				sashForm.setMaximizedControl(null);
				sashForm.setWeights(verticalWeights);
				enableSwapButton(QMLCorePlugin.getImage("icons/swap-vertical.png"));
				break;
				
			case HORIZONTAL_SPLIT_MODE :
				setActiveSwap(horizontalSwap);
				sashForm.setMaximizedControl(null);
				sashForm.setWeights(horizontalWeights);
				enableSwapButton(QMLCorePlugin.getImage("icons/swap-horizontal.png"));
				break;
				
			default :
				break;
		}
		allowStoringWeights = true;
		// Focus is set after the layout change so it lands on the control that is now shown.
		setFocus();
		// Reports the new visibility; setIsEditorVisible() passes it on only if it matches
		// isVisualEditorVisible().
		setIsEditorVisible(isVisualEditorVisible());
	}

	/**
	 * Enable the swap button with an image
	 * @param image
	 */
	private void enableSwapButton(final Image image) {
			swapButton.setEnabled(true);
			swapButton.setToolTipText((String) swapButton.getData("toolTipText"));
			swapButton.setImage(image);
			swapButton.setDisabledImage(null);
			swapButton.setHotImage(null);
	}

	private void disableSwapButton() {
		swapButton.setEnabled(false);
		swapButton.setToolTipText("");
		Image image = QMLCorePlugin.getImage("icons/swap-no.gif");
			swapButton.setImage(image);
			swapButton.setDisabledImage(image);
			swapButton.setHotImage(image);
	}
	
	/**
	 * Stretches the spring item over the width left by the other toolbar items.
	 */
	private void fitSpringItem() {
		int width = headerToolbar.getSize().x;
		for (ToolItem item : headerToolbar.getItems()) {
			// The spring's own width is left out, otherwise it would shrink itself on every
			// resize.
			if (item != null && item != springItem) {
				width -= item.getWidth();
			}
		}
		// Keeps at least 20 pixels. With a 300 px toolbar and 150 px of other items the spring
		// gets 150; if the other items exceed the toolbar it gets 20.
		width = Math.max(20, width);
		// Only touches the item when its width actually differs.
		if (width != springItem.getWidth()) {
			springItem.setWidth(width);
		}
	}

	/**
	 * Places either the visual or the source control first in the sash form.
	 * 
	 * @param active
	 *            true, if the visual control should come first; otherwise
	 *            the source control comes first.
	 */
	private void setActiveSwap(final boolean active) {
		if (active) {
			// moveAbove(null) makes the control the first child, which the sash form lays out
			// first (top or left).
			visualControl.moveAbove(null);
		} else {
			sourceControl.moveAbove(null);
		}
		sashForm.layout();
	}

	/**
	 * Saves the current weights of the views.
	 */
	private void storeWeights() {
		if (allowStoringWeights && sashForm != null && !sashForm.isDisposed()) {
			if (activeViewMode == VIEW_MODE.VERTICAL_SPLIT_MODE) {
				verticalWeights = sashForm.getWeights();
			}
			else if (activeViewMode == VIEW_MODE.HORIZONTAL_SPLIT_MODE) {
				horizontalWeights = sashForm.getWeights();
			}
		}
	}

	/**
	 * Set the focus to the active text viewer or the visual editor canvas.
	 */
	public void setFocus() {
		// Only design mode focuses the visual editor; both split modes focus the source text.
		if (activeViewMode == VIEW_MODE.DESIGN_MODE) {
			visualEditor.setFocus();
		}
		else {
			ISourceViewer viewer = editor.getTextViewer();
			if (viewer != null) {
				viewer.getTextWidget().setFocus();
			}
		}
	}

	/**
	 * Saves the state of the composite.
	 * @param memento the memento, not <code>null</code>
	 */
	public void saveState(IMemento memento) {
		storeWeights();
		// Stores the mode's number (0 to 3), not its ordinal or name.
		memento.putInteger(MEM_ACTIVE_PAGE_INDEX, activeViewMode.value);
		memento.putBoolean(MEM_VERTICAL_SWAP, verticalSwap);
		memento.putBoolean(MEM_HORIZONTAL_SWAP, horizontalSwap);
		// Both weight arrays always hold exactly two entries, one per sash child.
		memento.putInteger(MEM_VERTICAL_WEIGHT_0, verticalWeights[0]);
		memento.putInteger(MEM_VERTICAL_WEIGHT_1, verticalWeights[1]);
		memento.putInteger(MEM_HORIZONTAL_WEIGHT_0, horizontalWeights[0]);
		memento.putInteger(MEM_HORIZONTAL_WEIGHT_1, horizontalWeights[1]);
		// Requires createVisualEditor() to have run, since visualEditor is read without a null check.
		memento.putString(MEM_VE_DISPLAY_MODE, visualEditor.getDisplayMode().name());
		visualEditor.saveState(memento);
	}

	/**
	 * Restores the previously saved state of the composite.
	 * @param memento the memento
	 */
	public void restoreState (IMemento memento) {
		
		//Restore the active view page.
		Integer pageIndex = memento.getInteger(MEM_ACTIVE_PAGE_INDEX);
		// With no saved index the current mode is kept; an unknown number falls back to source
		// mode.
		if (pageIndex != null) {
			switch (pageIndex) {
				case 0:
					activeViewMode = VIEW_MODE.SOURCE_MODE;
					break;
				
				case 1:
					activeViewMode = VIEW_MODE.DESIGN_MODE;
					break;
					
				case 2:
					activeViewMode = VIEW_MODE.VERTICAL_SPLIT_MODE;
					break;
					
				case 3:
					activeViewMode = VIEW_MODE.HORIZONTAL_SPLIT_MODE;
					break;

				default:
					activeViewMode = DEFAULT_VIEW_MODE;
					break;
			}
		}
		
		Boolean savedVerticalSwap = memento.getBoolean(MEM_VERTICAL_SWAP);
		if (savedVerticalSwap != null) {
			this.verticalSwap = savedVerticalSwap;
		}

		Boolean savedHorizontalSwap = memento.getBoolean(MEM_HORIZONTAL_SWAP);
		if (savedHorizontalSwap != null) {
			this.horizontalSwap = savedHorizontalSwap;
		}
		
		Integer verticalWeight0 = memento.getInteger(MEM_VERTICAL_WEIGHT_0);
		Integer verticalWeight1 = memento.getInteger(MEM_VERTICAL_WEIGHT_1);
		// Both weights must be present; otherwise the current weights are kept.
		if (verticalWeight0 != null && verticalWeight1 != null) {
			verticalWeights = new int[]{verticalWeight0, verticalWeight1};
		}
		
		Integer horizontalWeight0 = memento.getInteger(MEM_HORIZONTAL_WEIGHT_0);
		Integer horizontalWeight1 = memento.getInteger(MEM_HORIZONTAL_WEIGHT_1);
		if (horizontalWeight0 != null && horizontalWeight1 != null) {
			horizontalWeights = new int[]{horizontalWeight0, horizontalWeight1};
		}

		// savedDisplayMode is read only in createVisualEditor(), so restoring must happen before that
		// call to take effect.
		String displayModeName = memento.getString(MEM_VE_DISPLAY_MODE);
		if (displayModeName != null) {
			// DisplayMode.valueOf throws IllegalArgumentException if the saved name matches no
			// constant.
			savedDisplayMode = DisplayMode.valueOf(displayModeName);
		}
		else {
			savedDisplayMode = DisplayMode.PREVIEW;
		}
	}
	
	/**
	 * Checks if the given <code>IMemento</code> contains saved state of this composite.
	 * @param memento the memento, not <code>null</code>
	 * @return always <code>true</code>
	 */
	public boolean containsSavedState(IMemento memento) {
		return true;
	}
	
	/**
	 * Lets the visual editor restore its state from the memento.
	 * @param memento the memento
	 */
	public void doRestoreState(IMemento memento) {
		visualEditor.doRestoreState(memento);
	}

	/**
	 * Updates the UI and the layout after the visual editor display changed.
	 */
	public void notifyVisualEditorDisplayChanged() {
		updateForVisualEditorDisplay();
		setActivePage(activeViewMode);
		// Both layouts are forced because the display toolbar may have gained or lost items.
		sashForm.layout(true, true);
		root.layout(true, true);
	}
	
	/**
	 * Passes the visibility to the visual editor if it matches the current visual editor visibility.
	 */
	public void setIsEditorVisible(boolean isEditorVisible) {
		// Forwards only when the value agrees with the current state; for example, a visible
		// editor in source mode gives false from isVisualEditorVisible(), so a call with true is
		// dropped.
		if (isEditorVisible == isVisualEditorVisible()) {
			if (visualEditor != null) {
				visualEditor.setIsEditorVisible(isEditorVisible);
			}
		}
	}
}
