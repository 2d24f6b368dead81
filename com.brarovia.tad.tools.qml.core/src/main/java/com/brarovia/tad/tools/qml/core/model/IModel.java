package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import java.util.List;
import java.util.Map;

/**
 * The document model of one QML file: a tree of components, their properties and values. It is
 * the owner of the root component.
 */
public interface IModel extends IComponentOwner {

	/**
	 * Resolves the ids declared in the document.
	 */
	interface IIDResolver {

		/**
		 * Instance id to the components declared with it, in text order.
		 */
		Map<String, List<? extends IComponent>> getDeclaredInstanceIDMap();
	}

	/**
	 * Null for an empty document.
	 */
	IComponent getRootComponent();

	/**
	 * The one selected component, or null when none or several are selected. Without an explicit
	 * selection it is the innermost component at the caret.
	 */
	IComponent getExactSingleSelectedComponent();

	int getCaretOffset();

	IQMLModelContext getContext();

	IIDResolver getIDResolver();

	/**
	 * Creates the root component of an empty document. Called under write access.
	 */
	IComponent createRootComponent(IComponentInfo componentInfo);

	/**
	 * Makes the component the selection and selects its text once the write access ends.
	 * selectionSourceID names where the selection came from, e.g. "outline-menu".
	 */
	void setSelection(IComponent component, String selectionSourceID);
}
