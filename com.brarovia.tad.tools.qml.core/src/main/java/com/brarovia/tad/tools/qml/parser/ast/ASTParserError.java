package com.brarovia.tad.tools.qml.parser.ast;

/**
 * A syntax error found by the parser, with the char range it is reported on.
 */
public class ASTParserError {
	private final String message;
	private final int startOffset;
	private final int endOffset;
	private final boolean recovered;

	/**
	 * @param recovered true when the parser skipped no text and left no construct open, so the
	 *            tree still stands for the text, as after a missing token
	 */
	public ASTParserError(String message, int startOffset, int endOffset, boolean recovered) {
		this.message = message;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.recovered = recovered;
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

	public boolean isRecovered() {
		return recovered;
	}
}
