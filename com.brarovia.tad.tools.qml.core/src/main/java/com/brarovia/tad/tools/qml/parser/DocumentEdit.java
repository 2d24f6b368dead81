package com.brarovia.tad.tools.qml.parser;

/**
 * One replacement in the source text: length characters at offset are replaced by text.
 */
public final class DocumentEdit {
	private final int offset;
	private final int length;
	private final String text;

	public DocumentEdit(int offset, int length, String text) {
		this.offset = offset;
		this.length = length;
		this.text = text;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The offset just after the replaced range.
	 */
	public int getEnd() {
		return offset + length;
	}

	public String getText() {
		return text;
	}
}
