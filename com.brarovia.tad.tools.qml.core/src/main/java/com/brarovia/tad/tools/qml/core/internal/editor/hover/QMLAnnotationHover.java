/*
 * Collects the messages of the annotations under the hover region from the source viewer's
 * annotation model. Only marker and problem annotations count, and only when they are live, have
 * text and have a position that overlaps the region. The messages are HTML-escaped and duplicates
 * are dropped. A single message is returned as is, and several are joined into a bullet list under
 * a heading. The information control creator is made once and then reused.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider.ProblemAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Shows the messages of the problem and marker annotations at the hover offset.
 */
public class QMLAnnotationHover extends DefaultQMLEditorHover {

	/**
	 * Made on first request by getHoverControlCreator and reused afterwards.
	 */
	private IInformationControlCreator hoverControlCreator;

	@Override
	public String getID() {
		return QMLCorePlugin.ID_QML_ANNOTATION_HOVER;
	}

	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		return (String) getHoverInfo2(textViewer, hoverRegion);
	}

	/**
	 * The messages of the annotations overlapping the region, or null when there are none. A
	 * problem shown both by the editor and by a marker of the saved file gives its message once.
	 */
	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		// A viewer that is not a source viewer has no annotation model, so it gets no hover.
		IAnnotationModel model = textViewer instanceof ISourceViewer ? ((ISourceViewer) textViewer)
				.getAnnotationModel() : null;
		if (model == null) {
			return null;
		}
		List<String> messages = new ArrayList<String>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			Position position = model.getPosition(annotation);
			// Annotations or positions marked deleted are skipped, and overlap is tested against
			// the region's offset and length.
			if (annotation.getText() != null && !annotation.isMarkedDeleted()
					&& (annotation instanceof MarkerAnnotation || annotation instanceof ProblemAnnotation) && position != null && !position.isDeleted()
					&& position.overlapsWith(hoverRegion.getOffset(), hoverRegion.getLength())) {
				// Escaping comes before the duplicate check, so two texts that escape to the same
				// HTML show once.
				String message = HTMLPrinter.convertToHTMLContent(annotation.getText());
				if (!messages.contains(message)) {
					messages.add(message);
				}
			}
		}
		// No messages give null, one gives that message without a list, and three give a list of
		// three bullets.
		if (messages.size() < 2) {
			return messages.isEmpty() ? null : messages.get(0);
		}
		StringBuffer sb = new StringBuffer("Multiple markers at this position:"); //$NON-NLS-1$
		HTMLPrinter.startBulletList(sb);
		for (String message : messages) {
			HTMLPrinter.addBullet(sb, message);
		}
		HTMLPrinter.endBulletList(sb);
		return sb.toString();
	}

	@Override
	public IInformationControlCreator getHoverControlCreator() {
		if (hoverControlCreator == null) {
			hoverControlCreator = new AbstractReusableInformationControlCreator() {
				@Override
				protected IInformationControl doCreateInformationControl(Shell parent) {
					// The affordance string is shown in the control's status area.
					return new DefaultInformationControl(parent, EditorsUI.getTooltipAffordanceString());
				}
			};
		}
		return hoverControlCreator;
	}
}
