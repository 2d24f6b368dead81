package com.brarovia.tad.tools.qml.core.model;

/**
 * One value of an enum.
 */
public interface IEnumValueInfo extends IAtomInfo {

	/**
	 * May be null.
	 */
	IEnumInfo getEnumInfo();

	String getEnumValue();
}
