/*
 * Turns the text of a parse context into an ASTQML tree in two passes. lex scans the whole text
 * once into a token list that always ends with an EOF token, and records comments and line starts
 * on the way. parseDocument then walks the tokens by recursive descent, first through QML imports
 * and members and then through embedded JavaScript statements and expressions. Every parse method
 * shares the cursor pos, lastStop (the end offset of the last consumed token) and the pending
 * error list. Each node method marks pending before it starts, and finish moves the errors raised
 * since then onto that node. Comments are attached only after the tree is built, because that step
 * relies on the final char ranges.
 */
package com.brarovia.tad.tools.qml.parser.internal;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTAssignment;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTBranch;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpressionStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExtra;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTOperation;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLHeaderItem;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLListType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclaration;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.UnwantedTokenException;

/**
 * Lexer and recursive-descent parser of QML documents with embedded JavaScript. Every node gets
 * its char range. Comments become ASTComment extras of the innermost enclosing element. On bad or
 * incomplete input the parser recovers: each problem becomes an ASTError extra of the element
 * being parsed, holding an ANTLR exception, and an ASTParserError in the error list.
 */
public final class QMLParser {
	/** Token types; the expecting field of a MissingTokenException holds one of them. */
	public static final int EOF = -1;
	/**
	 * Token types that lex assigns. Only IDENTIFIER, NUMBER, STRING, REGEX, EOF and the punctuator
	 * types below are produced; any other operator text is typed PUNCTUATOR, and the parser
	 * compares it by its text.
	 */
	public static final int IDENTIFIER = 110;
	public static final int PUNCTUATOR = 113;
	public static final int LBRACE = 114;
	public static final int LBRACK = 115;
	public static final int LPAREN = 116;
	public static final int COLON = 117;
	public static final int SEMI = 118;
	public static final int COMMA = 121;
	public static final int DOT = 122;
	public static final int ASSIGN = 123;
	public static final int LT = 124;
	public static final int GT = 125;
	public static final int REGEX = 126;
	public static final int RBRACE = 168;
	public static final int RBRACK = 169;
	public static final int RPAREN = 173;

	/**
	 * Node types, as ASTElement.getType gives them. Statements and operations share their classes
	 * and differ by type.
	 */
	public static final int COMMENT = 119;
	public static final int UNTERMINATED_COMMENT = 46;
	/**
	 * STRING and NUMBER also serve as token types: lex assigns them to literal tokens, and the
	 * parser reads them back from Token.type.
	 */
	public static final int STRING = 194;
	public static final int NUMBER = 111;
	public static final int QML = 140;
	public static final int LIST = 141;
	public static final int ERROR = 142;
	public static final int QML_IMPORT = 148;
	public static final int QML_VERSION = 149;
	public static final int QML_NAMED_VALUE = 157;
	public static final int QML_PROPERTY = 158;
	public static final int QML_PROPERTY_TYPE = 159;
	public static final int QML_OBJECT = 160;
	public static final int QML_LIST_TYPE = 161;
	public static final int QML_SIGNAL = 162;
	public static final int FUNCTION = 100;
	/**
	 * SIMPLE_NAME has the same value as the IDENTIFIER token type.
	 */
	public static final int SIMPLE_NAME = IDENTIFIER;
	public static final int QUALIFIED_NAME = 130;
	public static final int ARRAY = 131;
	public static final int FIELD_ACCESS = 132;
	public static final int METHOD_INVOCATION = 133;
	public static final int ASSIGNMENT = 134;
	public static final int EXPRESSION_STATEMENT = 135;
	public static final int VAR_DECLARATION = 136;
	public static final int VAR_FRAGMENT = 137;
	public static final int BREAK = 138;
	public static final int CONTINUE = 139;
	public static final int BLOCK = 156;
	/**
	 * Types of ASTOperation nodes. BINARY is also used for comma sequences, whose operator is ",".
	 */
	public static final int BINARY = 19;
	public static final int UNARY = 20;
	public static final int POSTFIX = 21;
	public static final int CONDITIONAL = 22;
	public static final int NEW = 23;
	public static final int INDEX = 24;
	public static final int OBJECT_LITERAL = 25;
	public static final int PROPERTY_ASSIGNMENT = 26;
	public static final int PARENTHESIZED = 27;
	public static final int LITERAL = 28;
	/**
	 * Types of ASTStatement nodes built by parseStatement; BREAK and CONTINUE go to ASTBranch
	 * instead.
	 */
	public static final int IF = 90;
	public static final int FOR = 91;
	public static final int FOR_IN = 92;
	public static final int WHILE = 93;
	public static final int DO = 94;
	public static final int SWITCH = 95;
	public static final int CASE = 96;
	public static final int RETURN = 97;
	public static final int THROW = 98;
	public static final int TRY = 99;
	public static final int CATCH = 101;
	public static final int LABELED = 102;
	public static final int WITH = 103;
	public static final int EMPTY = 104;


	/**
	 * Recovery from input the grammar cannot complete, such as a block cut off by the end of the
	 * text. msg says what is wrong.
	 */
	public static class ErrorRecoveryException extends RecognitionException {
		private static final long serialVersionUID = 1L;

		public String msg;

		/**
		 * In error, an empty error built on this class is reported with recovered false, unlike
		 * other empty errors.
		 */
		public ErrorRecoveryException(String msg) {
			this.msg = msg;
		}

		@Override
		public String getMessage() {
			return msg;
		}
	}

