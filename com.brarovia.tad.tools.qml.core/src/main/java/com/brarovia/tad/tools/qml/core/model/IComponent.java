package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.List;

/**
 * One QML object of the document.
 */
public interface IComponent extends IAtom {

	IComponentInfo getComponentInfo();

	/**
	 * One property per property of the component info, set in the text or not.
	 */
	List<IProperty> getPropertyList();

	/**
	 * The property with that property id, or null.
	 */
	IProperty getPropertyFor(String propertyID);

	/**
	 * The model for the root component, otherwise an IComponentValue.
	 */
	IComponentOwner getOwner();

	/**
	 * Removes the component and its text. Called under write access.
	 */
	void removeFromParent();

	/**
	 * The QML id, or null.
	 */
	String getInstanceID();

	/**
	 * True for objects of a component defined in a QML file of the project.
	 */
	boolean isCustomComponent();

	/**
	 * The type name written in the text for a custom component.
	 */
	String getCustomName();

	TextRange getTextRange();
}
