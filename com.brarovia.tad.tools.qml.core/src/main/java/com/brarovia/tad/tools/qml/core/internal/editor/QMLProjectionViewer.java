package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.IDocumentInformationMapping;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Projection viewer of the QML editor that makes the mapping between folded and full text
 * available.
 */
public class QMLProjectionViewer extends ProjectionViewer {

	public QMLProjectionViewer(Composite parent, IVerticalRuler ruler, IOverviewRuler overviewRuler,
			boolean showsAnnotationOverview, int styles) {
		super(parent, ruler, overviewRuler, showsAnnotationOverview, styles);
	}

	/**
	 * The mapping between the visible (folded) text and the document, or null without projection.
	 */
	public IDocumentInformationMapping getDocumentMapping() {
		return fInformationMapping;
	}
}
