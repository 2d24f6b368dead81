package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.parser.TextRange;

/**
 * The text of a document at one moment. The caret or selection range it is made with is not kept.
 */
public final class TextSnapshot {

	public static final TextSnapshot EMPTY = new TextSnapshot("", TextRange.forOffsetLength(0, 0)); //$NON-NLS-1$

	private final String text;

	public TextSnapshot(String text, TextRange range) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
