/*
 * Combines several QML content assist processors behind one JFace processor and cycles between
 * them on repeated invocation. Each completion request uses only the processor at index
 * repetition, then advances the index, wrapping to 0. It also posts a status message naming the
 * processor the next press will show. A CompletionListener registered with the assistant resets
 * the index when a session starts, restarts or ends. It also refreshes the key gesture shown in
 * the message and the repeated-invocation trigger. Context information, by contrast, is gathered
 * from every processor and concatenated.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.IQMLCompletionListener;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.IQMLCompletionListenerExtension;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.IQMLContentAssistantExtension2;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.QMLContentAssistEvent;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.QMLContentAssistant;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistantExtension3;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

/**
 * CompositeAssistProcessor is a composite of multiple content assist processor such that it allows
 * each of them to handle completion requests independently.
 *
 */
public class CompositeAssistProcessor implements IContentAssistProcessor {

	/**
	 * Constant for autoActivationCharacters
	 */
	public static final String AUTO_ACTIVATION_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Array order decides the cycle: index 0 is used first in each session.
	 */
	private final IQMLContentAssistProcessor[] processors;
	private QMLContentAssistant assistant;
	/**
	 * Text of the content-assist key binding, filled in when a session starts or restarts and
	 * cleared when it ends; it fills the first placeholder of STATUS_MESSAGE.
	 */
	private String iterationGesture;
	/**
	 * Index of the processor for the next completion request; it is shared between
	 * computeCompletionProposals and the session listener, which sets it back to 0.
	 */
	private int repetition = 0;
	/**
	 * %1$s takes the key gesture and %2$s the processor name or 'default'.
	 */
	private static final String STATUS_MESSAGE= "Press \"%1$s\" to show %2$s proposals";
	IContextInformationValidator fValidator;

	/**
	 * Creates a composite assist processor
	 * @param processors to choose from
	 */
	public CompositeAssistProcessor(QMLContentAssistant assistant, IQMLContentAssistProcessor... processors) {
		this.assistant = assistant;
		// The listener is registered in the constructor, so the cycle resets with every session of
		// this assistant.
		this.assistant.addCompletionListener(new CompletionListener());
		this.processors = processors;
	}

	@Override
	public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer,
			final int offset) {
		// Only one processor is consulted per request; with three processors, successive presses
		// use 0, 1, 2, then 0 again.
		IQMLContentAssistProcessor selectedProcessors[] = { processors[repetition] };
        if (repetition == processors.length - 1) {
        	repetition = 0;
        }
        else {
        	repetition++;
        }
        // The message is built after repetition has moved on, so it names the processor the next
        // press will use.
        assistant.setStatusMessage(createMessage(new IQMLContentAssistProcessor[] {
        		processors[repetition]}));
		final ICompletionProposal[][] fragments = new ICompletionProposal[selectedProcessors.length][];
		int count = 0;
		for (int i = 0; i < selectedProcessors.length; i++) {
			// Each fragment's length is read without a null check, so every processor has to
			// return an array, possibly empty.
			ICompletionProposal[] fragment = selectedProcessors[i].computeCompletionProposals(viewer, offset);
            fragments[i] = fragment;
            count += fragment.length;
		}
		final ICompletionProposal[] array = new ICompletionProposal[count];
        count= 0;
        for (ICompletionProposal[] fragment : fragments) {
            final int length = fragment.length;
            System.arraycopy(fragment, 0, array, count, length);
            count += length;
        }
        return array;
	}

	@Override
	public IContextInformation[] computeContextInformation(
			ITextViewer viewer,
			int offset) {
		// Unlike proposals, context information is requested from every processor; null results
		// are skipped both when counting and when copying.
		final IContextInformation[][] fragments = new IContextInformation[processors.length][];
        int count= 0;
        for (int i= 0; i < processors.length; i++) {
            final IContextInformation[] fragment= processors[i].computeContextInformation(viewer, offset);
            fragments[i]= fragment;
            if (fragment != null) {
                count += fragment.length;
            }
        }
        final IContextInformation[] array= new IContextInformation[count];
        count= 0;
        for (final IContextInformation[] fragment : fragments) {
            if (fragment != null) {
                final int length= fragment.length;
                System.arraycopy(fragment, 0, array, count, length);
                count += length;
            }
        }
        return array;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		// The trigger set follows the assistant's current settings: '.' when dot activation is on,
		// letters and digits when alphanumeric activation is on, and an empty array when neither
		// is.
		String triggersString = "";
		if (assistant.isAutoActivationTriggerDot()) {
			triggersString += ".";
		}
		if (assistant.isAutoActivationTriggerAlphanumeric()) {
			triggersString += AUTO_ACTIVATION_CHARACTERS;
		}
		return triggersString.toCharArray();
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		if (fValidator == null) {
			// Created lazily on first use and reused afterwards.
			fValidator = new QMLParameterListValidator();
		}
		return fValidator;
	}

	/**
	 * Returns a status message to indicate the completion context.
	 * @param processors
	 * @return the message to set
	 */
	private String createMessage(IQMLContentAssistProcessor[] processors) {
        String[] messages;
        	// With more than one processor the message says 'default'; computeCompletionProposals
        	// always passes exactly one, so the processor name is what appears.
        	if (processors.length > 1) {
        		messages = new String[] { iterationGesture, "default" };
        	}
        	else {
        		messages = new String[] { iterationGesture, processors[0].getName() };
        	}
		return String.format(STATUS_MESSAGE, (Object[]) messages);
    }

    private String getIterationGesture() {
        KeySequence binding = getIterationBinding();
        // An empty gesture string results when the command has no key-sequence binding.
        return binding == null ? "" : binding.format();
    }

    private KeySequence getIterationBinding() {
        IBindingService bindingSvc = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        // Looks up the preferred active binding of the standard content-assist command; bindings
        // that are not key sequences give null.
        TriggerSequence binding= bindingSvc.getBestActiveBindingFor(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        if (binding instanceof KeySequence) {
            return (KeySequence) binding;
        }
        else {
            return null;
        }
    }

	private final class CompletionListener implements
		IQMLCompletionListener, IQMLCompletionListenerExtension {

		@Override
		public void assistSessionRestarted(QMLContentAssistEvent event) {
			iterationGesture = getIterationGesture();
			repetition = 0;
		}

		@Override
		public void assistSessionStarted(QMLContentAssistEvent event) {
			iterationGesture = getIterationGesture();
			repetition = 0;
			IQMLContentAssistantExtension2 extension= event.assistant;
			// Only assistants that also implement IContentAssistantExtension3 get the binding as
			// their repeated-invocation trigger, which is what makes pressing the same keys again
			// cycle to the next processor.
			if (extension instanceof IContentAssistantExtension3) {
	            KeySequence binding= getIterationBinding();
	            IContentAssistantExtension3 ext3= (IContentAssistantExtension3) extension;
	            ext3.setRepeatedInvocationTrigger(binding);
            }
		}

		@Override
		public void selectionChanged(ICompletionProposal proposal,
				boolean smartToggle) {
			// ignore;
		}

		@Override
		public void assistSessionEnded(QMLContentAssistEvent event) {
			// Ending clears the gesture and resets the index, so the next session begins with the
			// first processor.
			iterationGesture= "";
			repetition = 0;
			IQMLContentAssistantExtension2 extension= event.assistant;
			if (extension instanceof IContentAssistantExtension3) {
				KeySequence binding= getIterationBinding();
				IContentAssistantExtension3 ext3= (IContentAssistantExtension3) extension;
				ext3.setRepeatedInvocationTrigger(binding);
			}
		}
	};
}
