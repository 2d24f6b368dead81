package com.brarovia.tad.tools.qml.core;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Minimal API for QML Editor.
 * 
 */
public interface IQMLEditor {
	/**
	 * @return actual text viewer
	 */
	ISourceViewer getTextViewer();

	/**
	 * @return QML visual editor display
	 */
	IVisualEditorDisplay getVisualEditorDisplay();

	/**
	 * @return actual workbench operation support
	 */
	IWorkbenchOperationSupport getWorkbenchOperationSupport();

	/**
	 * @return actual input for the editor
	 */
	IEditorInput getEditorInput();

	/**
	 * @see AbstractTextEditor#getUndoManager()
	 */
	IUndoManager getUndoManager();

	/**
	 * see TextEditor#getAction(String)
	 */
	IAction getAction(String actionId);

	/**
	 * @return current context or null
	 */
	IQMLModelContext getContext();

	/**
	 * @see org.eclipse.ui.ISaveablePart#setFocus()
	 */
	void setFocus();

	/**
	 * Obtain adapter for specified class in this editor
	 * 
	 * @param adapter
	 * @return adapter
	 * @see org.eclipse.ui.PlatformUI#getAdapterManager()#getAdapter(Object,
	 *      Class)
	 */
	Object getAdapter(Class adapter);

	/**
	 * @return selected document provider
	 * @see TextEditor#getDocumentProvider()
	 */
	public IDocumentProvider getDocumentProvider();
}
