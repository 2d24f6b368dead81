package com.brarovia.tad.tools.qml.core.model;

/**
 * What holds a component: the model for the root component, otherwise a component value.
 */
public interface IComponentOwner {
}
