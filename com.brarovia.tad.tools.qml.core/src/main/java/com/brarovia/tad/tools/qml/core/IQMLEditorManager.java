package com.brarovia.tad.tools.qml.core;

import java.util.List;

/**
 * Entry-point for obtaining information about opened QML editors.
 * 
 * @see QMLCoreAPI
 * 
 */
public interface IQMLEditorManager {

	/**
	 * Obtain list of all displays (i.e., renderings of QML) that are currently
	 * invalid and unavailable. These are typically hidden editors which contain
	 * visual editor.
	 * 
	 * @return list of all hidden visual editor displays
	 */
	public List<IVisualEditorDisplay> getHiddenDisplays();

}
