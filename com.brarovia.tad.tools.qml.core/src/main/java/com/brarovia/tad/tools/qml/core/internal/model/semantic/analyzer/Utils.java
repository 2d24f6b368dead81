package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;

/**
 * Name helpers of the semantic analysis.
 */
public final class Utils {

	private static final String CHANGED = "Changed"; //$NON-NLS-1$

	private static final String ON = "on"; //$NON-NLS-1$

	private Utils() {
	}

	/**
	 * The property a change signal notifies, e.g. "width" for "widthChanged"; null for other names.
	 */
	public static String getPropertyID(String signalQMLName) {
		if (signalQMLName != null && signalQMLName.endsWith(CHANGED) && signalQMLName.length() > CHANGED.length()) {
			return signalQMLName.substring(0, signalQMLName.length() - CHANGED.length());
		}
		return null;
	}

	/**
	 * The signal a handler name stands for, e.g. "clicked" for "onClicked"; null for other names.
	 */
	static String getSignalName(String handlerName) {
		if (handlerName.length() > 2 && handlerName.startsWith(ON) && Character.isUpperCase(handlerName.charAt(2))) {
			return Character.toLowerCase(handlerName.charAt(2)) + handlerName.substring(3);
		}
		return null;
	}

	/**
	 * The name code uses for a member.
	 */
	static String getName(IAtomInfo info) {
		if (info instanceof IPropertyInfo) {
			return ((IPropertyInfo) info).getQMLName();
		} else if (info instanceof IInvokableInfo) {
			return ((IInvokableInfo) info).getQMLName();
		} else if (info instanceof IEnumValueInfo) {
			return ((IEnumValueInfo) info).getEnumValue();
		}
		return info.getDisplayDesc().getDisplayName();
	}

	/**
	 * The first member of the list with that name, or null. Signals are found by their handler
	 * name when byHandler is set.
	 */
	static <T extends IAtomInfo> T find(Iterable<? extends T> list, String name, boolean byHandler) {
		for (T info : list) {
			String infoName = byHandler ? ((ISignalInfo) info).getQMLFunctionName() : getName(info);
			if (name.equals(infoName)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * True for a name that may be the id of an object: a lowercase letter or '_' followed by
	 * letters, digits and '_'.
	 */
	static boolean isValidID(String id) {
		if (id.isEmpty() || !(Character.isLowerCase(id.charAt(0)) || id.charAt(0) == '_')) {
			return false;
		}
		for (int i = 1; i < id.length(); i++) {
			char c = id.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return true;
	}
}
