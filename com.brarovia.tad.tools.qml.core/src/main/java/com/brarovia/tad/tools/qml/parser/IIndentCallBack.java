package com.brarovia.tad.tools.qml.parser;

/**
 * Gives the indenter access to the document being indented: its text, the caret, line starts and
 * whitespace.
 */
public interface IIndentCallBack {

	/**
	 * The caret offset, or -1 when unknown.
	 */
	int getCurrentCursorPos();

	String getDocumentText();

	boolean isDocumentExists();

	/**
	 * Offset of the start of the line holding offset.
	 */
	int findLineStartOffset(int offset);

	/**
	 * True when the line holding offset has only whitespace.
	 */
	boolean isEmptyLine(int offset);

	/**
	 * Number of space and tab characters from start, not going beyond end.
	 */
	int findWhiteSpaceLength(int start, int end);

	int countTabsInDocument(int start, int end);

	/**
	 * Index and delimiter index of the first line delimiter in text from start, as
	 * TextUtilities.indexOf gives them.
	 */
	int[] getCurrentDelimiterIndex(String text, int start);
}
