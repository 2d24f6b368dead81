package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.IProblemRequestor;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.QMLProblem;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Builds the editor's problem list from parser errors and semantic annotations and hands it to the
 * annotation model.
 */
public final class QMLErrorResolver {

	/**
	 * Resolves any errors in the given {@link QMLEditor} by creating a list of
	 * problems and reporting them to an {@link IProblemRequestor}.
	 *
	 * @param editor
	 *            the {@link QMLEditor} to resolve errors in
	 */
	public static void resolve(QMLEditor editor) {

		ISourceViewer textViewer = editor.getTextViewer();

		if (textViewer != null) {

			IAnnotationModel annotationModel = textViewer.getAnnotationModel();

			// Nothing is reported unless the annotation model also implements IProblemRequestor.
			if (annotationModel instanceof IProblemRequestor) {

				IQMLModelContext context = editor.getContext();

				IInputFile inputFile = context.getInputFile();

				// Only existing workspace resources get problems.
				if (inputFile.isResource() && inputFile.exists()) {

					List<QMLProblem> problems = new ArrayList<QMLProblem>();
					List<ASTParserError> errors = context.getParserErrorList();
					IDocument document = textViewer.getDocument();

					// Parser errors are turned into problems only when a document is available,
					// and they come before semantic annotations.
					if (errors != null && document != null) {

						for (ASTParserError error : errors) {
							problems.add(new QMLProblem(document, error));
						}
					}

					List<ISemanticAnnotation> annotations = context
							.getSemanticAnnotationList();

					if (annotations != null) {

						for (ISemanticAnnotation annotation : annotations) {
							problems.add(new QMLProblem(annotation));
						}
					}

					// An empty list is still reported, which keeps the begin/end reporting cycle
					// running even when there are no problems.
					reportProblems(problems, (IProblemRequestor) annotationModel);
				}
			}
		}
	}

	/**
	 * Reports a list of {@link QMLProblem}s to an {@link IProblemRequestor}.
	 *
	 * @param problems
	 *            the list of {@link QMLProblem}s to report
	 * @param requestor
	 *            the {@link IProblemRequestor} to report the problems to
	 */
	private static void reportProblems(List<QMLProblem> problems,
			IProblemRequestor requestor) {

		if (requestor != null) {

			// endReporting sits in finally so that a failing acceptProblem still closes the
			// reporting cycle.
			try {
				requestor.beginReporting();

				for (QMLProblem problem : problems) {
					requestor.acceptProblem(problem);
				}
			} finally {

				if (requestor != null) {
					requestor.endReporting();
				}
			}
		}
	}
}
