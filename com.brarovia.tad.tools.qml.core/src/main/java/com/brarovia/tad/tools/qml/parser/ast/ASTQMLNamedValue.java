package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A binding "name: value" of an object, including "id: x" and signal handlers. A child object
 * written without a name is a default named value: its name is null and its value is the
 * ASTQMLObject.
 */
public class ASTQMLNamedValue extends ASTQMLMember {
	private final ASTName name;
	private final int colonIndex;
	private final ASTExpression value;

	/**
	 * A named value without position; name may be dotted, e.g. "accessibility.description".
	 */
	public ASTQMLNamedValue(String name, ASTExpression value) {
		this(ASTName.create(name), -1, value);
	}

	/**
	 * @param name null for a default named value
	 * @param colonIndex the index of ':', or -1 when there is none
	 * @param value null when missing
	 */
	public ASTQMLNamedValue(ASTName name, int colonIndex, ASTExpression value) {
		this.name = adopt(name);
		this.colonIndex = colonIndex;
		this.value = adopt(value);
	}

	public ASTName getName() {
		return name;
	}

	public ASTExpression getValue() {
		return value;
	}

	/**
	 * True for an unnamed child object.
	 */
	public boolean isDefault() {
		return name == null;
	}

	/**
	 * The index of the ':', or -1 when there is none.
	 */
	public int getColonTokenIndex() {
		return colonIndex;
	}

	@Override
	public int getType() {
		return QMLParser.QML_NAMED_VALUE;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(name);
		children.add(value);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	String print() {
		String v = value != null ? getText(value) : ""; //$NON-NLS-1$
		return name == null ? v : getText(name) + ": " + v; //$NON-NLS-1$
	}
}
