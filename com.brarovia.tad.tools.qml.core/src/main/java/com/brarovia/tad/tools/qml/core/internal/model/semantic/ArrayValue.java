package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The value of an array value based property. Its items come from an array "[a, b]", from a single
 * value, or, for the default property, from the objects written without a property name.
 */
public class ArrayValue extends Value implements IArrayValue {

	List<Value> values = new ArrayList<Value>();

	ArrayValue(MasterModel model, Property owner) {
		super(model, owner);
	}

	public List<? extends IValue> getValueList() {
		return Collections.unmodifiableList(values);
	}

	/**
	 * Binds the items in text order; array is the bracketed array holding them, or null.
	 */
	void bind(ASTArray array, List<ASTExpression> items) {
		element = array;
		List<Value> old = values;
		values = new ArrayList<Value>(items.size());
		for (int i = 0; i < items.size(); i++) {
			values.add(Value.bind(model, this, items.get(i), i < old.size() ? old.get(i) : null));
		}
		for (int i = items.size(); i < old.size(); i++) {
			old.get(i).disconnect();
		}
	}

	@Override
	void collect(List<Component> components) {
		for (Value value : values) {
			value.collect(components);
		}
	}

	@Override
	void disconnect() {
		for (Value value : values) {
			value.disconnect();
		}
	}

	/**
	 * Each item moves by taking the text of the item at its new index.
	 */
	public void reorder(List<IValue> valueList) {
		model.assertWriteAccess();
		List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		for (int i = 0; i < values.size(); i++) {
			ASTExpression slot = values.get(i).element;
			ASTExpression moved = ((Value) valueList.get(i)).element;
			if (slot != moved) {
				edits.add(new DocumentEdit(slot.getStartCharIndex(), slot.getStopCharIndex() - slot.getStartCharIndex(),
						ASTElement.getText(moved)));
			}
		}
		values = new ArrayList<Value>();
		for (IValue value : valueList) {
			values.add((Value) value);
		}
		model.applyModelEdits(edits);
	}

	public IComponent addComponentValue(IComponentInfo componentInfo) {
		model.assertWriteAccess();
		String object = Component.getNewObjectText(model, componentInfo);
		Property property = (Property) owner;
		List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		if (element instanceof ASTArray && !property.isDefaultProperty()) {
			ASTArray array = (ASTArray) element;
			edits.add(array.size() > 0 ? new DocumentEdit(array.get(array.size() - 1).getStopCharIndex(), 0, ", " + object) //$NON-NLS-1$
					: new DocumentEdit(array.getStopCharIndex() - 1, 0, object));
		} else if (values.isEmpty() || property.isDefaultProperty()) {
			// After every member, so the new object is the last item in text order too
			String member = property.isDefaultProperty() ? object : property.getName() + ": " + object; //$NON-NLS-1$
			edits.add(Component.getInsertMemberEdit(model.getText(), property.getOwner().getASTElement().getMembers(), member));
		} else {
			// A single value becomes an array of it and the new object
			ASTExpression last = values.get(values.size() - 1).element;
			edits.add(new DocumentEdit(last.getStartCharIndex(), 0, "[")); //$NON-NLS-1$
			edits.add(new DocumentEdit(last.getStopCharIndex(), 0, ", " + object + "]")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ComponentValue created = new ComponentValue(model, this, componentInfo);
		values.add(created);
		model.applyModelEdits(edits);
		return created.getComponent();
	}

	/**
	 * Takes the item out of the list and returns the edit removing its text, with its comma or its
	 * member line.
	 */
	DocumentEdit remove(Value value) {
		values.remove(value);
		ASTExpression item = value.element;
		int index = element instanceof ASTArray ? ((ASTArray) element).indexOf(item) : -1;
		if (index >= 0) {
			ASTArray array = (ASTArray) element;
			int start = index > 0 ? array.get(index - 1).getStopCharIndex() : item.getStartCharIndex();
			int stop = index == 0 && array.size() > 1 ? array.get(1).getStartCharIndex() : item.getStopCharIndex();
			return new DocumentEdit(start, stop - start, ""); //$NON-NLS-1$
		}
		return Component.getRemoveEdit(model.getText(), item.getParent());
	}
}
