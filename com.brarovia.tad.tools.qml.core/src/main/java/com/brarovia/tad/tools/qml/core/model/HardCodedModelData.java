package com.brarovia.tad.tools.qml.core.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Facts about framework components that the type information does not carry.
 */
public class HardCodedModelData {

	private static final String[] NONE = new String[0];

	private static final String[] IMAGE_CONTROL = { "accessibility.name", "accessibility.description", //$NON-NLS-1$ //$NON-NLS-2$
			"accessibility.labelledBy" }; //$NON-NLS-1$

	private static final String[] INPUT_CONTROL = { "accessibility.labelledBy", "accessibility.name" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Component id to the accessibility properties one of which should be set on its objects.
	 */
	private static final Map<String, String[]> ACCESSIBILITY_PROPERTIES = new HashMap<String, String[]>();

	/**
	 * The url properties that take a QML file, as "component id.property".
	 */
	private static final Set<String> QML_SOURCE_PROPERTIES = Collections
			.singleton("bb::cascades::ComponentDefinition.source"); //$NON-NLS-1$

	static {
		ACCESSIBILITY_PROPERTIES.put("bb::cascades::ImageView", IMAGE_CONTROL); //$NON-NLS-1$
		ACCESSIBILITY_PROPERTIES.put("bb::cascades::ImageButton", IMAGE_CONTROL); //$NON-NLS-1$
		ACCESSIBILITY_PROPERTIES.put("bb::cascades::ImageToggleButton", IMAGE_CONTROL); //$NON-NLS-1$
		ACCESSIBILITY_PROPERTIES.put("bb::cascades::TextField", INPUT_CONTROL); //$NON-NLS-1$
		ACCESSIBILITY_PROPERTIES.put("bb::cascades::TextArea", INPUT_CONTROL); //$NON-NLS-1$
		ACCESSIBILITY_PROPERTIES.put("bb::cascades::Slider", INPUT_CONTROL); //$NON-NLS-1$
		ACCESSIBILITY_PROPERTIES.put("bb::cascades::ToggleButton", INPUT_CONTROL); //$NON-NLS-1$
	}

	/**
	 * The accessibility properties an object of the component should set one of, taken from the
	 * nearest listed component it derives from. Empty when it needs none. Names containing
	 * "labelledBy" take an object id, the others a string.
	 */
	public static String[] getAccessibilityPropertyNames(IBaseComponentInfo componentInfo) {
		while (componentInfo != null) {
			if (componentInfo instanceof IComponentInfo) {
				String[] names = ACCESSIBILITY_PROPERTIES.get(((IComponentInfo) componentInfo).getComponentID());
				if (names != null) {
					return names.clone();
				}
			}
			List<? extends IComponentInfo> superList = componentInfo.getSuperComponentInfoList();
			componentInfo = superList.isEmpty() ? null : superList.get(0);
		}
		return NONE;
	}

	/**
	 * True for a url property that takes a QML file, such as the source of a ComponentDefinition.
	 */
	public static boolean isQMLSourceProperty(IPropertyInfo propertyInfo) {
		IBaseComponentInfo component = propertyInfo.getDeclaringComponent();
		return component instanceof IComponentInfo && QML_SOURCE_PROPERTIES.contains(((IComponentInfo) component)
				.getComponentID() + '.' + propertyInfo.getQMLName());
	}

	/**
	 * True for a url property that takes only images: one whose name holds "imageSource" in any
	 * case.
	 */
	public static boolean isImageSourceProperty(String qmlName) {
		return qmlName.toLowerCase(Locale.ENGLISH).contains("imagesource"); //$NON-NLS-1$
	}
}
