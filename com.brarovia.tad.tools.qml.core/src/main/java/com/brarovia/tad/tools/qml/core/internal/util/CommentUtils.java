package com.brarovia.tad.tools.qml.core.internal.util;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Edits the comments of a QML file.
 */
public class CommentUtils {

	/**
	 * Removes the delimiters of the block comments overlapping the range. Called under write
	 * access.
	 */
	public static void removeBlockComment(IQMLModelContext context, TextRange range) {
		ASTQML qml = context.getCompilationUnit();
		if (qml == null) {
			return;
		}
		final int start = range.getOffset();
		final int end = start + range.getLength();
		final List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTComment comment) {
				String text = ASTElement.getText(comment);
				if (text.startsWith("/*") && comment.getStartCharIndex() < end && start < comment.getStopCharIndex()) { //$NON-NLS-1$
					edits.add(new DocumentEdit(comment.getStartCharIndex(), 2, "")); //$NON-NLS-1$
					// An unterminated comment runs to the end of the text and has no closing
					// delimiter.
					if (text.length() >= 4 && text.endsWith("*/")) { //$NON-NLS-1$
						edits.add(new DocumentEdit(comment.getStopCharIndex() - 2, 2, "")); //$NON-NLS-1$
					}
				}
				return State.CONTINUE;
			}
		});
		if (!edits.isEmpty()) {
			applyEdits(context, edits);
		}
	}

	/**
	 * Applies edits given in ascending order to the document of the context's file.
	 */
	private static void applyEdits(IQMLModelContext context, List<DocumentEdit> edits) {
		IQMLDocumentProvider provider = QMLCoreAPI.getQMLDocumentProvider();
		IInputFile inputFile = context.getInputFile();
		try {
			provider.connect(inputFile);
			try {
				IDocument document = provider.getDocument(inputFile);
				for (int i = edits.size() - 1; i >= 0; i--) {
					DocumentEdit edit = edits.get(i);
					document.replace(edit.getOffset(), edit.getLength(), edit.getText());
				}
			} finally {
				provider.disconnect(inputFile);
			}
		} catch (CoreException e) {
			throw QMLCorePlugin.error(e);
		} catch (BadLocationException e) {
			throw QMLCorePlugin.error(e);
		}
	}
}
