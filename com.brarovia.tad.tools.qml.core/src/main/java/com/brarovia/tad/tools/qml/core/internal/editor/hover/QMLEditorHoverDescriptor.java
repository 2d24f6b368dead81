package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLEditorHover;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

/**
 * Describes one of the QML editor hovers.
 */
public class QMLEditorHoverDescriptor {

	/**
	 * In the order the combined hover tries them. The image hover claims every string, so it comes
	 * last.
	 */
	private static final String[] HOVER_IDS = { QMLCorePlugin.ID_QML_COMBINED_HOVER,
			QMLCorePlugin.ID_QML_ANNOTATION_HOVER, QMLCorePlugin.ID_QML_COLOR_HOVER,
			QMLCorePlugin.ID_QML_DOCUMENT_HOVER, QMLCorePlugin.ID_QML_IMAGE_HOVER };

	private final String id;

	private QMLEditorHoverDescriptor(String id) {
		this.id = id;
	}

	public static QMLEditorHoverDescriptor[] getSortedHoverDescriptors() {
		QMLEditorHoverDescriptor[] descriptors = new QMLEditorHoverDescriptor[HOVER_IDS.length];
		for (int i = 0; i < HOVER_IDS.length; i++) {
			descriptors[i] = new QMLEditorHoverDescriptor(HOVER_IDS[i]);
		}
		return descriptors;
	}

	public String getId() {
		return id;
	}

	/**
	 * A new instance of the hover.
	 */
	public IQMLEditorHover getHover() {
		if (QMLCorePlugin.ID_QML_COMBINED_HOVER.equals(id)) {
			return new QMLCombinedHover();
		} else if (QMLCorePlugin.ID_QML_ANNOTATION_HOVER.equals(id)) {
			return new QMLAnnotationHover();
		} else if (QMLCorePlugin.ID_QML_COLOR_HOVER.equals(id)) {
			return new QMLColorHover();
		} else if (QMLCorePlugin.ID_QML_DOCUMENT_HOVER.equals(id)) {
			return new QMLDocumentHover();
		}
		return new QMLImageHover();
	}
}
