package com.brarovia.tad.tools.qml.core.model;

/**
 * A component defined in a QML file of the project.
 */
public interface ICustomComponentInfo extends IComponentInfo {
}
