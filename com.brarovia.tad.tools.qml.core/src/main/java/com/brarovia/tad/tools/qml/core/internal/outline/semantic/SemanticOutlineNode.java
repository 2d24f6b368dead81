package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;

/**
 * A tree element of the semantic outline, standing for a component or a property. Nodes are equal
 * when they stand for the same atom, so the tree keeps its state across refreshes.
 */
public final class SemanticOutlineNode<T extends IAtom> {

	private final T relatedObject;

	SemanticOutlineNode(T relatedObject) {
		this.relatedObject = relatedObject;
	}

	/**
	 * The component or property.
	 */
	public T getRelatedObject() {
		return relatedObject;
	}

	/**
	 * The component of a component node; null for a property node.
	 */
	public IComponent getRelatedComponent() {
		return relatedObject instanceof IComponent ? (IComponent) relatedObject : null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SemanticOutlineNode && ((SemanticOutlineNode<?>) obj).relatedObject == relatedObject;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(relatedObject);
	}
}
