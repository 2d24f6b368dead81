package com.brarovia.tad.tools.qml.core.internal.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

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
			((MasterModel) context).getController().applyEdits(edits);
		}
	}
}
