package com.brarovia.tad.tools.qml.parser;

/**
 * An immutable range of the source text, given by its offset and length.
 */
public final class TextRange {
	private final int offset;
	private final int length;

	private TextRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public static TextRange forOffsetLength(int offset, int length) {
		return new TextRange(offset, length);
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
