package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of elements, such as the members of an object between its braces or the
 * arguments of a call between their parentheses. The items have the list as parent.
 */
public class ASTList<T extends ASTElement> extends ASTElement implements Iterable<T> {

	public enum Kind {
		/** The imports of a document. */
		QML_HEADER,
		/** The members of an object, from '{' to '}'. */
		QML_MEMBERS,
		/** The arguments of a call, from '(' to ')'. */
		ARGUMENTS,
		/** The parameters of a function or signal, from '(' to ')'. */
		PARAMETERS
	}

	private final Kind kind;
	private final List<T> items = new ArrayList<T>();

	public ASTList(Kind kind) {
		this.kind = kind;
	}

	public Kind getKind() {
		return kind;
	}

	/**
	 * Appends item and makes the list its parent. An item made without position is a change of
	 * the AST that its text does not have yet.
	 */
	public void add(T item) {
		items.add(adopt(item));
	}

	public T get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public int indexOf(ASTElement element) {
		return items.indexOf(element);
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableList(items).iterator();
	}

	/**
	 * The index just after the opening token of a bracketed list.
	 */
	public int getSafeAfterOpeningTokenIndex() {
		return kind == Kind.QML_HEADER ? getStartCharIndex() : getStartCharIndex() + 1;
	}

	@Override
	public int getType() {
		return QMLParser.LIST;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.addAll(items);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
