package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

import java.util.List;

/**
 * A value of a property or an item of an array value, read from an expression of the text. A plain
 * Value is a binding the model does not interpret, e.g. "parent.width".
 */
public class Value implements IValue {

	final MasterModel model;
	final IValueOwner owner;

	/**
	 * Null until the value is bound to the text.
	 */
	ASTExpression element;

	Value(MasterModel model, IValueOwner owner) {
		this.model = model;
		this.owner = owner;
	}

	public IValueOwner getOwner() {
		return owner;
	}

	/**
	 * Adds the components held by this value, and those nested in them, to the list.
	 */
	void collect(List<Component> components) {
	}

	/**
	 * Marks the components held by this value as removed from the model.
	 */
	void disconnect() {
	}

	/**
	 * The value for the expression. old is kept when it holds an object of the same component, so
	 * atoms stay the same across parses; otherwise it is disconnected.
	 */
	static Value bind(MasterModel model, IValueOwner owner, ASTExpression expression, Value old) {
		IComponentInfo info = expression instanceof ASTQMLObject ? Component.resolve(model, (ASTQMLObject) expression)
				: null;
		Value value;
		if (info != null && old instanceof ComponentValue
				&& ((ComponentValue) old).getComponent().getComponentInfo() == info) {
			value = old;
		} else {
			if (old != null) {
				old.disconnect();
			}
			Object literal = SimpleValue.getLiteral(expression);
			if (info != null) {
				value = new ComponentValue(model, owner, info);
			} else if (literal != null) {
				value = new SimpleValue(model, owner, literal);
			} else {
				value = new Value(model, owner);
			}
		}
		value.element = expression;
		if (value instanceof ComponentValue) {
			((ComponentValue) value).getComponent().bind((ASTQMLObject) expression);
		}
		return value;
	}
}
