package com.brarovia.tad.tools.qml.parser.internal;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-indents and formats lines of QML text. A line goes one indent level deeper than the line that
 * opened the innermost brace, bracket or parenthesis still open at its start. A line starting with
 * closers takes the indent of the line that opened the outermost of them. Lines outside the range
 * keep their indent and serve as the base for the lines inside it. Strings and comments are left
 * as they are.
 */
public class QMLFormatter {

	/**
	 * Re-indents the lines the range touches, as getIndentEdits does, and normalises their spacing:
	 * one space between tokens, none before ',' ';' and the ':' of a binding and one after them, one
	 * before a '{' that follows a name or ')', and none at the end of a line. Blank lines are
	 * emptied. A null range formats the whole text.
	 */
	public static List<DocumentEdit> getFormatEdits(ASTQML qml, TextRange range) {
		String text = qml.getContext().getText();
		final boolean[] colons = new boolean[text.length()];
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTQMLNamedValue element) {
				mark(element.getColonTokenIndex());
				return State.CONTINUE;
			}

			@Override
			public State visit(ASTQMLProperty element) {
				mark(element.getColonTokenIndex());
				return State.CONTINUE;
			}

			private void mark(int index) {
				if (index >= 0 && index < colons.length) {
					colons[index] = true;
				}
			}
		});
		if (range == null) {
			return getEdits(text, 0, text.length(), colons);
		}
		return getEdits(text, range.getOffset(), range.getOffset() + range.getLength(), colons);
	}

	/**
	 * Re-indents the lines the range touches; a line with text before the range keeps its indent.
	 * Nothing else changes.
	 */
	public static List<DocumentEdit> getIndentEdits(IQMLParserContext context, ASTQML qml, IIndentCallBack callBack,
			TextRange range) {
		String text = callBack.isDocumentExists() ? callBack.getDocumentText() : context.getText();
		return getEdits(text, range.getOffset(), range.getOffset() + range.getLength(), null);
	}

	/**
	 * Walks the text line by line from its start, so that the brackets open before the range are
	 * known. Formats when colons is given, else only re-indents.
	 */
	private static List<DocumentEdit> getEdits(String text, int offset, int end, boolean[] colons) {
		List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		String unit = QMLFormatterPreferences.getIndentString();
		// indent of the line that opened each bracket still open, innermost last
		List<String> open = new ArrayList<String>();
		boolean comment = false;
		int n = text.length();
		for (int ls = 0, le; ls <= n && (ls < end || ls == offset); ls = le + (text.startsWith("\r\n", le) ? 2 : 1)) { //$NON-NLS-1$
			le = ls;
			while (le < n && text.charAt(le) != '\n' && text.charAt(le) != '\r') {
				le++;
			}
			int f = ls;
			while (!comment && f < le && (text.charAt(f) == ' ' || text.charAt(f) == '\t')) {
				f++;
			}
			String lead = text.substring(ls, f);
			boolean touched = le >= offset;
			if (touched && !comment && (ls >= offset || text.substring(ls, offset).trim().isEmpty())) {
				int k = 0;
				for (int i = f; i < le && "}]) \t".indexOf(text.charAt(i)) >= 0; i++) { //$NON-NLS-1$
					k += text.charAt(i) > ' ' ? 1 : 0;
				}
				if (f == le || open.isEmpty()) {
					lead = ""; //$NON-NLS-1$
				} else {
					lead = k > 0 ? open.get(Math.max(0, open.size() - k)) : open.get(open.size() - 1) + unit;
				}
			}
			StringBuilder out = new StringBuilder();
			boolean gap = false;
			boolean space = false;
			char quote = 0;
			for (int i = f; i < le; i++) {
				char c = text.charAt(i);
				if (comment || quote != 0) {
					out.append(c);
					if (comment && c == '*' && text.startsWith("/", i + 1)) { //$NON-NLS-1$
						out.append('/');
						comment = false;
						i++;
					} else if (quote != 0 && c == '\\' && i + 1 < le) {
						out.append(text.charAt(++i));
					} else if (c == quote) {
						quote = 0;
					}
					continue;
				}
				if (c == ' ' || c == '\t') {
					gap = true;
					continue;
				}
				boolean sep = c == ',' || c == ';' || c == ':' && colons != null && colons[i];
				char last = out.length() > 0 ? out.charAt(out.length() - 1) : ' ';
				if (last != ' ' && !sep && (gap || space && ")]".indexOf(c) < 0 //$NON-NLS-1$
						|| c == '{' && (Character.isJavaIdentifierPart(last) || last == ')'))) {
					out.append(' ');
				}
				gap = false;
				space = sep;
				if (text.startsWith("//", i)) { //$NON-NLS-1$
					out.append(text, i, le);
					break;
				}
				out.append(c);
				if (text.startsWith("/*", i)) { //$NON-NLS-1$
					out.append('*');
					comment = true;
					i++;
				} else if (c == '"' || c == '\'') {
					quote = c;
				} else if ("{[(".indexOf(c) >= 0) { //$NON-NLS-1$
					open.add(lead);
				} else if ("}])".indexOf(c) >= 0 && !open.isEmpty()) { //$NON-NLS-1$
					open.remove(open.size() - 1);
				}
			}
			if (!touched) {
				continue;
			}
			if (colons == null) {
				if (f < le && !lead.equals(text.substring(ls, f))) {
					edits.add(new DocumentEdit(ls, f - ls, lead));
				}
				continue;
			}
			int t = out.length();
			while (t > 0 && (out.charAt(t - 1) == ' ' || out.charAt(t - 1) == '\t')) {
				t--;
			}
			String line = f == le ? "" : lead + out.substring(0, t); //$NON-NLS-1$
			String old = text.substring(ls, le);
			int a = 0;
			int b = 0;
			int m = Math.min(line.length(), old.length());
			while (a < m && line.charAt(a) == old.charAt(a)) {
				a++;
			}
			while (b < m - a && line.charAt(line.length() - 1 - b) == old.charAt(old.length() - 1 - b)) {
				b++;
			}
			if (a < line.length() - b || a < old.length() - b) {
				edits.add(new DocumentEdit(ls + a, old.length() - a - b, line.substring(a, line.length() - b)));
			}
		}
		return edits;
	}
}
