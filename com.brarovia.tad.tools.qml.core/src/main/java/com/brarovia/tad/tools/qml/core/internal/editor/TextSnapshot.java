package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.parser.TextRange;

/**
 * The text of a document at one moment, with the caret or selection range it had then.
 */
public final class TextSnapshot {

	public static final TextSnapshot EMPTY = new TextSnapshot("", TextRange.forOffsetLength(0, 0)); //$NON-NLS-1$

	private final String text;
	private final TextRange range;

	public TextSnapshot(String text, TextRange range) {
		this.text = text;
		this.range = range;
	}

	public String getText() {
		return text;
	}

	public TextRange getRange() {
		return range;
	}
}
