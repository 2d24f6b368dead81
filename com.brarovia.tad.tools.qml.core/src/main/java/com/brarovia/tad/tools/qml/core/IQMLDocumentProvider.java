package com.brarovia.tad.tools.qml.core;

import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Document provider for QML files. Elements may be an IFile, an IInputFile or an editor input;
 * every connect must be paired with a disconnect.
 */
public interface IQMLDocumentProvider extends IDocumentProvider {

	/**
	 * The model context of a connected element, or null.
	 */
	IQMLModelContext getQMLModelContext(Object element);
}
