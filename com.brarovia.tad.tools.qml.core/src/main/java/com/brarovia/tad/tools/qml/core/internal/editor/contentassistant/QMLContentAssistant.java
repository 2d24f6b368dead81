package com.brarovia.tad.tools.qml.core.internal.editor.contentassistant;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Content assistant of the QML editor. It passes its sessions on to {@link IQMLCompletionListener}s
 * and reads the auto activation triggers from the preferences each time they are asked for.
 */
public class QMLContentAssistant extends ContentAssistant implements IQMLContentAssistantExtension2 {

	private final List<IQMLCompletionListener> listeners = new CopyOnWriteArrayList<IQMLCompletionListener>();

	public QMLContentAssistant() {
		super.addCompletionListener(new Forwarder());
	}

	@Override
	public void addCompletionListener(IQMLCompletionListener listener) {
		listeners.add(listener);
	}

	/**
	 * True when typing a dot starts content assist.
	 */
	public boolean isAutoActivationTriggerDot() {
		return QMLCorePlugin.getDefault().getPreferenceStore().getBoolean(ContentAssistPreference.AUTOACTIVATION_TRIGGERS_DOT);
	}

	/**
	 * True when typing a letter or digit starts content assist.
	 */
	public boolean isAutoActivationTriggerAlphanumeric() {
		return QMLCorePlugin.getDefault().getPreferenceStore().getBoolean(
				ContentAssistPreference.AUTOACTIVATION_TRIGGERS_ALPHANUMERIC);
	}

	/**
	 * Turns the events of the JFace assistant into QML events with this assistant as source.
	 */
	private final class Forwarder implements ICompletionListener, ICompletionListenerExtension {

		private final QMLContentAssistEvent qmlEvent = new QMLContentAssistEvent(QMLContentAssistant.this);

		@Override
		public void assistSessionStarted(ContentAssistEvent event) {
			for (IQMLCompletionListener listener : listeners) {
				listener.assistSessionStarted(qmlEvent);
			}
		}

		@Override
		public void assistSessionEnded(ContentAssistEvent event) {
			for (IQMLCompletionListener listener : listeners) {
				listener.assistSessionEnded(qmlEvent);
			}
		}

		@Override
		public void assistSessionRestarted(ContentAssistEvent event) {
			for (IQMLCompletionListener listener : listeners) {
				if (listener instanceof IQMLCompletionListenerExtension) {
					((IQMLCompletionListenerExtension) listener).assistSessionRestarted(qmlEvent);
				}
			}
		}

		@Override
		public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
			for (IQMLCompletionListener listener : listeners) {
				listener.selectionChanged(proposal, smartToggle);
			}
		}
	}
}
