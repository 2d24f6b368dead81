package com.brarovia.tad.tools.qml.core.internal.editor.marker;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * A problem shown in the editor, made from a parser error or from a semantic annotation.
 */
public class QMLProblem {

	/**
	 * The problem id of parser errors; semantic annotations bring their own id.
	 */
	private static final int SYNTAX_ERROR_ID = 0;

	private final int offset;
	private final int length;
	private final String message;
	private final String source;
	private final int problemId;
	private final ISemanticAnnotation.Kind kind;

	/**
	 * A syntax error; its range is fitted into the document, which gives its source text.
	 */
	public QMLProblem(IDocument document, ASTParserError error) {
		int documentLength = document.getLength();
		offset = Math.max(0, Math.min(error.getStartOffset(), documentLength));
		length = Math.max(0, Math.min(error.getEndOffset(), documentLength) - offset);
		String text = ""; //$NON-NLS-1$
		try {
			text = document.get(offset, length);
		} catch (BadLocationException e) {
			// the range was fitted into the document
		}
		source = text;
		message = error.getMessage();
		problemId = SYNTAX_ERROR_ID;
		kind = ISemanticAnnotation.Kind.ERROR;
	}

	public QMLProblem(ISemanticAnnotation annotation) {
		offset = Math.max(0, annotation.getStartOffset());
		length = Math.max(0, annotation.getStopOffset() - offset);
		message = annotation.getMessage();
		source = annotation.getSource();
		problemId = annotation.getProblemId();
		kind = annotation.getKind();
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The text the problem is about.
	 */
	public String getSource() {
		return source;
	}

	public int getProblemId() {
		return problemId;
	}

	public boolean isError() {
		return kind == ISemanticAnnotation.Kind.ERROR;
	}

	public boolean isWarning() {
		return kind == ISemanticAnnotation.Kind.WARNING;
	}
}
