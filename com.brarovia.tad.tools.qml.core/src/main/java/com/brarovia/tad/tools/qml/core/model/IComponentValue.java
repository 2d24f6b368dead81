package com.brarovia.tad.tools.qml.core.model;

/**
 * A value holding one object.
 */
public interface IComponentValue extends IValue, IComponentOwner {

	IComponent getComponent();
}
