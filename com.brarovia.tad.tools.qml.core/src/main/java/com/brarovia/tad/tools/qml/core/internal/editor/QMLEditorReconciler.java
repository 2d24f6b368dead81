package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.model.ModelNotifierUISupport;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;

/**
 * This class is used to reconcile the QML editor. It provides methods for
 * installing and uninstalling the reconciler, as well as for retrieving the
 * associated {@link ModelNotifier} and {@link IReconcilingStrategy}.
 * 
 * @see IReconciler
 * @see ModelNotifier
 * @see IReconcilingStrategy
 */
public class QMLEditorReconciler implements IReconciler, IModelListener {

	/**
	 * The editor supplies the text viewer, document and model context that every method below
	 * relies on.
	 */
	private QMLEditor editor;
	private QMLEditorReconcilingStrategy strategy;

	/**
	 * Constructs a new QMLEditorReconciler with the given editor and
	 * reconciling strategy.
	 *
	 * @param editor
	 *            the QMLEditor to be reconciled
	 * @param strategy
	 *            the reconciling strategy to be used for reconciliation
	 */
	public QMLEditorReconciler(QMLEditor editor,
			QMLEditorReconcilingStrategy strategy) {

		this.editor = editor;
		this.strategy = strategy;
	}

	/**
	 * Returns the {@link ModelNotifier} associated with the QML editor.
	 *
	 * @return the ModelNotifier instance created for the text widget in the
	 *         editor's text viewer.
	 */
	public ModelNotifier getModelNotifier() {
		// Nothing is cached here; every call goes through createInSyncFor with the editor's
		// current text widget.
		return ModelNotifierUISupport
				.createInSyncFor(editor.getTextViewer().getTextWidget());
	}

	@Override
	public void modelChanged(IModelChangeEvent event) {

		// The strategy gets its document lazily, on the first model change, from the editor's text
		// viewer.
		if (strategy.getDocument() == null) {
			strategy.setDocument(editor.getTextViewer().getDocument());
		}

		// A null region is passed, so the strategy must treat it as a reconcile of the whole
		// document.
		strategy.reconcile(null);
	}

	@Override
	public void install(ITextViewer textViewer) {
		IQMLModelContext context = editor.getContext();
		// Only text and semantic annotation list changes trigger modelChanged.
		context.setListener(this, new IFlag[] { context.getTextFlag(), context
				.getSemanticAnnotationListFlag() });
	}

	@Override
	public void uninstall() {
		IQMLModelContext context = editor.getContext();
		context.removeListener(this);
	}

	@Override
	public IReconcilingStrategy getReconcilingStrategy(String contentType) {
		// The same strategy serves every content type.
		return strategy;
	}
}