	/**
	 * isName rejects these words as variable names. After one of them, other than the literals, a
	 * '/' starts a regular expression. "let" and "const" are not in this set, so isName accepts
	 * them.
	 */
	private static final Set<String> RESERVED = words("break case catch continue default delete do else finally for " //$NON-NLS-1$
			+ "function if in instanceof new return switch this throw try typeof var void while with true false null"); //$NON-NLS-1$
	/**
	 * Words that parseMember skips when they come before "property".
	 */
	private static final Set<String> MODIFIERS = words("default readonly required"); //$NON-NLS-1$
	/**
	 * These words become LITERAL operations, and a '/' after them is read as division.
	 */
	private static final Set<String> LITERALS = words("this true false null"); //$NON-NLS-1$
	/**
	 * A binding value that starts with one of these words is parsed as a single statement wrapped
	 * in a block.
	 */
	private static final Set<String> STATEMENT_KEYWORDS = words("if for while do switch var let const return throw try with"); //$NON-NLS-1$
	/**
	 * Matched on token text, so identifier tokens such as "typeof" match as well as punctuators;
	 * callers exclude STRING tokens first.
	 */
	private static final Set<String> UNARY_OPERATORS = words("delete void typeof ++ -- + - ~ !"); //$NON-NLS-1$
	/**
	 * Checked by parseAssignment after a conditional expression; every entry is right-associative
	 * through recursion.
	 */
	private static final Set<String> ASSIGNMENT_OPERATORS = words("= += -= *= /= %= <<= >>= >>>= &= |= ^="); //$NON-NLS-1$
	/** Binary operators by rising precedence. */
	private static final List<Set<String>> BINARY_LEVELS = Arrays.asList(words("||"), words("&&"), words("|"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			words("^"), words("&"), words("== != === !=="), words("< > <= >= instanceof in"), words("<< >> >>>"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			words("+ -"), words("* / %")); //$NON-NLS-1$ //$NON-NLS-2$
	/** Punctuators longer than one char, longest first. */
	private static final String[] LONG_PUNCTUATORS = ">>>= === !== >>> <<= >>= == != <= >= && || ++ -- += -= *= /= %= &= |= ^= << >>" //$NON-NLS-1$
			.split(" "); //$NON-NLS-1$
	/**
	 * Text shown for the EOF token in messages and in the CommonToken built by error.
	 */
	private static final String EOF_TEXT = "<EOF>"; //$NON-NLS-1$

	/**
	 * start is inclusive and stop is exclusive, so text is text.substring(start, stop). The EOF
	 * token has start equal to stop, at the text length, and empty text.
	 */
	private static final class Token {
		final int type;
		final int start;
		final int stop;
		final String text;
		/** A line break lies between the previous token and this one. */
		final boolean newline;

		Token(int type, int start, int stop, String text, boolean newline) {
			this.type = type;
			this.start = start;
			this.stop = stop;
			this.text = text;
			this.newline = newline;
		}
	}

	/**
	 * Splits on single spaces; the input never holds doubled spaces, so no empty word gets in.
	 */
	private static Set<String> words(String words) {
		return new HashSet<String>(Arrays.asList(words.split(" "))); //$NON-NLS-1$
	}

	/**
	 * Read by lex, by unwanted and noViableAlt for message excerpts, and by parseMembers to look
	 * at the char before lastStop.
	 */
	private final String text;
	/**
	 * The caller's list, or a private one when the caller passed null, so add is always possible.
	 */
	private final List<ASTParserError> errors;
	/**
	 * Filled once by lex and never changed afterwards; the last entry is always the EOF token.
	 */
	private final List<Token> tokens = new ArrayList<Token>();
	/**
	 * Comments in text order, attached to the tree at the end of parseDocument.
	 */
	private final List<ASTComment> comments = new ArrayList<ASTComment>();
	/** Errors not yet attached to the element being parsed. */
	private final List<ASTError> pending = new ArrayList<ASTError>();
	/**
	 * Offset of the first char of each line, rising and starting with 0. line searches this list.
	 */
	private final List<Integer> lineStarts = new ArrayList<Integer>();
	/**
	 * Index into tokens of the current token; next never moves it past the EOF token.
	 */
	private int pos;
	/**
	 * Stop of the last consumed token, or 0 before any token is read. finish uses it as the end of
	 * a node, and missing uses it as the place of an empty error.
	 */
	private int lastStop;

	private QMLParser(String text, List<ASTParserError> errors) {
		this.text = text;
		// Replacing null here lets error and lex add reports without checking.
		this.errors = errors != null ? errors : new ArrayList<ASTParserError>();
	}

	/**
	 * Parses the text of context. The syntax errors are added to errors, which may be null; they
	 * are also attached to the tree as ASTError extras.
	 */
	public static ASTQML parse(IQMLParserContext context, List<ASTParserError> errors) {
		// lex has to run before parseDocument, because every parse step reads tokens and
		// lineStarts.
		QMLParser parser = new QMLParser(context.getText(), errors);
		parser.lex();
		return parser.parseDocument(context);
	}

	// ---- lexer

	private void lex() {
		// Each branch of the loop leaves i just past what it consumed. Comments and whitespace
		// produce no token.
		int n = text.length();
		int i = 0;
		// Set by every line break, including breaks inside block comments. It is handed to the
		// next token, then cleared.
		boolean newline = false;
		Token previous = null;
		lineStarts.add(Integer.valueOf(0));
		while (i < n) {
			char c = text.charAt(i);
			if (isLineBreak(c)) {
				lineBreak(i);
				newline = true;
				i++;
				continue;
			}
			// Skips whitespace and space chars, and also the byte-order mark.
			if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\ufeff') {
				i++;
				continue;
			}
			int start = i;
			// A lookahead of 0 at the end of the text matches neither '/', '*' nor a digit.
			char d = i + 1 < n ? text.charAt(i + 1) : 0;
			int type;
			// A line comment stops before the line break, so the next pass of the loop records the
			// break. Its text leaves out the leading "//", and it gets true, the same flag a
			// closed block comment gets.
			if (c == '/' && d == '/') {
				while (i < n && !isLineBreak(text.charAt(i))) {
					i++;
				}
				comment(new ASTComment(text.substring(start + 2, i), true), start, i);
				continue;
			}
			if (c == '/' && d == '*') {
				int end = text.indexOf("*/", i + 2); //$NON-NLS-1$
				i = end >= 0 ? end + 2 : n;
				comment(new ASTComment(text.substring(start + 2, end >= 0 ? end : n), end >= 0), start, i);
				if (end < 0) {
					errors.add(new ASTParserError("unterminated comment", start, i, false)); //$NON-NLS-1$
				}
				// The main loop never sees the chars inside a comment, so the line breaks there
				// are recorded here.
				for (int k = start; k < i; k++) {
					if (isLineBreak(text.charAt(k))) {
						lineBreak(k);
						newline = true;
					}
				}
				continue;
			}
			// Only the string branch sets this to false.
			boolean closed = true;
			// Keywords are lexed as IDENTIFIER too. Java identifier rules let '$' and '_' start a
			// name.
			if (Character.isJavaIdentifierStart(c)) {
				while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
					i++;
				}
				type = IDENTIFIER;
			} else if (Character.isDigit(c) || c == '.' && Character.isDigit(d)) {
				i = scanNumber(i);
				type = NUMBER;
			} else if (c == '"' || c == '\'') {
				i++;
				closed = false;
				while (i < n && !isLineBreak(text.charAt(i))) {
					char s = text.charAt(i++);
					if (s == c) {
						closed = true;
						break;
					}
					if (s == '\\' && i < n) {
						i += text.startsWith("\r\n", i) ? 2 : 1; //$NON-NLS-1$
					}
				}
				type = STRING;
				if (!closed) {
					errors.add(new ASTParserError("unterminated string literal", start, i, false)); //$NON-NLS-1$
				}
			} else if (c == '/' && isRegexAllowed(previous)) {
				i = scanRegex(i);
				type = REGEX;
			} else {
				// A char that starts no other token, such as '@', becomes a one-char PUNCTUATOR.
				String punctuator = String.valueOf(c);
				for (String p : LONG_PUNCTUATORS) {
					if (text.startsWith(p, i)) {
						punctuator = p;
						break;
					}
				}
				i += punctuator.length();
				type = punctuatorType(punctuator);
			}
			// The token text is the exact source slice, quotes and regex flags included.
			previous = new Token(type, start, i, text.substring(start, i), newline);
			tokens.add(previous);
			newline = false;
		}
		// The EOF sentinel keeps la and cur in range. Its newline flag tells whether a line break
		// follows the last real token.
		tokens.add(new Token(EOF, n, n, "", newline)); //$NON-NLS-1$
	}

	private static boolean isLineBreak(char c) {
		// Besides '\n' and '\r', the Unicode line separator and paragraph separator end a line.
		return c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029';
	}

	/** Records the line that starts after the break at k; "\r\n" counts once, at its '\n'. */
	private void lineBreak(int k) {
		// For "a\r\nb", the '\r' at 1 adds nothing and the '\n' at 2 adds 3. A lone '\r' counts as
		// a break on its own.
		if (text.charAt(k) != '\r' || !text.startsWith("\n", k + 1)) { //$NON-NLS-1$
			lineStarts.add(Integer.valueOf(k + 1));
		}
	}

	private void comment(ASTComment comment, int start, int stop) {
		comment.setCharIndexes(start, stop);
		comments.add(comment);
	}

