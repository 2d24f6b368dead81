package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLListType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal.Kind;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds, from the syntax alone, which completion contexts apply at a caret offset.
 */
public class CodeCompletion {

	/**
	 * What the semantics know about the binding before the caret.
	 */
	public enum CompletionClue {
		/** The value must be an object. */
		NEEDS_OBJECT,
		/** The value is a signal handler body. */
		NEEDS_BLOCK,
		NO_CLUE
	}

	private static final String[] MEMBER_KEYWORDS = { "property", "signal", "function" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String[] TYPE_KEYWORDS = { "alias", "bool", "color", "date", "double", "font", "int", "list", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"point", "real", "rect", "size", "string", "time", "url", "var", "variant", "vector3d" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	private static final String[] VALUE_KEYWORDS = { "true", "false", "null", "new" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String[] EXPRESSION_KEYWORDS = { "true", "false", "null", "new", "this", "typeof", "function" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	private static final String[] STATEMENT_KEYWORDS = { "var", "if", "else", "for", "while", "do", "switch", "case", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"default", "break", "continue", "return", "throw", "try" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	private static final String[] OPERATORS = { "+", "++", "+=", "--", "<", "<=", ">", ">=", "in", "instanceof" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	/** Keywords after which an expression starts. */
	private static final List<String> EXPRESSION_STARTS = Arrays.asList("return", "typeof", "new", "delete", "in", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"instanceof", "case", "throw", "void"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Appends to out one context per kind of completion that applies at offset in cu. The name
	 * being typed before offset is not part of the decision.
	 */
	public static void resolveCodeCompletion(List<ICodeCompletionProposal> out, ASTQML cu, int offset,
			CompletionClue clue) {
		String text = ASTElement.getText(cu);
		offset = Math.min(offset, text.length());
		int start = offset - wordBefore(text, offset).length();
		ASTElement cur = unwrap(ASTUtils.getElementAtIndex2(cu, start));
		ASTElement prev = unwrap(ASTUtils.getElementBeforeIndexIgnoreSpace(cu, start));
		int before = Math.max(0, ASTUtils.findLastNonWS(text, 0, start));
		char pc = before > 0 ? text.charAt(before - 1) : 0;
		String word = wordBefore(text, before);
		boolean newLine = text.substring(before, start).indexOf('\n') >= 0;

		if (cur instanceof ASTComment) {
			// only a comment that starts at the name, or a block comment that ends at the caret, is
			// not completed in
			if (start != cur.getStartCharIndex()
					&& (offset < cur.getStopCharIndex() || text.startsWith("//", cur.getStartCharIndex()))) { //$NON-NLS-1$
				return;
			}
			cur = unwrap(cur.getParent());
		}
		if (cur instanceof ASTString && offset > cur.getStartCharIndex() && offset <= ((ASTString) cur).getLastCharInQuotesIndex()) {
			add(out, ASTElement.hasParent(cur, QMLParser.QML_IMPORT) ? Kind.QML_IMPORT : Kind.QML_PROPERTY_VLAUE_URL, cur);
			return;
		}
		if (cur instanceof ASTQMLImport || ASTElement.hasParent(cur, QMLParser.QML_IMPORT)) {
			add(out, Kind.QML_IMPORT, cur);
			return;
		}
		if (!newLine && (prev instanceof ASTQMLImport || ASTElement.hasParent(prev, QMLParser.QML_IMPORT))) {
			add(out, Kind.QML_IMPORT, prev instanceof ASTQMLImport ? prev : ASTElement.getParent(prev, QMLParser.QML_IMPORT));
			return;
		}
		ASTElement type = cur instanceof ASTQMLPropertyType ? cur : ASTElement.getParent(cur, QMLParser.QML_PROPERTY_TYPE);
		if (type == null) {
			type = ASTElement.getParent(cur, QMLParser.QML_LIST_TYPE);
		}
		if ("property".equals(word) || type != null) { //$NON-NLS-1$
			boolean inList = type instanceof ASTQMLListType && pc == '<';
			add(out, Kind.QML_PROPERTY_TYPE, null).nameOnly = inList;
			if (!inList) {
				addKeywords(out, TYPE_KEYWORDS);
			}
			return;
		}
		ASTElement owner = getValueOwner(cur, start);
		if (owner == null && pc == ':') {
			owner = getValueOwner(prev, start);
		}
		if (owner != null) {
			addValueContexts(out, owner, cur, start, clue);
			return;
		}
		if (ASTElement.getJavascriptRoot(cur) != null) {
			addJavascriptContexts(out, cur, prev, start, pc, word, newLine);
			return;
		}
		ASTQMLObject root = cu.getRootObject();
		if (root == null || cur == root.getObjectID() || cur.getParent() == root.getObjectID()
				|| root.getStartCharIndex() >= start) {
			add(out, Kind.QML_ROOT, null).parts = getParts(cur, start);
			addKeywords(out, "import"); //$NON-NLS-1$
			return;
		}
		ASTElement name = getName(cur);
		if (name.getParent() instanceof ASTQMLObject && ((ASTQMLObject) name.getParent()).getObjectID() == name) {
			CodeCompletionProposal p = add(out, Kind.QML_ROOT, null);
			p.parts = getParts(cur, start);
			p.nameOnly = true;
			return;
		}
		ASTQMLNamedValue nv = name.getParent() instanceof ASTQMLNamedValue ? (ASTQMLNamedValue) name.getParent() : null;
		if (nv != null && nv.getName() == name || cur instanceof ASTList && ((ASTList<?>) cur).getKind() == ASTList.Kind.QML_MEMBERS) {
			ASTQMLObject obj = ASTElement.getParentQMLObject(nv != null ? nv : cur);
			List<String> names = new ArrayList<String>();
			for (ASTQMLMember member : obj.getMembers()) {
				if (member != nv && member instanceof ASTQMLNamedValue && ((ASTQMLNamedValue) member).getName() != null) {
					names.add(((ASTQMLNamedValue) member).getName().getID());
				}
			}
			boolean hasColon = nv != null && nv.getColonTokenIndex() >= start;
			String[] parts = getParts(cur, start);
			CodeCompletionProposal p = add(out, Kind.QML_NAMED_VALUE_NAME, nv);
			p.names = names;
			p.parts = parts;
			p.nameOnly = hasColon;
			if (parts != null) {
				p = add(out, Kind.QUALIFIED_NAME, name);
				p.names = names;
				p.parts = parts;
				p.nameOnly = hasColon;
			} else if (!hasColon) {
				add(out, Kind.QML_ROOT, null);
				addKeywords(out, MEMBER_KEYWORDS);
			}
		}
	}

	/**
	 * Value contexts of a binding or property whose value is typed at start.
	 */
	private static void addValueContexts(List<ICodeCompletionProposal> out, ASTElement owner, ASTElement cur, int start,
			CompletionClue clue) {
		String[] parts = getParts(cur, start);
		if (parts != null) {
			add(out, Kind.QUALIFIED_NAME, getName(cur)).parts = parts;
			return;
		}
		if (clue == CompletionClue.NEEDS_BLOCK) {
			addKeywords(out, "{}"); //$NON-NLS-1$
			add(out, Kind.JAVASCRIPT, null);
			return;
		}
		ASTName name = owner instanceof ASTQMLNamedValue ? ((ASTQMLNamedValue) owner).getName()
				: ((ASTQMLProperty) owner).getPropertyName();
		ASTQMLObject obj = ASTElement.getParentQMLObject(owner);
		if (clue != CompletionClue.NEEDS_OBJECT) {
			add(out, Kind.QML_NAMED_VALUE_NON_OBJECT_VALUE, owner);
			addKeywords(out, VALUE_KEYWORDS);
		}
		CodeCompletionProposal p = add(out, Kind.QML_NAMED_VALUE_OBJECT_VALUE, owner);
		p.proposeObjectIDs = clue != CompletionClue.NEEDS_OBJECT;
		p.namedValueName = name != null ? name.getID() : null;
		p.objectName = obj != null ? obj.getObjectID() : null;
	}

	/**
	 * JavaScript contexts: the part after a dot of a dotted name, or names and the keywords that fit
	 * before start.
	 */
	private static void addJavascriptContexts(List<ICodeCompletionProposal> out, ASTElement cur, ASTElement prev,
			int start, char pc, String word, boolean newLine) {
		String[] parts = getParts(cur, start);
		if (parts != null) {
			add(out, Kind.QUALIFIED_NAME, getName(cur)).parts = parts;
			return;
		}
		add(out, Kind.JAVASCRIPT, cur);
		if (pc == '.') {
			return;
		}
		boolean afterValue = !newLine && (Character.isJavaIdentifierPart(pc) || pc == ']' || pc == '"' || pc == '\''
				|| pc == ')' && !(prev instanceof ASTStatement));
		if (EXPRESSION_STARTS.contains(word)) {
			addKeywords(out, EXPRESSION_KEYWORDS);
		} else if (afterValue && !"else".equals(word) && !"do".equals(word)) { //$NON-NLS-1$ //$NON-NLS-2$
			addKeywords(out, OPERATORS);
		} else {
			if (pc == 0 || newLine || ";{}):".indexOf(pc) >= 0 || word.length() > 0) { //$NON-NLS-1$
				addKeywords(out, STATEMENT_KEYWORDS);
			}
			addKeywords(out, EXPRESSION_KEYWORDS);
		}
	}

	/**
	 * The binding or property whose value element is, or whose value is missing after its ':'
	 * before start; null otherwise. Names, dotted names and arrays inside the value count as the
	 * value, blocks do not.
	 */
	private static ASTElement getValueOwner(ASTElement element, int start) {
		ASTElement e = element;
		while (e != null && (e.getParent() instanceof ASTQualifiedName || e.getParent() instanceof ASTArray
				|| e.getParent() instanceof ASTQMLObject && ((ASTQMLObject) e.getParent()).getObjectID() == e)) {
			e = e.getParent();
		}
		if (e == null || e instanceof ASTBlock) {
			return null;
		}
		ASTElement p = e.getParent();
		if (p instanceof ASTQMLNamedValue && ((ASTQMLNamedValue) p).getName() != null && ((ASTQMLNamedValue) p).getValue() == e
				|| p instanceof ASTQMLProperty && ((ASTQMLProperty) p).getPropertyValue() == e) {
			return p;
		}
		if (e instanceof ASTQMLNamedValue && ((ASTQMLNamedValue) e).getValue() == null) {
			int colon = ((ASTQMLNamedValue) e).getColonTokenIndex();
			return colon >= 0 && colon < start ? e : null;
		}
		if (e instanceof ASTQMLProperty && ((ASTQMLProperty) e).getPropertyValue() == null) {
			int colon = ((ASTQMLProperty) e).getColonTokenIndex();
			return colon >= 0 && colon < start ? e : null;
		}
		return null;
	}

	/**
	 * The parts of the dotted name that element is or is a part of, up to start; null unless a dot
	 * of the name precedes start.
	 */
	private static String[] getParts(ASTElement element, int start) {
		ASTElement name = getName(element);
		String[] parts = name instanceof ASTQualifiedName ? ((ASTQualifiedName) name).getPartsBeforeIndex(start) : null;
		return parts != null && parts.length > 1 ? parts : null;
	}

	/**
	 * The dotted name that element is a part of, else element.
	 */
	private static ASTElement getName(ASTElement element) {
		return element.getParent() instanceof ASTQualifiedName ? element.getParent() : element;
	}

	/**
	 * An error stands for the element it is attached to.
	 */
	private static ASTElement unwrap(ASTElement element) {
		return element instanceof ASTError ? element.getParent() : element;
	}

	/**
	 * The identifier that ends at end, or "".
	 */
	private static String wordBefore(String text, int end) {
		int i = end;
		while (i > 0 && Character.isJavaIdentifierPart(text.charAt(i - 1))) {
			i--;
		}
		return text.substring(i, Math.max(i, end));
	}

	private static CodeCompletionProposal add(List<ICodeCompletionProposal> out, Kind kind, ASTElement element) {
		CodeCompletionProposal p = new CodeCompletionProposal(kind, element);
		out.add(p);
		return p;
	}

	private static void addKeywords(List<ICodeCompletionProposal> out, String... keywords) {
		for (String keyword : keywords) {
			add(out, Kind.KEYWORD, null).keyword = keyword;
		}
	}
}
