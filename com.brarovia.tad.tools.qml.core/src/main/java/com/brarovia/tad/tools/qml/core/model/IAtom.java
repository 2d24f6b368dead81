package com.brarovia.tad.tools.qml.core.model;

/**
 * An element of the document model: a component or a property.
 */
public interface IAtom {

	/**
	 * The component owner of a component or the owning component of a property.
	 */
	Object getOwner();

	IModel getModel();

	/**
	 * False once the atom has been removed from its model.
	 */
	boolean isConnectedToModel();
}
