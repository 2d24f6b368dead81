package com.brarovia.tad.tools.qml.core.model;

/**
 * What holds a value: a property, or an array value for its items.
 */
public interface IValueOwner {
}
