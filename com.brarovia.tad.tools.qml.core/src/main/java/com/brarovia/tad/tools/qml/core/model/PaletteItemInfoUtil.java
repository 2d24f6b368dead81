package com.brarovia.tad.tools.qml.core.model;

/**
 * Maps palette entries to components.
 */
public class PaletteItemInfoUtil {

	/**
	 * The first component of the entry that is imported into the file, else the first one the
	 * model knows. Null when there is none or either argument is null.
	 */
	public static IComponentInfo getFirstVisibleOrFirst(IModelInfo modelInfo, IPaletteItemInfo paletteItem) {
		if (modelInfo == null || paletteItem == null) {
			return null;
		}
		IComponentInfo first = null;
		for (String componentID : paletteItem.getComponentIDList()) {
			IComponentInfo componentInfo = modelInfo.getComponentInfoOrNullForComponentID(componentID);
			if (componentInfo == null) {
				continue;
			}
			if (modelInfo.isVisibleComponentInfo(componentInfo, Scope.QML)) {
				return componentInfo;
			}
			if (first == null) {
				first = componentInfo;
			}
		}
		return first;
	}
}
