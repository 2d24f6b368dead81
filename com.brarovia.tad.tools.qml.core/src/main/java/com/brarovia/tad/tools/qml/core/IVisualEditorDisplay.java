package com.brarovia.tad.tools.qml.core;

import org.eclipse.jface.action.ToolBarManager;

/**
 * Defines a rendering of the QML model for the UI design purpose.
 * 
 * 
 */
public interface IVisualEditorDisplay {

	/**
	 * Shared no-op display for places that have no real rendering. It reports itself as neither
	 * valid nor available, so callers can query state without null checks.
	 */
	public IVisualEditorDisplay NULL = new IVisualEditorDisplay() {

		@Override
		public void setFocus() {

		}

		@Override
		public void disposeResources() {

		}

		@Override
		public void dispose() {

		}

		@Override
		public boolean isValid() {
			// False, so the empty display is always treated as having a broken design, never a
			// fresh one.
			return false;
		}

		@Override
		public boolean isAvailable() {
			// False, so the empty display is never offered to the user.
			return false;
		}

		// Listeners are discarded, so renderingFinished is never called for this display.
		@Override
		public void addListener(StatusListener listener) {

		}

		@Override
		public void removeListener(StatusListener listener) {

		}

		@Override
		public void editorVisibilityChanged(boolean isHidden) {

		}

		// Adds nothing, so a toolbar filled from this display stays empty.
		@Override
		public void populateActionToolbar(ToolBarManager tbMan) {

		}

		@Override
		public void populateStateToolbar(ToolBarManager tbMan) {

		}

		@Override
		public void clearActionToolbar(ToolBarManager tbMan) {

		}

		@Override
		public void clearStateToolbar(ToolBarManager tbMan) {

		}

	};

	/**
	 * Set focus of the UI design rendering.
	 */
	public void setFocus();

	/**
	 * Immediately dispose all the resources allocated for UI design.
	 */
	public void disposeResources();

	/**
	 * Method called when there is no further need for this instance. Normally
	 * this method follows with the {@link #disposeResources()}.
	 */
	public void dispose();

	/**
	 * Obtain if the current rendering is in valid state. It means: there were
	 * no critical errors encountered during construction or last reconstruction
	 * of UI design.
	 * 
	 * @return true if design is fresh
	 */
	public boolean isValid();

	/**
	 * Check if the rendering is currently available and can be shown to the
	 * user. The difference between invalid and unavailable rendering lays in
	 * the presentation of proper background. If rendering is invalid, it is
	 * usually filled with some red. However if the rendering is unavailable, it
	 * means that underlying instance is just not valid anymore (for example:
	 * its' parent no longer exists), but it is left to the user can continue to
	 * work.
	 * 
	 * @return true if the rendering is available
	 */
	public boolean isAvailable();

	/**
	 * Add listener for rendering events.
	 * 
	 * @param listener
	 */
	public void addListener(StatusListener listener);

	/**
	 * Remove listener from rendering events.
	 * 
	 * @param listener
	 */
	public void removeListener(StatusListener listener);

	/**
	 * Inform rendering on the change of visibility of containing editor.
	 * Usually the only indicator is if the editor is hidden by other part or
	 * not.
	 * 
	 * @param isHidden
	 */
	public void editorVisibilityChanged(boolean isHidden);

	/**
	 * Obtain additional actions for editor's rendering.
	 * 
	 * @param tbMan the tool bar manager created for this rendering
	 */
	public void populateActionToolbar(ToolBarManager tbMan);

	/**
	 * Obtain additional control actions information for editor's rendering.
	 * 
	 * @param tbMan the tool bar manager created for this rendering
	 */
	public void populateStateToolbar(ToolBarManager tbMan);

	/**
	 * Clear all the actions included in toolbar.
	 * 
	 * @param tbMan
	 */
	public void clearActionToolbar(ToolBarManager tbMan);

	/**
	 * Clear all the state actions included in toolbar.
	 * 
	 * @param tbMan
	 */
	public void clearStateToolbar(ToolBarManager tbMan);

	/**
	 * Listener used for rendering events - such as rendering some update of
	 * model.
	 * 
	 */
	public static interface StatusListener {
		/**
		 * Notify that rendering was just finished.
		 * 
		 * @param delay time spent on last rendering
		 */
		public void renderingFinished(int delay);
	}

}
