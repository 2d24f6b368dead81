package com.brarovia.tad.tools.qml.core.uia;

import java.util.regex.Pattern;

/**
 * A condition under which a variant of an asset is chosen. Variants sit in selector folders below
 * the assets root: a folder named like "720x720" selects a screen resolution, "dark" or "bright" a
 * theme. Assets outside any selector folder are the default ones, marked by {@link #ANY_STATIC}.
 */
public final class Selector {

	/**
	 * The selector of default assets.
	 */
	public static final Selector ANY_STATIC = new Selector(null, "default"); //$NON-NLS-1$

	private static final Pattern RESOLUTION = Pattern.compile("\\d+x\\d+"); //$NON-NLS-1$
	private static final Pattern THEME = Pattern.compile("dark|bright"); //$NON-NLS-1$

	/**
	 * "resolution" or "theme"; null for ANY_STATIC. Two selectors of one kind exclude each other.
	 */
	private final String kind;
	private final String value;

	private Selector(String kind, String value) {
		this.kind = kind;
		this.value = value;
	}

	/**
	 * @return the selector that a folder of this name stands for, or null if it is no selector
	 *         folder
	 */
	static Selector forFolderName(String name) {
		if (RESOLUTION.matcher(name).matches()) {
			return new Selector("resolution", name); //$NON-NLS-1$
		}
		if (THEME.matcher(name).matches()) {
			return new Selector("theme", name); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * @return true if this and the other selector cannot hold together, e.g. "720x720" and
	 *         "1440x1440"
	 */
	boolean excludes(Selector other) {
		return kind != null && kind.equals(other.kind) && !value.equals(other.value);
	}

	public String getDisplayValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		// The kind follows from the value, so the value alone tells selectors apart.
		return obj instanceof Selector && value.equals(((Selector) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
