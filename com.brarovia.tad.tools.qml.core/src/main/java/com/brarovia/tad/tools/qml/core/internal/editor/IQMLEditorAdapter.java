/*
 * Gives editing helpers the parts of the QML editor they need: the source viewer, preferences,
 * bracket matcher, input-state checks, model/widget offset conversion, a folding runner slot and a
 * status-line error message.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.ICharacterPairMatcher;
import org.eclipse.jface.text.source.ISourceViewer;

public interface IQMLEditorAdapter {

	ISourceViewer getSourceViewer();

	IPreferenceStore getPreferenceStore();
	
	boolean validateEditorInputState();

	boolean isBlockSelectionModeEnabled();

	boolean isEditorInputModifiable();

	ICharacterPairMatcher getMatcher();

	int modelOffset2WidgetOffset(ISourceViewer viewer, int offset);
	
	int widgetOffset2ModelOffset(ISourceViewer viewer, int offset);
	
	ToggleFoldingRunner getFoldingRunner();

	void setFoldingRunner(ToggleFoldingRunner runner);
	
	QMLEditor getQMLEditor();
	
	void setStatusLineErrorMessage(String message);
}
