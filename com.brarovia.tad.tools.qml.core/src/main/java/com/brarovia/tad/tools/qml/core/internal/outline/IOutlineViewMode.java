package com.brarovia.tad.tools.qml.core.internal.outline;

import java.util.List;

/**
 * One way of showing the model in the outline tree. A mode is created for a controller, opened,
 * and closed before the next mode opens or the controller goes away.
 */
public interface IOutlineViewMode {

	/**
	 * Creates a view mode and tells how the mode is shown in the toolbar.
	 */
	interface Factory {

		IOutlineViewMode create(OutlineController controller);

		String getName();

		/**
		 * The icon path in the plug-in.
		 */
		String getImagePath();
	}

	/**
	 * Installs the mode's providers and input in the tree and starts following the model.
	 */
	void open();

	/**
	 * Stops following the model.
	 */
	void close();

	/**
	 * Selects in the tree the element at the editor's caret. Called under read access.
	 */
	void refreshSelection();

	/**
	 * The user selected these tree elements.
	 */
	void singleClicked(List<Object> elementList);

	/**
	 * The user double clicked the element, or null.
	 */
	void doubleClicked(Object element);
}
