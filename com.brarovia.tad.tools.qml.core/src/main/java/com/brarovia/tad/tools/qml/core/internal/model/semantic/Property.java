/*
 * Ties one component property to the named values that set it in the text and keeps a semantic
 * value for them. bind rebuilds that value from the text on each parse. setComponentValue and
 * resetValue go the other way: after a write-access check they build document edits from the
 * current members, change the value in memory, and only then apply the edits. Because the edits
 * are taken from members before clearValue runs, that order must stay.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property of a component, bound to the named values that set it in the text. The default
 * property is also set by the objects written without a property name.
 */
public class Property implements IProperty {

	private final MasterModel model;
	private final Component owner;
	private final IPropertyInfo propertyInfo;
	private final boolean defaultProperty;

	/**
	 * The named values setting this property, in text order.
	 */
	private List<ASTQMLNamedValue> members = Collections.emptyList();

	/**
	 * Array-based properties hold an ArrayValue from construction onward; other properties hold
	 * null until bound and again after clearValue.
	 */
	private Value value;

	Property(MasterModel model, Component owner, IPropertyInfo propertyInfo, boolean defaultProperty) {
		this.model = model;
		this.owner = owner;
		this.propertyInfo = propertyInfo;
		this.defaultProperty = defaultProperty;
		// Array-based properties start with an empty ArrayValue, so bind and setComponentValue can
		// cast without a null check.
		value = isArrayValueBased() ? new ArrayValue(model, this) : null;
	}

	public IPropertyInfo getPropertyInfo() {
		return propertyInfo;
	}

	public IValue getValue() {
		return value;
	}

	/**
	 * The default property takes any number of objects, like an array.
	 */
	public boolean isArrayValueBased() {
		// A default property counts as array-based even when its declared type is not an array.
		return defaultProperty || propertyInfo.getTypeInfo().isArray();
	}

	public boolean isDefaultProperty() {
		return defaultProperty;
	}

	public Component getOwner() {
		return owner;
	}

	public IModel getModel() {
		return model;
	}

	public boolean isConnectedToModel() {
		return owner.isConnectedToModel();
	}

	/**
	 * The first named value setting the property, or null when it is not set.
	 */
	public ASTQMLNamedValue getASTElement() {
		return members.isEmpty() ? null : members.get(0);
	}

	String getName() {
		return propertyInfo.getQMLName();
	}

	/**
	 * Array-based properties merge every member; other properties take only the last one.
	 */
	void bind(List<ASTQMLNamedValue> namedValues) {
		members = namedValues;
		if (value instanceof ArrayValue) {
			ASTArray array = null;
			List<ASTExpression> items = new ArrayList<ASTExpression>();
			for (ASTQMLNamedValue namedValue : namedValues) {
				ASTExpression expression = namedValue.getValue();
				// Array literals are flattened and the last one seen is kept. For "a: [x, y]"
				// followed by "a: z", items is x, y, z and array is the [x, y] node.
				if (expression instanceof ASTArray) {
					array = (ASTArray) expression;
					for (int i = 0; i < array.size(); i++) {
						items.add(array.get(i));
					}
				} else if (expression != null) {
					// Named values that have no expression add nothing.
					items.add(expression);
				}
			}
			((ArrayValue) value).bind(array, items);
		} else {
			// The last binding wins
			ASTExpression expression = namedValues.isEmpty() ? null : namedValues.get(namedValues.size() - 1).getValue();
			if (expression != null) {
				// Value.bind receives the old value so a ComponentValue of the same component can
				// be reused.
				value = Value.bind(model, this, expression, value);
			} else {
				// When there are no members, or the last one has no expression, the property goes
				// back to its unset state.
				clearValue();
			}
		}
	}

	void collect(List<Component> components) {
		// A null value means an unset single-valued property, which holds no components.
		if (value != null) {
			value.collect(components);
		}
	}

	/**
	 * Disconnects the value and puts back the empty one.
	 */
	void clearValue() {
		if (value != null) {
			value.disconnect();
		}
		value = isArrayValueBased() ? new ArrayValue(model, this) : null;
	}

	public IComponent setComponentValue(IComponentInfo componentInfo) {
		model.assertWriteAccess();
		String object = Component.getNewObjectText(model, componentInfo);
		List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		ASTQMLNamedValue last = members.isEmpty() ? null : members.get(members.size() - 1);
		// A set single-valued property keeps its name in the text; only the old expression is
		// replaced, over a length of stop minus start.
		if (!isArrayValueBased() && last != null && last.getValue() != null) {
			ASTExpression old = last.getValue();
			edits.add(new DocumentEdit(old.getStartCharIndex(), old.getStopCharIndex() - old.getStartCharIndex(), object));
		} else {
			// Otherwise every existing member is removed, including all objects of an array-based
			// property, and one new "name: object" member is added.
			for (ASTQMLNamedValue member : members) {
				edits.add(Component.getRemoveEdit(model.getText(), member));
			}
			edits.add(Component.getInsertMemberEdit(model.getText(), owner.getASTElement().getMembers(),
					getName() + ": " + object)); //$NON-NLS-1$
		}
		// The old components are disconnected before the new one is created.
		clearValue();
		// The new value is owned by the ArrayValue for array-based properties, and by the property
		// itself otherwise.
		ComponentValue created = new ComponentValue(model, value != null ? (ArrayValue) value : this, componentInfo);
		if (value != null) {
			((ArrayValue) value).values.add(created);
		} else {
			value = created;
		}
		model.applyModelEdits(edits);
		return created.getComponent();
	}

	public void resetValue() {
		model.assertWriteAccess();
		List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		// Resetting removes every named value that sets the property, not only the first one.
		for (ASTQMLNamedValue member : members) {
			edits.add(Component.getRemoveEdit(model.getText(), member));
		}
		clearValue();
		model.applyModelEdits(edits);
	}

	@Override
	public String toString() {
		return getName();
	}
}
