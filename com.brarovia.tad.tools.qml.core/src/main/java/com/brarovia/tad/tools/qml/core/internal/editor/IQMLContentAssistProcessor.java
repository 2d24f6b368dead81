package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

/**
 * A content assist processor that {@link CompositeAssistProcessor} can take turns with.
 */
public interface IQMLContentAssistProcessor extends IContentAssistProcessor {

	/**
	 * The name of the proposal kind, shown in the status line of the popup.
	 */
	String getName();
}
