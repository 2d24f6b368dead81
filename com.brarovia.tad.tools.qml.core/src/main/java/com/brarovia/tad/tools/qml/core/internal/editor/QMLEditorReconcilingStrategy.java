package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.ITextViewerExtension4;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.StyleRange;

/**
 * Brings the editor in line with the model after each change: problem annotations, semantic
 * colouring and folding. It always works on the whole document and runs on the UI thread under
 * the model's read access.
 */
public class QMLEditorReconcilingStrategy implements IReconcilingStrategy, ITextPresentationListener {

	private final QMLEditor editor;
	private IDocument document;

	/**
	 * Semantic style ranges, valid while the document still has modificationStamp.
	 */
	private List<StyleRange> semanticRanges = new ArrayList<StyleRange>();
	private long modificationStamp = IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;
	private boolean presentationListenerAdded;

	/**
	 * Folds made before this is set follow the initial folding preferences.
	 */
	private boolean foldingInitialized;

	public QMLEditorReconcilingStrategy(QMLEditor editor) {
		this.editor = editor;
	}

	public IDocument getDocument() {
		return document;
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
	}

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		reconcile(null);
	}

	/**
	 * The partition is ignored; the whole document is reconciled.
	 */
	@Override
	public void reconcile(IRegion partition) {
		final ISourceViewer viewer = editor.getTextViewer();
		final IQMLModelContext context = editor.getContext();
		if (viewer == null || viewer.getTextWidget() == null || viewer.getTextWidget().isDisposed() || context == null) {
			return;
		}
		final IDocument viewerDocument = viewer.getDocument();
		if (viewerDocument == null) {
			return;
		}
		context.readAccess(new Runnable() {
			@Override
			public void run() {
				QMLErrorResolver.resolve(editor);
				ASTQML unit = context.getCompilationUnit();
				updateHighlighting(viewer, viewerDocument, unit);
				if (viewer instanceof ProjectionViewer) {
					updateFolding(((ProjectionViewer) viewer).getProjectionAnnotationModel(), viewerDocument, unit);
				}
			}
		});
	}

	private void updateHighlighting(ISourceViewer viewer, IDocument viewerDocument, ASTQML unit) {
		TextPresentation presentation = new TextPresentation();
		if (unit != null) {
			unit.accept(new SyntaxHighlightingASTVisitor(presentation, editor.getStyleManager()));
		}
		List<StyleRange> ranges = new ArrayList<StyleRange>();
		for (Iterator<StyleRange> it = presentation.getAllStyleRangeIterator(); it.hasNext();) {
			ranges.add(it.next());
		}
		semanticRanges = ranges;
		modificationStamp = viewerDocument instanceof IDocumentExtension4 ? ((IDocumentExtension4) viewerDocument)
				.getModificationStamp() : IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;
		if (!presentationListenerAdded && viewer instanceof ITextViewerExtension4) {
			((ITextViewerExtension4) viewer).addTextPresentationListener(this);
			presentationListenerAdded = true;
		}
		viewer.invalidateTextPresentation();
	}

	/**
	 * Lays the semantic colours over the lexical ones, unless the text changed since they were
	 * computed.
	 */
	@Override
	public void applyTextPresentation(TextPresentation textPresentation) {
		IDocument viewerDocument = editor.getTextViewer() != null ? editor.getTextViewer().getDocument() : null;
		if (!(viewerDocument instanceof IDocumentExtension4)
				|| ((IDocumentExtension4) viewerDocument).getModificationStamp() != modificationStamp) {
			return;
		}
		IRegion extent = textPresentation.getExtent();
		int extentEnd = extent.getOffset() + extent.getLength();
		List<StyleRange> clipped = new ArrayList<StyleRange>();
		for (StyleRange range : semanticRanges) {
			int start = Math.max(range.start, extent.getOffset());
			int end = Math.min(range.start + range.length, extentEnd);
			if (start < end) {
				StyleRange copy = (StyleRange) range.clone();
				copy.start = start;
				copy.length = end - start;
				clipped.add(copy);
			}
		}
		textPresentation.replaceStyleRanges(clipped.toArray(new StyleRange[clipped.size()]));
	}

	/**
	 * Folds every object, function and comment that spans more than one line. Folds that keep their
	 * place keep their state.
	 */
	private void updateFolding(ProjectionAnnotationModel model, final IDocument viewerDocument, ASTQML unit) {
		if (model == null) {
			return;
		}
		final IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
		final Map<Position, Boolean> regions = new HashMap<Position, Boolean>();
		if (unit != null) {
			unit.accept(new ASTVisitor.Adapter() {
				@Override
				public ASTVisitor.State visit(ASTQMLObject element) {
					add(element, store.getBoolean("code.folding.initial.object")); //$NON-NLS-1$
					return super.visit(element);
				}

				@Override
				public ASTVisitor.State visit(ASTQMLFunction element) {
					add(element, store.getBoolean("code.folding.initial.function")); //$NON-NLS-1$
					return super.visit(element);
				}

				@Override
				public ASTVisitor.State visit(ASTComment element) {
					try {
						boolean header = viewerDocument.get(0, element.getStartCharIndex()).trim().isEmpty();
						add(element, store.getBoolean(header ? "code.folding.initial.header.comment" //$NON-NLS-1$
								: "code.folding.initial.comment")); //$NON-NLS-1$
					} catch (BadLocationException e) {
						// not a part of the current text
					}
					return super.visit(element);
				}

				private void add(ASTElement element, boolean collapsed) {
					Position position = toLines(viewerDocument, element);
					if (position != null) {
						regions.put(position, Boolean.valueOf(collapsed));
					}
				}
			});
		}
		List<ProjectionAnnotation> deletions = new ArrayList<ProjectionAnnotation>();
		for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
			ProjectionAnnotation annotation = (ProjectionAnnotation) it.next();
			Position position = model.getPosition(annotation);
			if (position == null || regions.remove(position) == null) {
				deletions.add(annotation);
			}
		}
		Map<ProjectionAnnotation, Position> additions = new HashMap<ProjectionAnnotation, Position>();
		for (Map.Entry<Position, Boolean> region : regions.entrySet()) {
			additions.put(new ProjectionAnnotation(!foldingInitialized && region.getValue().booleanValue()),
					region.getKey());
		}
		model.modifyAnnotations(deletions.toArray(new ProjectionAnnotation[deletions.size()]), additions, null);
		foldingInitialized = true;
	}

	/**
	 * The whole lines the element covers, or null when it has fewer than two.
	 */
	private static Position toLines(IDocument document, ASTElement element) {
		int start = element.getStartCharIndex();
		int stop = element.getStopCharIndex();
		if (start < 0 || stop <= start || stop > document.getLength()) {
			return null;
		}
		try {
			int firstLine = document.getLineOfOffset(start);
			int lastLine = document.getLineOfOffset(stop - 1);
			if (firstLine == lastLine) {
				return null;
			}
			int offset = document.getLineOffset(firstLine);
			int end = lastLine + 1 < document.getNumberOfLines() ? document.getLineOffset(lastLine + 1) : document
					.getLength();
			return new Position(offset, end - offset);
		} catch (BadLocationException e) {
			return null;
		}
	}
}
