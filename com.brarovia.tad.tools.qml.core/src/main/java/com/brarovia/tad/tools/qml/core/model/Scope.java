package com.brarovia.tad.tools.qml.core.model;

/**
 * Where a name or value is used: in QML code or in JavaScript code.
 */
public enum Scope {
	QML, JAVASCRIPT
}
