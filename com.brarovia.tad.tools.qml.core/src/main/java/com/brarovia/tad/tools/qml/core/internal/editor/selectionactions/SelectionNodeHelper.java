package com.brarovia.tad.tools.qml.core.internal.editor.selectionactions;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

/**
 * A text selection, compared with the char ranges of AST elements.
 */
public class SelectionNodeHelper {

	private final int start;
	private final int end;

	private SelectionNodeHelper(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public static SelectionNodeHelper createFromStartLength(int offset, int length) {
		return new SelectionNodeHelper(offset, offset + length);
	}

	/**
	 * The element lies within the selection.
	 */
	public boolean covers(ASTElement element) {
		return start <= element.getStartCharIndex() && element.getStopCharIndex() <= end;
	}

	/**
	 * The selection lies within the element.
	 */
	public boolean coveredBy(ASTElement element) {
		return element.getStartCharIndex() <= start && end <= element.getStopCharIndex();
	}

	/**
	 * The element has no position or does not touch the selection.
	 */
	public boolean liesOutside(ASTElement element) {
		return element.getStartCharIndex() < 0 || element.getStopCharIndex() < start
				|| end < element.getStartCharIndex();
	}
}
