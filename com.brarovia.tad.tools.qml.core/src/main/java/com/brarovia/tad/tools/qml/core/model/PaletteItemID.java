/*
 * Wraps a string key so that palette entries compare, hash and print by that key alone, with a
 * null key equal only to another null key.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.io.Serializable;

/**
 * Identifies a palette entry; dragged from the palette and looked up with
 * {@link IModelInfo#getPaletteItemOrNullFor(PaletteItemID)}.
 */
public final class PaletteItemID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public PaletteItemID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: equal keys, two nulls included, give the same hash.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PaletteItemID)) {
			return false;
		}
		String otherID = ((PaletteItemID) obj).id;
		return id == null ? otherID == null : id.equals(otherID);
	}

	@Override
	public String toString() {
		return id;
	}
}
