package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of all AST nodes. A node knows its parent, its char range in the context text (start
 * inclusive, stop exclusive, both -1 for a node made without position) and its extras, the
 * comments and errors attached to it.
 */
public abstract class ASTElement {
	private static final AtomicInteger ID_COUNTER = new AtomicInteger();

	private final Integer uniqueID = Integer.valueOf(ID_COUNTER.incrementAndGet());
	private ASTElement parent;
	private int start = -1;
	private int stop = -1;
	private List<ASTExtra> extras;

	public ASTElement getParent() {
		return parent;
	}

	public int getStartCharIndex() {
		return start;
	}

	/**
	 * The index just after the element's last character.
	 */
	public int getStopCharIndex() {
		return stop;
	}

	/**
	 * Sets the char range. Used by the parser.
	 */
	public void setCharIndexes(int start, int stop) {
		this.start = start;
		this.stop = stop;
	}

	/**
	 * The node or token type, one of the type constants of QMLParser.
	 */
	public abstract int getType();

	/**
	 * An identifier unique among all elements of this session.
	 */
	public Object getUniqueID() {
		return uniqueID;
	}

	/**
	 * The root of the tree, or null when the element is not part of a parsed tree.
	 */
	public ASTQML getQML() {
		ASTElement e = this;
		while (e.parent != null) {
			e = e.parent;
		}
		return e instanceof ASTQML ? (ASTQML) e : null;
	}

	public IQMLParserContext getContext() {
		ASTQML qml = getQML();
		return qml != null ? qml.getContext() : null;
	}

	/**
	 * The comments and errors attached to this element in source order, or null when there are
	 * none.
	 */
	public ReadIterable<ASTExtra> getExtras() {
		if (extras == null) {
			return null;
		}
		return new ReadIterable<ASTExtra>() {
			@Override
			public Iterator<ASTExtra> iterator() {
				return Collections.unmodifiableList(extras).iterator();
			}

			@Override
			public int size() {
				return extras.size();
			}

			@Override
			public ASTExtra getFirst() {
				return extras.get(0);
			}
		};
	}

	/**
	 * Attaches an extra to this element, keeping the extras in source order.
	 */
	public void addExtra(ASTExtra extra) {
		if (extras == null) {
			extras = new ArrayList<ASTExtra>(1);
		}
		int i = extras.size();
		while (i > 0 && extras.get(i - 1).getStartCharIndex() > extra.getStartCharIndex()) {
			i--;
		}
		extras.add(i, adopt(extra));
	}

	/**
	 * Makes this element the parent of child, which may be null.
	 */
	protected final <T extends ASTElement> T adopt(T child) {
		if (child != null) {
			((ASTElement) child).parent = this;
		}
		return child;
	}

	/**
	 * Adds the child elements in source order. Null children are skipped by the caller.
	 */
	void collectChildren(List<ASTElement> children) {
	}

	/**
	 * Calls the visit method of the visitor that matches this node type.
	 */
	abstract ASTVisitor.State dispatch(ASTVisitor visitor);

	/**
	 * The children and the extras, merged in source order.
	 */
	final List<ASTElement> getChildrenAndExtras() {
		List<ASTElement> children = new ArrayList<ASTElement>();
		collectChildren(children);
		children.removeAll(Collections.singleton(null));
		if (extras == null) {
			return children;
		}
		List<ASTElement> all = new ArrayList<ASTElement>(children.size() + extras.size());
		int x = 0;
		for (ASTElement child : children) {
			while (x < extras.size() && child.start >= 0 && extras.get(x).getStartCharIndex() <= child.start) {
				all.add(extras.get(x++));
			}
			all.add(child);
		}
		all.addAll(extras.subList(x, extras.size()));
		return all;
	}

	/**
	 * Visits this element and then, unless the visitor skips or aborts, its children and extras in
	 * source order; leave is called after the children.
	 */
	public void accept(ASTVisitor visitor) {
		walk(visitor);
	}

	private boolean walk(ASTVisitor visitor) {
		ASTVisitor.State state = dispatch(visitor);
		if (state == ASTVisitor.State.ABORT) {
			return false;
		}
		if (state != ASTVisitor.State.SKIP) {
			for (ASTElement child : getChildrenAndExtras()) {
				if (!child.walk(visitor)) {
					return false;
				}
			}
		}
		return visitor.leave(this) != ASTVisitor.State.ABORT;
	}

