package com.brarovia.tad.tools.qml.parser.ast;

/**
 * A syntax error found by the parser, with the char range it is reported on.
 */
public class ASTParserError {
	private final String message;
	private final int startOffset;
	private final int endOffset;

	public ASTParserError(String message, int startOffset, int endOffset) {
		this.message = message;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	public String getMessage() {
		return message;
	}

	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * The offset just after the reported range.
	 */
	public int getEndOffset() {
		return endOffset;
	}
}
