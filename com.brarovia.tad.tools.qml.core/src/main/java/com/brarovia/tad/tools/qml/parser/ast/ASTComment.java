package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * A line or block comment, attached to the innermost element enclosing it.
 */
public class ASTComment extends ASTExtra {
	private final String content;
	private final boolean terminated;

	/**
	 * @param content the text between the comment delimiters
	 * @param terminated false for a block comment that runs to the end of the text
	 */
	public ASTComment(String content, boolean terminated) {
		this.content = content;
		this.terminated = terminated;
	}

	/**
	 * The text between the delimiters: after "//", or between "/*" and its closing delimiter.
	 */
	public String getCommentContent() {
		return content;
	}

	/**
	 * COMMENT, or UNTERMINATED_COMMENT for a block comment with no end.
	 */
	@Override
	public int getType() {
		return terminated ? QMLParser.COMMENT : QMLParser.UNTERMINATED_COMMENT;
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
