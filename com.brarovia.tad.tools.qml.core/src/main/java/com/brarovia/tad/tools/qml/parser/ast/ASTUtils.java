package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.internal.QMLFormatter;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Lookups of elements by char index, whitespace helpers and standalone parsing.
 */
public final class ASTUtils {

	private ASTUtils() {
	}

	/**
	 * The deepest element below root, extras included, with start &lt;= index &lt; stop; root when
	 * there is none. In a dotted name that starts lowercase, such as "title.text", that is the part
	 * at index: its first part names an id, property or variable; a name such as "Color.Red" is
	 * found as a whole.
	 */
	public static ASTElement getElementAtIndex(ASTElement root, int index) {
		return find(root, index, false);
	}

	/**
	 * Caret variant of getElementAtIndex: an element also matches at its stop index, and of two
	 * adjacent elements the one starting at index wins.
	 */
	public static ASTElement getElementAtIndex2(ASTElement root, int index) {
		return find(root, index, true);
	}

	private static ASTElement find(ASTElement root, int index, boolean caret) {
		ASTElement found = root;
		while (true) {
			ASTElement next = null;
			for (ASTElement child : found.getChildrenAndExtras()) {
				int start = child.getStartCharIndex();
				int stop = child.getStopCharIndex();
				if (start >= 0 && start <= index && (index < stop || caret && index == stop)) {
					next = child;
					if (!caret) {
						break;
					}
				}
			}
			if (next == null && !caret && found instanceof ASTQualifiedName) {
				ASTQualifiedName name = (ASTQualifiedName) found;
				ASTSimpleName part = name.getPart(Math.max(0, name.getPartIndex(index)));
				if (!name.getPartAsString(0).isEmpty() && !Character.isUpperCase(name.getPartAsString(0).charAt(0))
						&& part.getStartCharIndex() <= index && index < part.getStopCharIndex()) {
					next = part;
				}
			}
			if (next == null) {
				return found;
			}
			found = next;
		}
	}

	/**
	 * The element at the last non-whitespace char before index; root when there is none.
	 */
	public static ASTElement getElementBeforeIndexIgnoreSpace(ASTElement root, int index) {
		IQMLParserContext context = root.getContext();
		if (context == null) {
			return root;
		}
		String text = context.getText();
		int i = findLastNonWS(text, 0, Math.min(index, text.length())) - 1;
		return i < 0 ? root : getElementAtIndex(root, i);
	}

	/**
	 * The index of the first non-whitespace char of s in [start, end), or end when there is none.
	 */
	public static int findFirstNonWS(String s, int start, int end) {
		int i = start;
		while (i < end && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	/**
	 * The index just after the last non-whitespace char of s in [start, end), or -1 when there is
	 * none.
	 */
	public static int findLastNonWS(String s, int start, int end) {
		for (int i = end - 1; i >= start; i--) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return i + 1;
			}
		}
		return -1;
	}

	public static boolean onlyWhiteSpaces(String s) {
		return findFirstNonWS(s, 0, s.length()) == s.length();
	}

	/**
	 * Parses text on its own, with a context that allows writing. Errors are only attached to the
	 * tree.
	 */
	public static ASTQML dummyQMLParse(final String text) {
		return QMLParser.parse(new IQMLParserContext() {
			@Override
			public String getText() {
				return text;
			}

			@Override
			public void assertWriteAccess() {
			}
		}, null);
	}

	/**
	 * The edits that format the text of qml within range.
	 */
	public static List<DocumentEdit> getFormatEdits(ASTQML qml, TextRange range) {
		return QMLFormatter.getFormatEdits(qml, range);
	}

	/**
	 * The edits that indent the lines of qml within range.
	 */
	public static List<DocumentEdit> getIndentEdits(IQMLParserContext context, ASTQML qml, IIndentCallBack callBack,
			TextRange range) {
		return QMLFormatter.getIndentEdits(context, qml, callBack, range);
	}
}
