package com.brarovia.tad.tools.qml.core.model;

/**
 * An immutable paint that is not a plain color.
 */
public final class PaintHolder {

	public enum Kind {
		/**
		 * The paint of an image paint definition, referred to by the definition's instance id.
		 */
		INDIRECT_REFERENCE
	}

	private final Kind kind;
	private final String indirectReferenceString;

	/**
	 * A paint referring to the image paint definition with that instance id.
	 */
	public PaintHolder(String indirectReferenceString) {
		this.kind = Kind.INDIRECT_REFERENCE;
		this.indirectReferenceString = indirectReferenceString;
	}

	public Kind getKind() {
		return kind;
	}

	/**
	 * The instance id of the image paint definition.
	 */
	public String getIndirectReferenceString() {
		return indirectReferenceString;
	}

	/**
	 * False for an empty reference; whether it names a definition is checked by the caller.
	 */
	public boolean isValid() {
		return indirectReferenceString != null && indirectReferenceString.length() > 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PaintHolder)) {
			return false;
		}
		PaintHolder that = (PaintHolder) obj;
		return kind == that.kind
				&& (indirectReferenceString == null ? that.indirectReferenceString == null
						: indirectReferenceString.equals(that.indirectReferenceString));
	}

	@Override
	public int hashCode() {
		return kind.hashCode() * 31 + (indirectReferenceString == null ? 0 : indirectReferenceString.hashCode());
	}

	@Override
	public String toString() {
		return indirectReferenceString + ".imagePaint"; //$NON-NLS-1$
	}
}
