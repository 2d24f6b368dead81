package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Computes quick fixes for the problems at the caret.
 */
public interface IQuickFixProcessor {

	/**
	 * Whether this processor has fixes for problems with the given id.
	 */
	boolean hasCorrections(int problemId);

	/**
	 * The fixes for the given problem locations, or null when there are none.
	 */
	ICompletionProposal[] getCorrections(IInvocationContext context, ProblemLocation[] locations)
			throws CoreException;
}