	/**
	 * Returns the index just past the number that starts at i. "0x" reads hex digits, even none.
	 * Otherwise it reads digits, an optional '.' with digits (so "1." takes the dot) and an
	 * exponent only when a digit follows it. For "2e", the loop stops at the 'e' and returns 1, so
	 * 'e' becomes the next identifier.
	 */
	private int scanNumber(int i) {
		int n = text.length();
		if (text.charAt(i) == '0' && i + 1 < n && Character.toLowerCase(text.charAt(i + 1)) == 'x') {
			i += 2;
			while (i < n && Character.digit(text.charAt(i), 16) >= 0) {
				i++;
			}
			return i;
		}
		while (i < n && Character.isDigit(text.charAt(i))) {
			i++;
		}
		if (i < n && text.charAt(i) == '.') {
			i++;
			while (i < n && Character.isDigit(text.charAt(i))) {
				i++;
			}
		}
		if (i < n && Character.toLowerCase(text.charAt(i)) == 'e') {
			int j = i + 1;
			if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
				j++;
			}
			if (j < n && Character.isDigit(text.charAt(j))) {
				i = j;
				while (i < n && Character.isDigit(text.charAt(i))) {
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * i points at the opening '/'. A backslash skips one char, and a '/' inside [...] does not end
	 * the expression. A line break ends it with no error. Trailing identifier chars are taken as
	 * flags, so "/a[/]b/g" is a single token.
	 */
	private int scanRegex(int i) {
		int n = text.length();
		boolean inClass = false;
		for (i++; i < n && !isLineBreak(text.charAt(i)); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if (c == '/' && !inClass) {
				i++;
				break;
			}
		}
		while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
			i++;
		}
		// A backslash as the last char moves i two past it, which can take it beyond n, so the
		// result is clamped.
		return Math.min(i, n);
	}

	/**
	 * A '/' starts a regular expression unless it follows an operand.
	 */
	private static boolean isRegexAllowed(Token previous) {
		// At the start of the text no operand can come before it.
		if (previous == null) {
			return true;
		}
		switch (previous.type) {
			case IDENTIFIER:
				// After a keyword such as "return", an operand is expected, so the '/' starts a
				// regex. After a name or one of this, true, false, null, the '/' divides.
				return RESERVED.contains(previous.text) && !LITERALS.contains(previous.text);
			case NUMBER:
			case STRING:
			case REGEX:
			case RPAREN:
			case RBRACK:
			case RBRACE:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Only these single chars get their own type; every multi-char punctuator is PUNCTUATOR and is
	 * told apart by its text.
	 */
	private static int punctuatorType(String p) {
		switch (p) {
			case "{": return LBRACE; //$NON-NLS-1$
			case "}": return RBRACE; //$NON-NLS-1$
			case "[": return LBRACK; //$NON-NLS-1$
			case "]": return RBRACK; //$NON-NLS-1$
			case "(": return LPAREN; //$NON-NLS-1$
			case ")": return RPAREN; //$NON-NLS-1$
			case ":": return COLON; //$NON-NLS-1$
			case ";": return SEMI; //$NON-NLS-1$
			case ",": return COMMA; //$NON-NLS-1$
			case ".": return DOT; //$NON-NLS-1$
			case "=": return ASSIGN; //$NON-NLS-1$
			case "<": return LT; //$NON-NLS-1$
			case ">": return GT; //$NON-NLS-1$
			default: return PUNCTUATOR;
		}
	}

	// ---- token access

	private Token cur() {
		return tokens.get(pos);
	}

	private Token la(int k) {
		// Lookahead past the end returns the EOF token instead of failing.
		return tokens.get(Math.min(pos + k, tokens.size() - 1));
	}

	private Token next() {
		Token t = tokens.get(pos);
		// The EOF token is never consumed, so pos and lastStop stay put at the end, and loops have
		// to test atEOF themselves.
		if (t.type != EOF) {
			pos++;
			lastStop = t.stop;
		}
		return t;
	}

	/**
	 * True when the current token is the keyword or punctuator s.
	 */
	private boolean is(String s) {
		return is(cur(), s);
	}

	private static boolean is(Token t, String s) {
		// The whole token text is compared, so "==" does not match "=". EOF never matches, even
		// though its text is empty.
		return t.type != STRING && t.type != EOF && t.text.equals(s);
	}

	private boolean atEOF() {
		return cur().type == EOF;
	}

	private boolean isIdentifier() {
		// True for keywords too; isName is the check that leaves them out.
		return cur().type == IDENTIFIER;
	}

	/**
	 * True at an identifier that may name a variable.
	 */
	private boolean isName() {
		return isIdentifier() && !RESERVED.contains(cur().text);
	}

	/**
	 * True when the tokens from the current one are "Name(.Name)* {", or "Name on target {".
	 */
	private boolean isObjectStart() {
		// Looks ahead without consuming. "Item {" and "Behavior on x {" give true; "anchors.fill:
		// x" gives false.
		int k = skipName(0);
		if (k < 0) {
			return false;
		}
		if (is(la(k), "on")) { //$NON-NLS-1$
			k = skipName(k + 1);
		}
		return k >= 0 && is(la(k), "{"); //$NON-NLS-1$
	}

	/**
	 * True when the tokens from the current one are "name(.name)* :".
	 */
	private boolean isBindingStart() {
		// parseBindingValue uses this to see that a token on a new line begins the next binding
		// rather than a value.
		int k = skipName(0);
		return k >= 0 && is(la(k), ":"); //$NON-NLS-1$
	}

	/**
	 * Returns the lookahead offset just past a dotted name that starts at offset k, or -1 when no
	 * identifier is there. "a.b.c :" gives 5. A dot with no identifier after it is not taken, so
	 * "a. :" gives 1.
	 */
	private int skipName(int k) {
		if (la(k).type != IDENTIFIER) {
			return -1;
		}
		k++;
		while (is(la(k), ".") && la(k + 1).type == IDENTIFIER) { //$NON-NLS-1$
			k += 2;
		}
		return k;
	}

	// ---- errors

	private int mark() {
		// pending only grows between a mark and the finish that uses it, so the size at mark time
		// points to the first error of the node.
		return pending.size();
	}

	/**
	 * Sets the range of node from start to the end of the last token read, and attaches the
	 * errors found since mark.
	 */
	private <T extends ASTElement> T finish(T node, int mark, int start) {
		// When nothing was consumed, lastStop can lie before start, and the max makes the range
		// empty. Errors are taken from index mark in order. Nested nodes call finish first, so an
		// outer node gets only what is left: with mark 2 and four pending errors, errors 2 and 3
		// are attached.
		node.setCharIndexes(start, Math.max(start, lastStop));
		while (pending.size() > mark) {
			node.addExtra(pending.remove(mark));
		}
		return node;
	}

	private void error(RecognitionException e, Token t, int start, int stop, String message) {
		// Fills the ANTLR fields: index is the offset, line is 1-based and the column is counted
		// from that line's start.
		int line = line(start);
		e.index = start;
		e.line = line + 1;
		e.charPositionInLine = start - lineStarts.get(line).intValue();
		// CommonToken stop indexes are inclusive, so one is taken off the exclusive stop.
		CommonToken token = new CommonToken(t.type, t.type == EOF ? EOF_TEXT : t.text);
		token.setStartIndex(t.start);
		token.setStopIndex(t.stop - 1);
		token.setLine(line(t.start) + 1);
		token.setCharPositionInLine(t.start - lineStarts.get(line(t.start)).intValue());
		e.token = token;
		// The attached ASTError keeps the range as given, even when it is empty. Only the
		// ASTParserError report is widened below.
		ASTError error = new ASTError(e);
		error.setCharIndexes(start, stop);
		pending.add(error);
		// Computed before the range is widened. Only empty errors that are not
		// ErrorRecoveryException count as recovered. For a missing ';' before "x" at 10..11, with
		// lastStop 5, the ASTError is 5..5 and the report is 10..11.
		boolean recovered = stop <= start && !(e instanceof ErrorRecoveryException);
		if (stop <= start) {
			// an empty error is reported on the token where something is missing, or at the end on
			// the last token
			start = t.type != EOF ? t.start : Math.max(0, lastStop - 1);
			stop = t.type != EOF ? t.stop : lastStop;
		}
		errors.add(new ASTParserError(message, start, stop, recovered));
	}

	private int line(int offset) {
		int index = Collections.binarySearch(lineStarts, Integer.valueOf(offset));
		return index >= 0 ? index : -index - 2;
	}

	private static String describe(Token t) {
		// EOF is shown as "<EOF>"; other tokens are shown quoted.
		return t.type == EOF ? EOF_TEXT : quote(t.text);
	}

	private static String quote(String s) {
		// Line breaks and tabs are escaped so the message stays on one line.
		return "'" + s.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/**
	 * A token that should come next is missing; the error is empty, at the end of the last token.
	 */
	private void missing(int expecting, String expected) {
		// The expecting field carries the token type the caller wanted, such as SEMI or LBRACE.
		MissingTokenException e = new MissingTokenException();
		e.expecting = expecting;
		error(e, cur(), lastStop, lastStop, "missing " + expected + " at " + describe(cur())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Nothing can be parsed from the current token on; the error covers the tokens from start to
	 * the last one read, or is empty.
	 */
	private void noViableAlt(Token t, int start) {
		// With tokens consumed since start, the message quotes them; otherwise it quotes the token
		// t.
		String input = lastStop > start ? quote(text.substring(start, lastStop)) : describe(t);
		error(new NoViableAltException(), t, start, Math.max(start, lastStop), "no viable alternative at input " + input); //$NON-NLS-1$
	}

	/**
	 * The tokens from start to the last one read were skipped.
	 */
	private void unwanted(Token t, int start) {
		// Callers consume the skipped tokens first, so lastStop lies past start and the message
		// quotes exactly what was skipped.
		error(new UnwantedTokenException(), t, start, lastStop, "extraneous input " + quote(text.substring(start, lastStop))); //$NON-NLS-1$
	}

	/**
	 * Reads the closing token of a construct, or reports it missing. At the end of the text a
	 * missing '}' or ')' is a recovery error saying the construct is not complete.
	 */
	private int close(String closer, int type, String what) {
		// Returns the offset of the closer when present. At EOF it returns the text length after a
		// recovery error; in other cases it returns lastStop after a missing error. Callers use
		// the result as a clue bound. A missing ']' is reported as a plain missing token even at
		// EOF.
		if (is(closer)) {
			return next().start;
		}
		if (atEOF() && type != RBRACK) {
			String msg = type == RBRACE ? "the '}' is missing at the end of the " + what //$NON-NLS-1$
					: "the " + what + " is not complete, the ')' is missing"; //$NON-NLS-1$ //$NON-NLS-2$
			error(new ErrorRecoveryException(msg), cur(), lastStop, lastStop, msg);
			return text.length();
		}
		missing(type, quote(closer));
		return lastStop;
	}

	private int expect(String token, int type) {
		// Returns the start of the expected token, or lastStop once it has been reported missing.
		if (is(token)) {
			return next().start;
		}
		missing(type, quote(token));
		return lastStop;
	}

	/**
	 * Skips the rest of a bad member: up to a line break, ';' or '}' outside brackets. With
	 * atLeastOne the current token is skipped in any case.
	 */
	private void skipMember(boolean atLeastOne) {
		// depth counts open brackets, so line breaks and ';' or '}' inside brackets do not stop
		// the skip. A closer lowers depth only when depth is above 0, so an unmatched ')' is
		// skipped. first only suppresses the line-break stop for the current token. The skip also
		// ends at EOF.
		int depth = 0;
		for (boolean first = atLeastOne; !atEOF(); first = false) {
			Token t = cur();
			if (depth == 0 && (!first && t.newline || is(t, "}") || is(t, ";"))) { //$NON-NLS-1$ //$NON-NLS-2$
				break;
			}
			if (t.type == LBRACE || t.type == LBRACK || t.type == LPAREN) {
				depth++;
			} else if ((t.type == RBRACE || t.type == RBRACK || t.type == RPAREN) && depth > 0) {
				depth--;
			}
			next();
		}
	}

	// ---- QML

	private ASTQML parseDocument(IQMLParserContext context) {
		ASTQML qml = new ASTQML(context);
		ASTList<ASTQMLHeaderItem> header = qml.getHeaderItems();
		// Reads imports and stray ';' tokens in any order, until some other token appears.
		while (true) {
			if (is("import")) { //$NON-NLS-1$
				header.add(parseImport());
			} else if (is(";")) { //$NON-NLS-1$
				next();
			} else {
				break;
			}
		}
		// An empty header gets an empty range at the first token after it.
		int headerStart = header.size() > 0 ? header.get(0).getStartCharIndex() : cur().start;
		int headerStop = header.size() > 0 ? header.get(header.size() - 1).getStopCharIndex() : cur().start;
		header.setCharIndexes(headerStart, headerStop);
		// Tokens that cannot start the root object are skipped together as a single
		// extraneous-input error; tokens after the root object are skipped the same way.
		if (!atEOF()) {
			if (!isIdentifier()) {
				Token t = cur();
				while (!atEOF() && !isIdentifier()) {
					next();
				}
				unwanted(t, t.start);
			}
			if (isIdentifier()) {
				int start = cur().start;
				int m = mark();
				// Passing start and mark lets parseObject finish the root over the full name and
				// object.
				qml.setRootObject(parseObject(parseName(), start, m));
			}
			if (!atEOF()) {
				Token t = cur();
				while (!atEOF()) {
					next();
				}
				unwanted(t, t.start);
			}
		}
		// Mark 0 hands every error still pending to the document. The range is then set again,
		// because finish ends it at lastStop instead of at the text end.
		finish(qml, 0, 0);
		qml.setCharIndexes(0, text.length());
		for (ASTComment comment : comments) {
			attach(qml, comment);
		}
		return qml;
	}

	/**
	 * Attaches extra to the innermost element that encloses it.
	 */
	private static void attach(ASTQML qml, final ASTExtra extra) {
		// The visitor goes down only into elements whose range contains the extra, and the deepest
		// one reached wins. Extras are skipped, so a comment never lands inside an error or
		// another comment. The one-element array lets the anonymous visitor update the owner.
		final ASTElement[] owner = { qml };
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTElement element) {
				if (element instanceof ASTExtra || element.getStartCharIndex() > extra.getStartCharIndex()
						|| element.getStopCharIndex() < extra.getStopCharIndex()) {
					return State.SKIP;
				}
				owner[0] = element;
				return State.CONTINUE;
			}
		});
		owner[0].addExtra(extra);
	}

	private ASTQMLImport parseImport() {
		int start = cur().start;
		int m = mark();
		// Consumes "import". The path and the version must be on the same line, while "as" may
		// come on a later one.
		next();
		ASTElement path = null;
		ASTQMLVersion version = null;
		ASTSimpleName as = null;
		if (cur().type == STRING && !cur().newline) {
			path = string(next());
		} else if (isIdentifier() && !cur().newline) {
			path = parseName();
		} else {
			missing(IDENTIFIER, "module name or path"); //$NON-NLS-1$
		}
		if (cur().type == NUMBER && !cur().newline) {
			Token t = next();
			version = leaf(new ASTQMLVersion(t.text), t);
		}
		if (is("as")) { //$NON-NLS-1$
			next();
			if (isIdentifier()) {
				as = simpleName(next());
			} else {
				missing(IDENTIFIER, "identifier"); //$NON-NLS-1$
			}
		}
		return finish(new ASTQMLImport(path, version, as), m, start);
	}

	/**
	 * Parses the object body after its type name.
	 */
	private ASTQMLObject parseObject(ASTName name, int start, int m) {
		// For "Behavior on x {", the target name is parsed and not kept in the tree.
		if (is("on") && la(1).type == IDENTIFIER) { //$NON-NLS-1$
			next();
			parseName();
		}
		ASTList<ASTQMLMember> members;
		if (is("{")) { //$NON-NLS-1$
			members = parseMembers();
		} else {
			// Without '{', the object gets an empty member list, placed at lastStop.
			missing(LBRACE, "'{'"); //$NON-NLS-1$
			members = new ASTList<ASTQMLMember>(ASTList.Kind.QML_MEMBERS);
			members.setCharIndexes(lastStop, lastStop);
		}
		return finish(new ASTQMLObject(name, members), m, start);
	}

	private ASTList<ASTQMLMember> parseMembers() {
		// Called at '{'. Stray ';' tokens are skipped, and members that fail come back as null and
		// are left out.
		int start = cur().start;
		int m = mark();
		next();
		ASTList<ASTQMLMember> members = new ASTList<ASTQMLMember>(ASTList.Kind.QML_MEMBERS);
		while (!is("}")) { //$NON-NLS-1$
			if (atEOF()) {
				break;
			}
			if (is(";")) { //$NON-NLS-1$
				next();
				continue;
			}
			ASTQMLMember member = parseMember();
			if (member != null) {
				members.add(member);
			}
			// A member that ends with a block, such as a child object, may be followed on the same line.
			if (!is(";") && !is("}") && !atEOF() && !cur().newline && text.charAt(lastStop - 1) != '}') { //$NON-NLS-1$ //$NON-NLS-2$
				Token t = cur();
				skipMember(true);
				unwanted(t, t.start);
			}
		}
		// At the end of the text, close reports a recovery error and the list still ends at
		// lastStop.
		close("}", RBRACE, "object"); //$NON-NLS-1$ //$NON-NLS-2$
		return finish(members, m, start);
	}

	/**
	 * True when token k is keyword and the next token does not make it a binding name, as in
	 * "signal: x".
	 */
	private boolean isKeywordAt(int k, String keyword) {
		// "property int x" is a keyword use, while "property: 5", "property { }" and "property.x"
		// are names.
		Token t = la(k + 1);
		return is(la(k), keyword) && !is(t, ":") && !is(t, "{") && !is(t, "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private ASTQMLMember parseMember() {
		Token t = cur();
		int start = t.start;
		int m = mark();
		int k = 0;
		// Counts modifiers such as "readonly" that sit before another identifier. For "readonly
		// property int x", k ends at 1, and the loop below consumes k + 1 tokens, here "readonly"
		// and "property".
		while (MODIFIERS.contains(la(k).text) && la(k + 1).type == IDENTIFIER) {
			k++;
		}
		if (isKeywordAt(k, "property")) { //$NON-NLS-1$
			while (k-- >= 0) {
				next();
			}
			return parseProperty(start, m);
		}
		// Signals and functions are checked only at offset 0, so a modifier in front of them is
		// not skipped.
		if (isKeywordAt(0, "signal") || isKeywordAt(0, "function")) { //$NON-NLS-1$ //$NON-NLS-2$
			boolean signal = is("signal"); //$NON-NLS-1$
			next();
			ASTSimpleName name = null;
			if (isIdentifier() && !cur().newline) {
				name = simpleName(next());
			} else {
				missing(IDENTIFIER, "name"); //$NON-NLS-1$
			}
			if (signal) {
				return finish(new ASTQMLSignal(name, is("(") ? parseSignalParameters() : null), m, start); //$NON-NLS-1$
			}
			ASTList<ASTSimpleName> parameters = parseParameters();
			ASTBlock body = parseBlockOrMissing();
			return finish(new ASTQMLFunction(name, parameters, body), m, start);
		}
		// A member that does not start with an identifier is skipped up to its end and returns
		// null, so parseMembers leaves it out.
		if (t.type != IDENTIFIER) {
			skipMember(true);
			noViableAlt(t, start);
			return null;
		}
		ASTName name = parseName();
		if (is(":")) { //$NON-NLS-1$
			int colon = next().start;
			// The value is null when parseBindingValue found no value; the colon offset is kept
			// for the node.
			return finish(new ASTQMLNamedValue(name, colon, parseBindingValue()), m, start);
		}
		// A child object is wrapped in a named value with no name and colon -1. parseObject
		// already took the errors from m, so the fresh mark attaches none.
		if (is("{") || is("on") && la(1).type == IDENTIFIER) { //$NON-NLS-1$ //$NON-NLS-2$
			ASTQMLObject object = parseObject(name, start, m);
			return finish(new ASTQMLNamedValue(null, -1, object), mark(), start);
		}
		// A capitalized name with no '{', such as "Rectangle" alone on a line, is taken as an
		// unfinished object type and dropped. skipMember(false) stops at once when the next token
		// is on a new line.
		if (Character.isUpperCase(t.text.charAt(0))) {
			// an unfinished object type
			skipMember(false);
			noViableAlt(t, start);
			return null;
		}
		// A lowercase name with no ':' still yields a named value, with no colon and no value.
		missing(COLON, "':'"); //$NON-NLS-1$
		return finish(new ASTQMLNamedValue(name, -1, null), m, start);
	}

	/**
	 * The value after "name:": an object, an array, a block, a statement or an expression.
	 */
	private ASTExpression parseBindingValue() {
		Token t = cur();
		// For "x:" followed by "y: 2" on the next line, the value is reported missing with an
		// empty error at lastStop, and "y: 2" is left for the next member.
		if (atEOF() || is("}") || is(";") || t.newline && isBindingStart()) { //$NON-NLS-1$ //$NON-NLS-2$
			error(new NoViableAltException(), t, lastStop, lastStop, "missing value at " + describe(t)); //$NON-NLS-1$
			return null;
		}
		int start = t.start;
		int m = mark();
		if (isObjectStart()) {
			return parseObject(parseName(), start, m);
		}
		if (is("[")) { //$NON-NLS-1$
			return parseArray(true);
		}
		if (is("{")) { //$NON-NLS-1$
			Token k = la(1);
			// "{ a: 1 }" is an object literal, while "{ return 1 }" and "{}" are parsed as blocks.
			boolean literal = (k.type == IDENTIFIER || k.type == STRING || k.type == NUMBER) && is(la(2), ":"); //$NON-NLS-1$
			return literal ? parseExpression(false) : parseBlock();
		}
		if (t.type == IDENTIFIER && STATEMENT_KEYWORDS.contains(t.text)) {
			// For "x: if (a) 1; else 2", the statement becomes the only entry of a block.
			ASTElement statement = parseStatement();
			return finish(new ASTBlock(Collections.singletonList(statement)), m, start);
		}
		return parseExpression(false);
	}

	private ASTQMLProperty parseProperty(int start, int m) {
		ASTQMLPropertyType type = null;
		int typeStart = cur().start;
		int typeMark = mark();
		// "list<Type>" is recognized only when "<" follows "list" directly; next at 867 consumes
		// the '<'.
		if (is("list") && is(la(1), "<") && !cur().newline) { //$NON-NLS-1$ //$NON-NLS-2$
			ASTSimpleName list = simpleName(next());
			next();
			ASTName element = null;
			if (isIdentifier()) {
				element = parseName();
			} else {
				missing(IDENTIFIER, "type name"); //$NON-NLS-1$
			}
			expect(">", GT); //$NON-NLS-1$
			type = finish(new ASTQMLListType(list, element), typeMark, typeStart);
		} else if (isIdentifier() && !cur().newline) {
			type = finish(new ASTQMLPropertyType(parseName()), typeMark, typeStart);
		} else {
			missing(IDENTIFIER, "property type"); //$NON-NLS-1$
		}
		ASTSimpleName name = null;
		// Without a type, no name is looked for, so only the type is reported missing.
		if (type != null && isIdentifier() && !cur().newline) {
			name = simpleName(next());
		} else if (type != null) {
			missing(IDENTIFIER, "property name"); //$NON-NLS-1$
		}
		int colon = -1;
		ASTExpression value = null;
		// The value is optional, so "property int x" gives colon -1 and a null value.
		if (is(":")) { //$NON-NLS-1$
			colon = next().start;
			value = parseBindingValue();
		}
		return finish(new ASTQMLProperty(type, name, colon, value), m, start);
	}

	/**
	 * "(type name, ...)" of a signal.
	 */
	private ASTList<ASTElement> parseSignalParameters() {
		// Two identifiers in a row give a typed parameter, stored as two entries: the type, then
		// the name. A lone name is stored as it is, so "(int a, b)" yields [int, a, b].
		int start = cur().start;
		int m = mark();
		next();
		ASTList<ASTElement> parameters = new ASTList<ASTElement>(ASTList.Kind.PARAMETERS);
		while (isIdentifier()) {
			int typeStart = cur().start;
			int typeMark = mark();
			ASTName first = parseName();
			if (isIdentifier()) {
				parameters.add(finish(new ASTQMLPropertyType(first), typeMark, typeStart));
				parameters.add(simpleName(next()));
			} else {
				parameters.add(first);
			}
			if (!is(",")) { //$NON-NLS-1$
				break;
			}
			next();
		}
		close(")", RPAREN, "parameter list"); //$NON-NLS-1$ //$NON-NLS-2$
		return finish(parameters, m, start);
	}

	// ---- JavaScript statements

	/**
	 * "(a, b)" of a function.
	 */
	private ASTList<ASTSimpleName> parseParameters() {
		// Without '(', an empty list placed at lastStop is returned. Only non-reserved names are
		// accepted, and any other token ends the loop, so close reports the missing ')'.
		int start = cur().start;
		int m = mark();
		ASTList<ASTSimpleName> parameters = new ASTList<ASTSimpleName>(ASTList.Kind.PARAMETERS);
		if (!is("(")) { //$NON-NLS-1$
			missing(LPAREN, "'('"); //$NON-NLS-1$
			return finish(parameters, m, lastStop);
		}
		next();
		while (isName()) {
			parameters.add(simpleName(next()));
			if (!is(",")) { //$NON-NLS-1$
				break;
			}
			next();
		}
		close(")", RPAREN, "parameter list"); //$NON-NLS-1$ //$NON-NLS-2$
		return finish(parameters, m, start);
	}

	private ASTBlock parseBlock() {
		// The current token has to be '{'; it is consumed without being checked.
		int start = cur().start;
		int m = mark();
		next();
		List<ASTElement> statements = new ArrayList<ASTElement>();
		parseStatements(statements, false);
		close("}", RBRACE, "block"); //$NON-NLS-1$ //$NON-NLS-2$
		return finish(new ASTBlock(statements), m, start);
	}

	/**
	 * Parses statements up to '}' or the end, and in a switch also up to "case" or "default".
	 */
	private void parseStatements(List<ASTElement> statements, boolean inSwitch) {
		// When a statement consumes nothing, such as at a stray ')', one token is skipped as
		// extraneous input so the loop always moves forward. At ')', parsePrimary reports a
		// missing expression without consuming, and this guard then skips the ')'.
		while (!is("}") && !atEOF() && !(inSwitch && (is("case") || is("default")))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			int before = pos;
			ASTElement statement = parseStatement();
			if (statement != null) {
				statements.add(statement);
			}
			if (pos == before) {
				Token t = next();
				unwanted(t, t.start);
			}
		}
	}

	private ASTElement parseStatement() {
		Token t = cur();
		int start = t.start;
		int m = mark();
		if (is("{")) { //$NON-NLS-1$
			return parseBlock();
		}
		if (is(";")) { //$NON-NLS-1$
			next();
			return finish(new ASTStatement(EMPTY, Collections.<ASTElement> emptyList(), null), m, start);
		}
		List<Integer> clues = new ArrayList<Integer>();
		List<ASTElement> parts = new ArrayList<ASTElement>();
		int type;
		// A token that is not an identifier is matched as "" and so reaches the default branch.
		switch (t.type == IDENTIFIER ? t.text : "") { //$NON-NLS-1$
			case "var": //$NON-NLS-1$
			case "let": //$NON-NLS-1$
			case "const": { //$NON-NLS-1$
				// Declarations are returned as their own node, not wrapped in an ASTStatement.
				ASTVarDeclaration declaration = parseVariables(false);
				endStatement();
				return finish(declaration, m, start);
			}
			case "if": //$NON-NLS-1$
				next();
				// parts hold the condition, the then branch and, when present, the else branch.
				// The inner parseStatement takes an "else" first, so an else belongs to the
				// nearest if.
				parts.add(parseCondition(clues, 1));
				parts.add(parseStatement());
				if (is("else")) { //$NON-NLS-1$
					next();
					parts.add(parseStatement());
				}
				type = IF;
				break;
			case "while": //$NON-NLS-1$
				next();
				parts.add(parseCondition(clues, 1));
				parts.add(parseStatement());
				type = WHILE;
				break;
			case "with": //$NON-NLS-1$
				next();
				// Clue values are passed to ASTStatement unchanged; "with" passes 3 where "if" and
				// "while" pass 1.
				parts.add(parseCondition(clues, 3));
				parts.add(parseStatement());
				type = WITH;
				break;
			case "do": //$NON-NLS-1$
				next();
				parts.add(parseStatement());
				expect("while", IDENTIFIER); //$NON-NLS-1$
				parts.add(parseCondition(clues, 1));
				endStatement();
				type = DO;
				break;
			case "for": //$NON-NLS-1$
				next();
				type = parseFor(parts, clues);
				break;
			case "switch": //$NON-NLS-1$
				next();
				parts.add(parseCondition(clues, 1));
				if (is("{")) { //$NON-NLS-1$
					next();
					// parts hold the condition followed by one CASE statement for each clause.
					parseCases(parts);
					close("}", RBRACE, "switch"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					missing(LBRACE, "'{'"); //$NON-NLS-1$
				}
				type = SWITCH;
				break;
			case "break": //$NON-NLS-1$
			case "continue": { //$NON-NLS-1$
				next();
				// A label counts only on the same line, so "break" followed by a name on the next
				// line stays unlabeled.
				ASTSimpleName label = isName() && !cur().newline ? simpleName(next()) : null;
				endStatement();
				return finish(new ASTBranch("break".equals(t.text) ? BREAK : CONTINUE, label), m, start); //$NON-NLS-1$
			}
			case "return": //$NON-NLS-1$
				next();
				// The value has to start on the same line: "return" followed by "x" on the next
				// line returns nothing, and x becomes the next statement.
				if (!is(";") && !is("}") && !atEOF() && !cur().newline) { //$NON-NLS-1$ //$NON-NLS-2$
					parts.add(parseExpression(false));
				}
				endStatement();
				type = RETURN;
				break;
			case "throw": //$NON-NLS-1$
				next();
				parts.add(parseExpression(false));
				endStatement();
				type = THROW;
				break;
			case "try": //$NON-NLS-1$
				next();
				// parts hold the try block, then a CATCH statement, then the finally block, each
				// only when present. A missing block adds null. The CATCH parts are the name and
				// the block, and either may be null.
				parts.add(parseBlockOrMissing());
				if (is("catch")) { //$NON-NLS-1$
					int catchStart = cur().start;
					int catchMark = mark();
					next();
					expect("(", LPAREN); //$NON-NLS-1$
					ASTSimpleName name = null;
					if (isName()) {
						name = simpleName(next());
					} else {
						missing(IDENTIFIER, "identifier"); //$NON-NLS-1$
					}
					close(")", RPAREN, "catch clause"); //$NON-NLS-1$ //$NON-NLS-2$
					ASTBlock block = parseBlockOrMissing();
					parts.add(finish(new ASTStatement(CATCH, Arrays.asList(name, block), null), catchMark, catchStart));
				}
				if (is("finally")) { //$NON-NLS-1$
					next();
					parts.add(parseBlockOrMissing());
				}
				type = TRY;
				break;
			case "function": //$NON-NLS-1$
				// A function declaration becomes an expression statement, and no ';' is looked for
				// after its body.
				return finish(new ASTExpressionStatement(parseFunction()), m, start);
			default:
				// "name:" is a label, decided by looking one token ahead; the labeled statement
				// follows it.
				if (isName() && is(la(1), ":")) { //$NON-NLS-1$
					parts.add(simpleName(next()));
					next();
					parts.add(parseStatement());
					type = LABELED;
					break;
				}
				ASTExpression expression = parseExpression(false);
				// No ';' is looked for here, and when nothing was consumed parseStatements skips a
				// token.
				if (expression == null) {
					return null;
				}
				endStatement();
				return finish(new ASTExpressionStatement(expression), m, start);
		}
		// clues hold flat triples of (after, upTo, clue), copied in order into the statement.
		int[] clueArray = new int[clues.size()];
		for (int i = 0; i < clueArray.length; i++) {
			clueArray[i] = clues.get(i).intValue();
		}
		return finish(new ASTStatement(type, parts, clueArray), m, start);
	}

	/**
	 * Ends a statement at ';', or where a semicolon may be left out.
	 */
	private void endStatement() {
		// The ';' may be left out before '}', at the end of the text, or when the next token is on
		// a new line. "a = 1 b = 2" on a single line reports a missing ';' at the end of "1".
		if (is(";")) { //$NON-NLS-1$
			next();
		} else if (!is("}") && !atEOF() && !cur().newline) { //$NON-NLS-1$
			missing(SEMI, "';'"); //$NON-NLS-1$
		}
	}

	private ASTBlock parseBlockOrMissing() {
		// A missing block adds a null part for the caller, along with a missing '{' error.
		if (is("{")) { //$NON-NLS-1$
			return parseBlock();
		}
		missing(LBRACE, "'{'"); //$NON-NLS-1$
		return null;
	}

	/**
	 * Parses "(expression)" and records clue for the caret between the parentheses.
	 */
	private ASTExpression parseCondition(List<Integer> clues, int clue) {
		// open is the offset of '(' or, when it is missing, lastStop. The upper bound comes from
		// close.
		int open = expect("(", LPAREN); //$NON-NLS-1$
		ASTExpression condition = parseExpression(false);
		addClue(clues, open, close(")", RPAREN, "condition"), clue); //$NON-NLS-1$ //$NON-NLS-2$
		return condition;
	}

	private static void addClue(List<Integer> clues, int after, int upTo, int clue) {
		// Three ints for each clue: the offset the clue range starts after, the offset it runs up
		// to, and the clue value.
		clues.add(Integer.valueOf(after));
		clues.add(Integer.valueOf(upTo));
		clues.add(Integer.valueOf(clue));
	}

	/**
	 * Parses a for or for-in statement after "for" and returns its type.
	 */
	private int parseFor(List<ASTElement> parts, List<Integer> clues) {
		int open = expect("(", LPAREN); //$NON-NLS-1$
		// The init part is parsed with noIn, so for "for (x in o)" the expression stops at "in"
		// instead of taking it as an operator.
		if (is("var") || is("let") || is("const")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			int start = cur().start;
			int m = mark();
			parts.add(finish(parseVariables(true), m, start));
		} else if (!is(";")) { //$NON-NLS-1$
			parts.add(parseExpression(true));
		}
		// A for-in records two clue triples; the three-part form records three.
		if (is("in")) { //$NON-NLS-1$
			int in = next().start;
			addClue(clues, open, in, 5);
			parts.add(parseExpression(false));
			addClue(clues, in, close(")", RPAREN, "for clause"), 3); //$NON-NLS-1$ //$NON-NLS-2$
			parts.add(parseStatement());
			return FOR_IN;
		}
		int semicolon1 = expect(";", SEMI); //$NON-NLS-1$
		addClue(clues, open, semicolon1, 5);
		// Sections left empty add no part, so a FOR's parts list holds between one and four
		// entries, the body always last.
		if (!is(";")) { //$NON-NLS-1$
			parts.add(parseExpression(false));
		}
		int semicolon2 = expect(";", SEMI); //$NON-NLS-1$
		addClue(clues, semicolon1, semicolon2, 1);
		if (!is(")")) { //$NON-NLS-1$
			parts.add(parseExpression(false));
		}
		addClue(clues, semicolon2, close(")", RPAREN, "for clause"), 1); //$NON-NLS-1$ //$NON-NLS-2$
		parts.add(parseStatement());
		return FOR;
	}

	/**
	 * Parses the "case x:" and "default:" clauses of a switch, each a CASE statement.
	 */
	private void parseCases(List<ASTElement> parts) {
		while (!is("}") && !atEOF()) { //$NON-NLS-1$
			// Tokens before the first "case" or "default" are skipped one by one as extraneous
			// input.
			if (!is("case") && !is("default")) { //$NON-NLS-1$ //$NON-NLS-2$
				Token t = next();
				unwanted(t, t.start);
				continue;
			}
			int start = cur().start;
			int m = mark();
			List<ASTElement> clause = new ArrayList<ASTElement>();
			// "default" has no expression, so its clause holds statements only.
			if ("case".equals(next().text)) { //$NON-NLS-1$
				clause.add(parseExpression(false));
			}
			expect(":", COLON); //$NON-NLS-1$
			parseStatements(clause, true);
			parts.add(finish(new ASTStatement(CASE, clause, null), m, start));
		}
	}

	/**
	 * Parses "var a = 1, b" from the keyword on, without the end of the statement.
	 */
	private ASTVarDeclaration parseVariables(boolean noIn) {
		// Consumes the keyword, which is not kept, so var, let and const give the same node.
		// "var;" reports a missing identifier and gives no fragments. The caller sets the range
		// through finish.
		next();
		List<ASTVarDeclarationFragment> fragments = new ArrayList<ASTVarDeclarationFragment>();
		while (true) {
			if (!isName()) {
				missing(IDENTIFIER, "identifier"); //$NON-NLS-1$
				break;
			}
			int start = cur().start;
			int m = mark();
			ASTSimpleName name = simpleName(next());
			int assign = -1;
			ASTExpression initializer = null;
			if (is("=")) { //$NON-NLS-1$
				assign = next().start;
				// noIn is passed on, so "for (var i = a in o)" does not take "in" into the
				// initializer.
				initializer = parseAssignment(noIn);
			}
			fragments.add(finish(new ASTVarDeclarationFragment(name, assign, initializer), m, start));
			if (!is(",")) { //$NON-NLS-1$
				break;
			}
			next();
		}
		return new ASTVarDeclaration(fragments);
	}

	// ---- JavaScript expressions

	private ASTExpression parseExpression(boolean noIn) {
		// "a, b, c" becomes a single BINARY "," operation with three operands, not a nested one.
		int start = cur().start;
		int m = mark();
		ASTExpression expression = parseAssignment(noIn);
		if (!is(",")) { //$NON-NLS-1$
			return expression;
		}
		List<ASTExpression> operands = new ArrayList<ASTExpression>();
		operands.add(expression);
		while (is(",")) { //$NON-NLS-1$
			next();
			operands.add(parseAssignment(noIn));
		}
		return finish(new ASTOperation(BINARY, ",", operands), m, start); //$NON-NLS-1$
	}

	/**
	 * Recursing on the right makes assignment right-associative: "a = b = c" gives a = (b = c).
	 * The left side is not checked for being assignable.
	 */
	private ASTExpression parseAssignment(boolean noIn) {
		int start = cur().start;
		int m = mark();
		ASTExpression left = parseConditional(noIn);
		if (left == null || cur().type == STRING || !ASSIGNMENT_OPERATORS.contains(cur().text)) {
			return left;
		}
		next();
		ASTExpression right = parseAssignment(noIn);
		return finish(new ASTAssignment(left, right), m, start);
	}

	private ASTExpression parseConditional(boolean noIn) {
		int start = cur().start;
		int m = mark();
		ASTExpression condition = parseBinary(0, noIn);
		if (condition == null || !is("?")) { //$NON-NLS-1$
			return condition;
		}
		next();
		// The then part always allows "in", as between "?" and ":" no for-in can be confused.
		ASTExpression then = parseAssignment(false);
		expect(":", COLON); //$NON-NLS-1$
		ASTExpression otherwise = parseAssignment(noIn);
		return finish(new ASTOperation(CONDITIONAL, "?:", Arrays.asList(condition, then, otherwise)), m, start); //$NON-NLS-1$
	}

	/**
	 * Each level reads operands one level tighter, and the level at the end of the list reads
	 * unary expressions. The loop folds to the left: "a - b - c" gives (a - b) - c, and each
	 * node's range starts at the first operand.
	 */
	private ASTExpression parseBinary(int level, boolean noIn) {
		if (level == BINARY_LEVELS.size()) {
			return parseUnary();
		}
		int start = cur().start;
		int m = mark();
		ASTExpression left = parseBinary(level + 1, noIn);
		while (left != null && cur().type != STRING && BINARY_LEVELS.get(level).contains(cur().text)
				&& !(noIn && is("in"))) { //$NON-NLS-1$
			String operator = next().text;
			ASTExpression right = parseBinary(level + 1, noIn);
			left = finish(new ASTOperation(BINARY, operator, Arrays.asList(left, right)), m, start);
		}
		return left;
	}

	private ASTExpression parseUnary() {
		int start = cur().start;
		int m = mark();
		// Prefix operators stack by recursion, so "- - x" nests two UNARY operations.
		if (cur().type != STRING && UNARY_OPERATORS.contains(cur().text)) {
			String operator = next().text;
			ASTExpression operand = parseUnary();
			return finish(new ASTOperation(UNARY, operator, Collections.singletonList(operand)), m, start);
		}
		ASTExpression expression;
		// The callee is read with suffixes but without calls, and then a single argument list is
		// taken. "new a.b(c).d" gives (new a.b(c)).d, since the outer parseSuffixes adds ".d".
		if (is("new")) { //$NON-NLS-1$
			next();
			int calleeStart = cur().start;
			int calleeMark = mark();
			ASTExpression callee = parseSuffixes(parsePrimary(), calleeStart, calleeMark, false);
			if (callee != null && is("(")) { //$NON-NLS-1$
				callee = finish(new ASTMethodInvocation(callee, parseArguments()), calleeMark, calleeStart);
			}
			expression = finish(new ASTOperation(NEW, "new", Collections.singletonList(callee)), m, start); //$NON-NLS-1$
		} else {
			expression = parsePrimary();
		}
		expression = parseSuffixes(expression, start, m, true);
		// Postfix needs the same line: "a" followed by "++b" on the next line leaves "++b" as a
		// separate prefix expression.
		if (expression != null && (is("++") || is("--")) && !cur().newline) { //$NON-NLS-1$ //$NON-NLS-2$
			String operator = next().text;
			expression = finish(new ASTOperation(POSTFIX, operator, Collections.singletonList(expression)), m, start);
		}
		return expression;
	}

	/**
	 * Parses the field accesses, indexes and, when calls is set, the calls following expression.
	 */
	private ASTExpression parseSuffixes(ASTExpression expression, int start, int m, boolean calls) {
		// Suffixes fold to the left from start; the loop stops at the first token that is none of
		// them, or when the expression is null.
		while (expression != null) {
			if (is(".")) { //$NON-NLS-1$
				Token dot = next();
				ASTSimpleName field = missingPart(dot);
				// A missing field name gets an empty range right after the dot, so the field
				// access still ends at the dot.
				if (field.getStartCharIndex() < 0) {
					field.setCharIndexes(dot.stop, dot.stop);
				}
				expression = finish(new ASTFieldAccess(expression, field), m, start);
			} else if (is("[")) { //$NON-NLS-1$
				next();
				ASTExpression index = parseExpression(false);
				close("]", RBRACK, "index"); //$NON-NLS-1$ //$NON-NLS-2$
				expression = finish(new ASTOperation(INDEX, "[]", Arrays.asList(expression, index)), m, start); //$NON-NLS-1$
			} else if (calls && is("(")) { //$NON-NLS-1$
				expression = finish(new ASTMethodInvocation(expression, parseArguments()), m, start);
			} else {
				break;
			}
		}
		return expression;
	}

	/**
	 * The identifier after dot, or, when there is none, an empty name without position and an
	 * error covering the dot.
	 */
	private ASTSimpleName missingPart(Token dot) {
		// The error covers the dot, so it is not empty and is reported with recovered false.
		if (isIdentifier()) {
			return simpleName(next());
		}
		MissingTokenException e = new MissingTokenException();
		e.expecting = IDENTIFIER;
		error(e, cur(), dot.start, dot.stop, "missing identifier at " + describe(cur())); //$NON-NLS-1$
		return new ASTSimpleName(""); //$NON-NLS-1$
	}

	/**
	 * Called at '('. Arguments that fail to parse are dropped. "f(a,)" ends at the ')', and
	 * "f(,a)" reports a missing expression and still keeps a.
	 */
	private ASTList<ASTExpression> parseArguments() {
		int start = cur().start;
		int m = mark();
		next();
		ASTList<ASTExpression> arguments = new ASTList<ASTExpression>(ASTList.Kind.ARGUMENTS);
		while (!is(")") && !atEOF()) { //$NON-NLS-1$
			ASTExpression argument = parseAssignment(false);
			if (argument != null) {
				arguments.add(argument);
			}
			if (!is(",")) { //$NON-NLS-1$
				break;
			}
			next();
		}
		close(")", RPAREN, "argument list"); //$NON-NLS-1$ //$NON-NLS-2$
		return finish(arguments, m, start);
	}

	private ASTExpression parsePrimary() {
		Token t = cur();
		int start = t.start;
		int m = mark();
		// Reserved words other than literals and "function" fall through to the error below.
		switch (t.type) {
			case IDENTIFIER:
				if ("function".equals(t.text)) { //$NON-NLS-1$
					return parseFunction();
				}
				if (LITERALS.contains(t.text)) {
					next();
					return leaf(new ASTOperation(LITERAL, t.text, Collections.<ASTElement> emptyList()), t);
				}
				if (!RESERVED.contains(t.text)) {
					return parseName();
				}
				break;
			case NUMBER:
				return leaf(new ASTNumber(t.text), next());
			case STRING:
				return string(next());
			case REGEX:
				return leaf(new ASTOperation(LITERAL, t.text, Collections.<ASTElement> emptyList()), next());
			case LPAREN: {
				next();
				ASTExpression expression = parseExpression(false);
				close(")", RPAREN, "expression"); //$NON-NLS-1$ //$NON-NLS-2$
				return finish(new ASTOperation(PARENTHESIZED, "()", Collections.singletonList(expression)), m, start); //$NON-NLS-1$
			}
			case LBRACK:
				return parseArray(false);
			case LBRACE:
				return parseObjectLiteral();
			default:
		}
		// Tokens that can close a construct are left in place, so the caller's close or loop can
		// handle them. Any other token is consumed and reported as no viable alternative.
		if (t.type == EOF || t.type == RPAREN || t.type == RBRACK || t.type == RBRACE || t.type == SEMI
				|| t.type == COMMA || t.type == COLON) {
			error(new NoViableAltException(), t, lastStop, lastStop, "missing expression at " + describe(t)); //$NON-NLS-1$
		} else {
			next();
			noViableAlt(t, start);
		}
		return null;
	}

	/**
	 * Parses "[a, b]"; in a QML value the items may be objects.
	 */
	private ASTArray parseArray(boolean qml) {
		int start = cur().start;
		int m = mark();
		next();
		List<ASTExpression> items = new ArrayList<ASTExpression>();
		// Commas are skipped, so holes such as "[a,,b]" give only the items a and b.
		while (!is("]") && !atEOF()) { //$NON-NLS-1$
			if (is(",")) { //$NON-NLS-1$
				next();
				continue;
			}
			ASTExpression item;
			// Only in a QML value may an item be an object, as in "[Item {}, Item {}]".
			if (qml && isObjectStart()) {
				int itemStart = cur().start;
				int itemMark = mark();
				item = parseObject(parseName(), itemStart, itemMark);
			} else {
				item = parseAssignment(false);
			}
			if (item != null) {
				items.add(item);
			}
			if (!is(",")) { //$NON-NLS-1$
				break;
			}
			next();
		}
		close("]", RBRACK, "array"); //$NON-NLS-1$ //$NON-NLS-2$
		return finish(new ASTArray(items), m, start);
	}

	/**
	 * Parses "{key: value, ...}"; each entry is a PROPERTY_ASSIGNMENT whose operator is the key.
	 */
	private ASTExpression parseObjectLiteral() {
		int start = cur().start;
		int m = mark();
		next();
		List<ASTElement> entries = new ArrayList<ASTElement>();
		while (!is("}") && !atEOF()) { //$NON-NLS-1$
			Token k = cur();
			int entryStart = k.start;
			int entryMark = mark();
			ASTExpression key;
			// Keys may be identifiers, reserved words included, strings or numbers. Any other
			// token is skipped and reported.
			if (k.type == IDENTIFIER) {
				key = simpleName(next());
			} else if (k.type == STRING) {
				key = string(next());
			} else if (k.type == NUMBER) {
				key = leaf(new ASTNumber(k.text), next());
			} else {
				next();
				unwanted(k, k.start);
				continue;
			}
			expect(":", COLON); //$NON-NLS-1$
			ASTExpression value = parseAssignment(false);
			// The operator is the raw key text, so a string key keeps its quotes.
			entries.add(finish(new ASTOperation(PROPERTY_ASSIGNMENT, k.text, Arrays.asList(key, value)), entryMark, entryStart));
			if (!is(",")) { //$NON-NLS-1$
				break;
			}
			next();
		}
		close("}", RBRACE, "object literal"); //$NON-NLS-1$ //$NON-NLS-2$
		return finish(new ASTOperation(OBJECT_LITERAL, "{}", entries), m, start); //$NON-NLS-1$
	}

	/**
	 * Parses "function [name](params) { body }" as a FUNCTION operation.
	 */
	private ASTExpression parseFunction() {
		int start = cur().start;
		int m = mark();
		// The name is optional. The parts are the name or null, the parameters and the body or
		// null.
		next();
		ASTSimpleName name = isName() ? simpleName(next()) : null;
		ASTList<ASTSimpleName> parameters = parseParameters();
		ASTBlock body = parseBlockOrMissing();
		return finish(new ASTOperation(FUNCTION, "function", Arrays.asList(name, parameters, body)), m, start); //$NON-NLS-1$
	}

	/**
	 * Parses "a" or "a.b.c" from the current identifier on.
	 */
	private ASTName parseName() {
		int start = cur().start;
		int m = mark();
		List<ASTSimpleName> parts = new ArrayList<ASTSimpleName>();
		// The current token has to be an identifier; it is consumed without being checked.
		parts.add(simpleName(next()));
		while (is(".")) { //$NON-NLS-1$
			Token dot = next();
			ASTSimpleName part = missingPart(dot);
			parts.add(part);
			// A part with no identifier ends the name, so in "a.(" nothing after the dot is read.
			if (part.getStartCharIndex() < 0) {
				break;
			}
		}
		// A single part is returned bare, not wrapped in a qualified name.
		if (parts.size() == 1) {
			return parts.get(0);
		}
		return finish(new ASTQualifiedName(parts), m, start);
	}

	private static <T extends ASTElement> T leaf(T node, Token t) {
		node.setCharIndexes(t.start, t.stop);
		return node;
	}

	private static ASTSimpleName simpleName(Token t) {
		return leaf(new ASTSimpleName(t.text), t);
	}

	private static ASTString string(Token t) {
		// Closed when the last char repeats the opening quote and is not escaped. The content
		// leaves out the quotes, or only the opening quote when the string is not closed. "'a\'"
		// is not closed, since its last quote is escaped, and gives content "a\'".
		boolean closed = t.text.length() > 1 && t.text.charAt(t.text.length() - 1) == t.text.charAt(0)
				&& !isEscaped(t.text, t.text.length() - 1);
		return leaf(new ASTString(t.text.substring(1, closed ? t.text.length() - 1 : t.text.length()), closed), t);
	}

	private static boolean isEscaped(String s, int index) {
		int backslashes = 0;
		// Counts the backslashes just before index, stopping above index 0 so the opening quote is
		// never counted. An even count, as in "'a\\'", means the quote itself is not escaped.
		while (index - backslashes - 1 > 0 && s.charAt(index - backslashes - 1) == '\\') {
			backslashes++;
		}
		return backslashes % 2 == 1;
	}
}
