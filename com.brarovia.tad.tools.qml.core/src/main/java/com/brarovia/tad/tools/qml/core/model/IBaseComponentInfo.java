package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * Type information of a component: a named one (IComponentInfo) or an anonymous one, such as
 * an object declaring its own members.
 */
public interface IBaseComponentInfo extends IAtomInfo {

	/**
	 * Null when unknown.
	 */
	IAtomLocation getLocation();

	/**
	 * The direct super components, nearest first. Never null.
	 */
	List<? extends IComponentInfo> getSuperComponentInfoList();

	/**
	 * Null when the component has no default property.
	 */
	IPropertyInfo getDefaultPropertyInfo();

	/**
	 * Looks in the super components too.
	 */
	IPropertyInfo getPropertyInfoOrNullFor(String propertyID);

	/**
	 * Looks in the super components too.
	 */
	ISignalInfo getSignalInfoOrNullFor(String signalID);

	/**
	 * The properties, including inherited ones.
	 */
	List<? extends IPropertyInfo> getPropertyInfoList();

	/**
	 * The signals, including inherited ones.
	 */
	List<? extends ISignalInfo> getSignalInfoList();

	/**
	 * The invokables and slots, including inherited ones.
	 */
	List<? extends IInvokableInfo> getInvokableInfoList();

	/**
	 * The enums, including inherited ones.
	 */
	List<? extends IEnumInfo> getEnumInfoList();

	/**
	 * False for null.
	 */
	boolean isOrIsDerivedFrom(IComponentInfo componentInfo);

	/**
	 * Abstract components cannot be created in QML.
	 */
	boolean isAbstract();

	Iterable<IExportInfo> getExportInfoList();
}