	/**
	 * Source form of an element made without position.
	 */
	String print() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * The source text of the element. An element without position, or outside a parsed tree, is
	 * printed as source instead.
	 */
	@Override
	public String toString() {
		return getText(this);
	}

	/**
	 * The source text of the element; for the root, the whole text.
	 */
	public static String getText(ASTElement element) {
		IQMLParserContext context = element.getContext();
		if (context != null && element.start >= 0 && element.stop >= element.start) {
			String text = context.getText();
			if (element.stop <= text.length()) {
				return text.substring(element.start, element.stop);
			}
		}
		return element.print();
	}

	/**
	 * The nearest ancestor of element with the given type, or null.
	 */
	public static ASTElement getParent(ASTElement element, int type) {
		for (ASTElement e = element != null ? element.parent : null; e != null; e = e.parent) {
			if (e.getType() == type) {
				return e;
			}
		}
		return null;
	}

	public static boolean hasParent(ASTElement element, int type) {
		return getParent(element, type) != null;
	}

	/**
	 * The nearest enclosing QML object of element, or null.
	 */
	public static ASTQMLObject getParentQMLObject(ASTElement element) {
		return (ASTQMLObject) getParent(element, QMLParser.QML_OBJECT);
	}

	public static boolean isQMLObject(ASTElement element) {
		return element instanceof ASTQMLObject;
	}

	public static boolean isStringLiteral(ASTElement element) {
		return element instanceof ASTString;
	}

	/**
	 * The outermost JavaScript element that encloses element or is element: an expression, block
	 * or statement below the QML structure. Null when element is not JavaScript.
	 */
	public static ASTElement getJavascriptRoot(ASTElement element) {
		ASTElement root = null;
		for (ASTElement e = element; e != null && isJavascript(e); e = e.parent) {
			root = e;
		}
		return root;
	}

	private static boolean isJavascript(ASTElement e) {
		if (e instanceof ASTList) {
			return ((ASTList<?>) e).getKind() == ASTList.Kind.ARGUMENTS
					|| ((ASTList<?>) e).getKind() == ASTList.Kind.PARAMETERS && e.parent instanceof ASTOperation;
		}
		if (e instanceof ASTError) {
			return e.parent != null && isJavascript(e.parent);
		}
		if (e instanceof ASTBlock || e instanceof ASTStatement || e instanceof ASTVarDeclarationFragment) {
			return true;
		}
		if (!(e instanceof ASTExpression) || e instanceof ASTQMLObject || e instanceof ASTQMLPropertyType) {
			return false;
		}
		ASTElement p = e.parent;
		if (p instanceof ASTQMLNamedValue) {
			return ((ASTQMLNamedValue) p).getValue() == e;
		}
		if (p instanceof ASTQMLProperty) {
			return ((ASTQMLProperty) p).getPropertyValue() == e;
		}
		return !(p instanceof ASTQMLObject || p instanceof ASTQMLFunction || p instanceof ASTQMLSignal
				|| p instanceof ASTQMLImport || p instanceof ASTQMLPropertyType || p instanceof ASTList);
	}

	/**
	 * element when it is a statement, else its parent when that is one, else null.
	 */
	public static ASTStatement getStatementOrParent(ASTElement element) {
		if (element instanceof ASTStatement) {
			return (ASTStatement) element;
		}
		if (element != null && element.parent instanceof ASTStatement) {
			return (ASTStatement) element.parent;
		}
		return null;
	}

	/**
	 * The name designating the symbol an expression invokes or refers to: the name itself, the
	 * field name of a field access, or that of the invoked or constructed expression. Null for
	 * other expressions.
	 */
	public static ASTName getSymbolName(ASTExpression expression) {
		if (expression instanceof ASTName) {
			return (ASTName) expression;
		}
		if (expression instanceof ASTFieldAccess) {
			return ((ASTFieldAccess) expression).getFieldName();
		}
		if (expression instanceof ASTMethodInvocation) {
			return getSymbolName(((ASTMethodInvocation) expression).getMethod());
		}
		if (expression instanceof ASTOperation && expression.getType() == QMLParser.NEW) {
			List<ASTElement> operands = ((ASTOperation) expression).getOperands();
			if (!operands.isEmpty() && operands.get(0) instanceof ASTExpression) {
				return getSymbolName((ASTExpression) operands.get(0));
			}
		}
		return null;
	}
}
