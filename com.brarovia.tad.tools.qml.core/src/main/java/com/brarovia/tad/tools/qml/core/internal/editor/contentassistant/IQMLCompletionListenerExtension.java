package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

/**
 * Also informed when a session goes on with a repeated invocation of content assist.
 */
public interface IQMLCompletionListenerExtension {

	void assistSessionRestarted(QMLContentAssistEvent event);
}
