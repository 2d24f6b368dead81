package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * Type information of an enum.
 */
public interface IEnumInfo extends IAtomInfo {

	/**
	 * The name code refers to the enum by, e.g. "LayoutOrientation"; depends on the imports.
	 */
	String getQMLName(IModelInfo modelInfo);

	IBaseComponentInfo getDeclaringComponent();

	List<? extends IEnumValueInfo> getEnumValueInfoList();
}
