package com.brarovia.tad.tools.qml.core.internal.editor;

/**
 * The context a quick fix is asked in. The editor's contexts are also
 * {@link org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext}s, which give the
 * source viewer.
 */
public interface IInvocationContext {
}
