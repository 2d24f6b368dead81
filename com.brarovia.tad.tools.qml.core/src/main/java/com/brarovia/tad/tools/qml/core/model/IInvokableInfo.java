package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * Type information of something callable: an invokable, slot or signal.
 */
public interface IInvokableInfo extends IAtomInfo {

	ITypeInfo getReturnTypeInfo();

	String getID();

	String getQMLName();

	/**
	 * Empty when there are no parameters.
	 */
	List<? extends IParameterInfo> getParameterInfoList();

	boolean hasVarArgs();

	/**
	 * Null for context invokables.
	 */
	IBaseComponentInfo getDeclaringComponent();
}
