/*
 * Holds a color in one of three forms, chosen by the constructor. Fields that do not belong to
 * that form stay null or zero, so equals and hashCode can compare every field without checking the
 * kind first. isValid and toShortString each switch on the kind and read only the fields of that
 * form. Hex strings are compared and hashed without regard to case, so "#FF0000" equals "#ff0000".
 */
package com.brarovia.tad.tools.qml.core.model;

/**
 * An immutable color value as QML code gives it: a named color, a hex string or red, green, blue
 * and alpha values between 0 and 1.
 */
public final class ColorHolder {

	public enum Kind {
		/**
		 * A named color, e.g. Color.Red.
		 */
		COLOR,
		/**
		 * "#RRGGBB" or "#AARRGGBB".
		 */
		HEX_COLOR_STRING,
		/**
		 * Red, green, blue and alpha as doubles, which isValid expects between 0 and 1; switches
		 * reach this kind through their default branch.
		 */
		FLOAT_COLOR_ARRAY
	}

	/**
	 * The named colors of the framework.
	 */
	public enum ColorKind {
		/**
		 * Channels are 0 to 255 and no alpha is stored.
		 */
		Black(0, 0, 0), White(255, 255, 255), Red(255, 0, 0), DarkRed(128, 0, 0), Green(0, 255, 0), DarkGreen(0, 128, 0),
		Blue(0, 0, 255), DarkBlue(0, 0, 128), Cyan(0, 255, 255), DarkCyan(0, 128, 128), Magenta(255, 0, 255),
		DarkMagenta(128, 0, 128), Yellow(255, 255, 0), DarkYellow(128, 128, 0), Gray(160, 160, 164),
		DarkGray(128, 128, 128), LightGray(192, 192, 192), Transparent(0, 0, 0);

		private final int red;
		private final int green;
		private final int blue;

		private ColorKind(int red, int green, int blue) {
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		public int getRed() {
			return red;
		}

		public int getGreen() {
			return green;
		}

		public int getBlue() {
			return blue;
		}
	}

	private final Kind kind;
	private final ColorKind colorKind;
	private final String hexColorString;
	private final double r;
	private final double g;
	private final double b;
	private final double a;

	public ColorHolder(String hexColorString) {
		this(Kind.HEX_COLOR_STRING, null, hexColorString, 0, 0, 0, 0);
	}

	public ColorHolder(double r, double g, double b, double a) {
		this(Kind.FLOAT_COLOR_ARRAY, null, null, r, g, b, a);
	}

	/**
	 * Opaque.
	 */
	public ColorHolder(double r, double g, double b) {
		this(r, g, b, 1.0);
	}

	public ColorHolder(ColorKind colorKind) {
		this(Kind.COLOR, colorKind, null, 0, 0, 0, 0);
	}

	/**
	 * Every public constructor ends here; fields unused by the kind get null or 0.
	 */
	private ColorHolder(Kind kind, ColorKind colorKind, String hexColorString, double r, double g, double b, double a) {
		this.kind = kind;
		this.colorKind = colorKind;
		this.hexColorString = hexColorString;
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public Kind getKind() {
		return kind;
	}

	/**
	 * Null unless the kind is COLOR.
	 */
	public ColorKind getColorKind() {
		return colorKind;
	}

	/**
	 * Null unless the kind is HEX_COLOR_STRING.
	 */
	public String getHexColorString() {
		return hexColorString;
	}

	public double getFloatColorR() {
		return r;
	}

	public double getFloatColorG() {
		return g;
	}

	public double getFloatColorB() {
		return b;
	}

	public double getFloatColorA() {
		return a;
	}

	/**
	 * A named color, a hex string of 6 or 8 digits, or values between 0 and 1.
	 */
	public boolean isValid() {
		switch (kind) {
			case COLOR:
				return colorKind != null;
			case HEX_COLOR_STRING:
				// "#336699" and "#ff336699" pass, while a three-digit "#369" or a string without
				// the leading '#' fails.
				return hexColorString != null && hexColorString.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})"); //$NON-NLS-1$
			default:
				// Reached for FLOAT_COLOR_ARRAY; a NaN channel fails, since every comparison with
				// NaN is false.
				return inRange(r) && inRange(g) && inRange(b) && inRange(a);
		}
	}

	private static boolean inRange(double value) {
		return value >= 0 && value <= 1;
	}

	/**
	 * e.g. "Color.Red", "#ff336699" or "0.2, 0.4, 0.6, 1.0".
	 */
	public String toShortString() {
		switch (kind) {
			case COLOR:
				// The constant's name is appended, e.g. ColorKind.DarkRed gives "Color.DarkRed".
				return "Color." + colorKind; //$NON-NLS-1$
			case HEX_COLOR_STRING:
				return hexColorString;
			default:
				// Doubles print in Java form, so new ColorHolder(0.2, 0.4, 0.6) yields "0.2, 0.4,
				// 0.6, 1.0".
				return r + ", " + g + ", " + b + ", " + a; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ColorHolder)) {
			return false;
		}
		ColorHolder that = (ColorHolder) obj;
		// Double.compare also treats 0.0 and -0.0 as different.
		return kind == that.kind && colorKind == that.colorKind
				&& (hexColorString == null ? that.hexColorString == null : hexColorString.equalsIgnoreCase(that.hexColorString))
				&& Double.compare(r, that.r) == 0 && Double.compare(g, that.g) == 0 && Double.compare(b, that.b) == 0
				&& Double.compare(a, that.a) == 0;
	}

	@Override
	public int hashCode() {
		int result = kind.hashCode() * 31 + (colorKind == null ? 0 : colorKind.hashCode());
		// Lowercasing keeps the hash equal for hex strings that equals matches ignoring case.
		result = result * 31 + (hexColorString == null ? 0 : hexColorString.toLowerCase().hashCode());
		// Multiplication binds before XOR, so g, b and a are scaled by 3, 7 and 11, wrapping on
		// overflow, before being XORed with r.
		long bits = Double.doubleToLongBits(r) ^ 3 * Double.doubleToLongBits(g) ^ 7 * Double.doubleToLongBits(b)
				^ 11 * Double.doubleToLongBits(a);
		// Folds the 64 bits into 32 the way Double.hashCode does.
		return result * 31 + (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "ColorHolder[" + kind + ": " + toShortString() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
