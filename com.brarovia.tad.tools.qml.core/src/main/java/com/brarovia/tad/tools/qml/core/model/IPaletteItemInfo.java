package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * An entry of the component palette.
 */
public interface IPaletteItemInfo {

	PaletteItemID getID();

	IDisplayDesc getDisplayDesc();

	/**
	 * The components the entry creates, most preferred first; the first visible one is used.
	 *
	 * @see PaletteItemInfoUtil#getFirstVisibleOrFirst(IModelInfo, IPaletteItemInfo)
	 */
	List<String> getComponentIDList();
}
