package com.brarovia.tad.tools.qml.core.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The types visible to one QML file: the framework components, the components of the project and
 * what the imports of the file bring in.
 */
public interface IModelInfo {

	/**
	 * Every known component, imported or not.
	 */
	List<? extends IComponentInfo> getComponentInfoList();

	/**
	 * True when the component is imported into the file for that scope. False for null.
	 */
	boolean isVisibleComponentInfo(IComponentInfo componentInfo, Scope scope);

	/**
	 * The visible components whose objects may be values of that type.
	 */
	Iterable<? extends IComponentInfo> getPossibleComponentInfoList(ITypeInfo typeInfo);

	/**
	 * The names code may use for the component; there may be several.
	 */
	Iterable<String> getQMLNamesForComponentInfo(IComponentInfo componentInfo);

	String getFirstQMLNameForComponentInfo(IComponentInfo componentInfo);

	IComponentInfo getComponentInfoOrNullForComponentID(String componentID);

	/**
	 * Like getComponentInfoOrNullForComponentID, but fails when the component is unknown.
	 */
	IComponentInfo getComponentInfoForComponentID(String componentID);

	/**
	 * Resolves a type name as written in the file, e.g. "Button" or "bb.cascades.Button".
	 */
	IBaseComponentInfo getComponentInfoOrNullForQMLName(String qmlName);

	/**
	 * The component every root object must derive from.
	 */
	IComponentInfo getRootBaseComponentInfo();

	boolean hasComponentInfo(IComponentInfo componentInfo);

	Collection<? extends IAtomInfo> getAttachedPropertyInfoList();

	List<? extends IInvokableInfo> getContextInvokableInfoList();

	Set<? extends ILibraryInfo> getLibraryInfoSet();

	/**
	 * The exports of components with that QML name; with allLibraries true, also from libraries
	 * the file does not import.
	 */
	List<IExportInfo> getExportInfoListForComponentName(String name, boolean allLibraries);

	ITypeInfoRepository getTypeRepository();

	/**
	 * The import statement an invokable needs, or null when none is needed.
	 */
	String getRequiredImportForInvokable(IInvokableInfo invokableInfo);

	/**
	 * The import statement a property needs, or null when none is needed.
	 */
	String getRequiredImportForProperty(IPropertyInfo propertyInfo);

	Iterable<IPaletteCategoryInfo> getPaletteCategoryList();

	Iterable<IPaletteItemInfo> getPaletteItemList(IPaletteCategoryInfo category);

	IPaletteItemInfo getPaletteItemOrNullFor(PaletteItemID id);
}
