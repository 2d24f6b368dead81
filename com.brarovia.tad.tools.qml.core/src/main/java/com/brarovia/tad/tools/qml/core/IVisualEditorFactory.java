package com.brarovia.tad.tools.qml.core;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.widgets.Composite;

/**
 * Ensures that creation of Rendering action can be passed around among
 * different bundles.
 * 
 */
public interface IVisualEditorFactory extends IExecutableExtension {

	/**
	 * Create an instance of this display.
	 * 
	 * @param controller controlling elements for the display
	 * @return newly created display
	 */
	public IVisualEditorDisplay create(IController controller);


	/**
	 * Defines few controlling elements for rendering.
	 * 
	 */
	public interface IController {
		/**
		 * @return the parent of all the display components
		 */
		public Composite getDisplayParent();


		/**
		 * @return current editor for which the display is created
		 */
		public IQMLEditor getEditor();

		/**
		 * @return current editor's model context
		 */
		public IQMLModelContext getContext();
	}

}
