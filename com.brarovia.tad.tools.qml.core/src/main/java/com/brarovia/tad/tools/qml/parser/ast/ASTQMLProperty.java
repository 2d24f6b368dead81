/*
 * Holds one property declaration: its type, its name, the index of ':' and an optional initial
 * value. Each element is adopted so the property becomes its parent. Children are reported as
 * type, name, value, in source order. The colon is kept as an index, not as an element.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A property declaration "[default|readonly] property type name[: value]".
 */
public class ASTQMLProperty extends ASTQMLMember {
	private final ASTQMLPropertyType propertyType;
	private final ASTSimpleName propertyName;
	/**
	 * -1 when there is no ':', as in "property int x"; with an index here and a null value, a
	 * colon without a value can be told apart from no colon at all.
	 */
	private final int colonIndex;
	private final ASTExpression propertyValue;

	public ASTQMLProperty(ASTQMLPropertyType propertyType, ASTSimpleName propertyName, int colonIndex,
			ASTExpression propertyValue) {
		this.propertyType = adopt(propertyType);
		this.propertyName = adopt(propertyName);
		this.colonIndex = colonIndex;
		this.propertyValue = adopt(propertyValue);
	}

	public ASTQMLPropertyType getPropertyType() {
		return propertyType;
	}

	/**
	 * Declared as ASTName but backed by an ASTSimpleName field, so the result is never a dotted
	 * ASTQualifiedName.
	 */
	public ASTName getPropertyName() {
		return propertyName;
	}

	/**
	 * The initial value, or null.
	 */
	public ASTExpression getPropertyValue() {
		return propertyValue;
	}

	/**
	 * The index of the ':', or -1 when there is none.
	 */
	public int getColonTokenIndex() {
		return colonIndex;
	}

	@Override
	public int getType() {
		return QMLParser.QML_PROPERTY;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(propertyType);
		children.add(propertyName);
		children.add(propertyValue);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
