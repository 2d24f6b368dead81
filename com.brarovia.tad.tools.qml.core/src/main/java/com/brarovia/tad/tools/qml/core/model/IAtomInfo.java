package com.brarovia.tad.tools.qml.core.model;

import org.eclipse.core.resources.IFile;

/**
 * Type information of one element of the framework or of the project: a component, property,
 * signal, invokable, enum or enum value.
 */
public interface IAtomInfo {

	enum Kind {
		CONTEXT_PROPERTY_INFO, CONTEXT_INVOKABLE_INFO, ATTACHED_PROPERTY_INFO, COMPONENT_INFO, PROPERTY_INFO,
		SIGNAL_INFO, INVOKABLE_INFO, ENUM_INFO, ENUM_VALUE_INFO, SLOT_INFO, ANONYMOUS_COMP_INFO
	}

	/**
	 * Where an element is declared in source.
	 */
	interface ILink {

		int getOffset();

		int getLength();

		IFile getFile();
	}

	Kind getKind();

	/**
	 * Never null.
	 */
	IDisplayDesc getDisplayDesc();

	/**
	 * Null when the element has no source declaration.
	 */
	ILink getDeclaration();
}
