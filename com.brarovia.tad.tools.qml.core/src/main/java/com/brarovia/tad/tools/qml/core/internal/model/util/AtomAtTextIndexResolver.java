package com.brarovia.tad.tools.qml.core.internal.model.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.Collections;
import java.util.List;

/**
 * Finds the atom of the document model at a text index.
 */
public class AtomAtTextIndexResolver {

	/**
	 * The innermost component whose text holds the index, or the property of that component whose
	 * named value holds it. Null when the index lies outside the root component. Called under read
	 * access.
	 */
	public static IAtom resolveAtomAtIndex(IQMLModelContext context, int charIndex) {
		IComponent root = context.getModel().getRootComponent();
		return root != null && contains(context, root, charIndex) ? resolve(context, root, charIndex) : null;
	}

	private static IAtom resolve(IQMLModelContext context, IComponent component, int charIndex) {
		IAtom atom = component;
		for (IProperty property : component.getPropertyList()) {
			IValue value = property.getValue();
			List<? extends IValue> items = value instanceof IArrayValue ? ((IArrayValue) value).getValueList()
					: Collections.singletonList(value);
			for (IValue item : items) {
				if (item instanceof IComponentValue && contains(context, ((IComponentValue) item).getComponent(), charIndex)) {
					return resolve(context, ((IComponentValue) item).getComponent(), charIndex);
				}
			}
			if (contains(context, property, charIndex)) {
				atom = property;
			}
		}
		return atom;
	}

	private static boolean contains(IQMLModelContext context, IAtom atom, int charIndex) {
		ASTElement element = context.getASTElementFor(atom);
		return element != null && element.getStartCharIndex() <= charIndex && charIndex < element.getStopCharIndex();
	}
}
