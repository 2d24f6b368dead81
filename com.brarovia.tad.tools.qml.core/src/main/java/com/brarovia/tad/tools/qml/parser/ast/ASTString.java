package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * A string literal. Its value is the raw text between the quotes, escapes not decoded.
 */
public class ASTString extends ASTExpression {
	private final String value;
	private final boolean closed;

	/**
	 * A double-quoted string without position.
	 */
	public ASTString(String value) {
		this(value, true);
	}

	/**
	 * @param closed false when the literal has no closing quote
	 */
	public ASTString(String value, boolean closed) {
		this.value = value;
		this.closed = closed;
	}

	public String getValue() {
		return value;
	}

	public int getFirstCharInQuotesIndex() {
		return getStartCharIndex() + 1;
	}

	/**
	 * The index of the closing quote, or the stop index when the literal is not closed.
	 */
	public int getLastCharInQuotesIndex() {
		return closed ? getStopCharIndex() - 1 : getStopCharIndex();
	}

	/**
	 * Decodes the JavaScript escapes of raw string content. An incomplete escape at the end is kept
	 * as it is.
	 */
	public static String decode(String raw) {
		StringBuilder sb = new StringBuilder(raw.length());
		int n = raw.length();
		for (int i = 0; i < n; i++) {
			char c = raw.charAt(i);
			if (c != '\\' || i + 1 >= n) {
				sb.append(c);
				continue;
			}
			char e = raw.charAt(++i);
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'v': sb.append('\u000b'); break;
				case '0': sb.append('\0'); break;
				case '\r':
					if (i + 1 < n && raw.charAt(i + 1) == '\n') {
						i++;
					}
					break;
				case '\n':
					break;
				case 'x':
				case 'u':
					int len = e == 'x' ? 2 : 4;
					int code = i + len < n ? parseHex(raw.substring(i + 1, i + 1 + len)) : -1;
					if (code < 0) {
						sb.append('\\').append(e);
					} else {
						sb.append((char) code);
						i += len;
					}
					break;
				default:
					sb.append(e);
			}
		}
		return sb.toString();
	}

	private static int parseHex(String s) {
		try {
			return s.startsWith("+") || s.startsWith("-") ? -1 : Integer.parseInt(s, 16); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public int getType() {
		return QMLParser.STRING;
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	String print() {
		return '"' + value + '"';
	}
}
