package com.brarovia.tad.tools.qml.core;

import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.ui.IEditorPart;

/**
 * Defines a QML editor-specific text hover.
 * 
 */
public interface IQMLEditorHover extends ITextHover, ITextHoverExtension, ITextHoverExtension2 {
	/**
	 * Sets the editor for which this hovering information should be computed.
	 * 
	 * @param editor the editor
	 */
	public void setEditor(IEditorPart editor);

	/**
	 * @return hover's id
	 */
	public String getID();
}
