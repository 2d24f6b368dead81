package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import com.brarovia.tad.tools.qml.core.model.ColorHolder;

/**
 * Stateless helpers that convert between ColorHolder, RGBA and HSBA, and parse color text typed by
 * the user.
 */
public final class ColorUtil {

    /**
     * Parses the free-form text and returns a valid ColorHolder object based
     * the free-form text if it is valid and recognized, or otherwise, returns
     * null.
     * <p>
     * The following is a breakdown of the Colors that are supported, which are
     * then used to create a ColorHolder object appropriately.
     * <ul>
     * <li>ARGB Hex String, with or without "#"
     * <li>RGB Hex String, with or without "#"
     * <li>Three or four comma-separated floating point values between 0.0 and
     * 1.0
     * <li>One of the ColorHolder.ColorKind color values
     * </ul>
     *
     * @param freeFormText a String of free-form text; a leading "Color",
     *            "Color." or "Color.create" along with quotes and parentheses
     *            is removed before being processed.
     */
    public static ColorHolder parseColorHolder(final String freeFormText) {
        if (freeFormText == null) {
            return null;
        }

        String text = freeFormText.trim();

        if (text.isEmpty()) {
            return null;
        }

        // Every "Color" in the text is removed, not only the leading one. Quotes and parentheses
        // are stripped only when "create" follows, so Color.create("#ff0000") becomes #ff0000.
        if (text.startsWith("Color")) {
            text = text.replace("Color", "").trim();

            if (text.startsWith(".")) {
                text = text.substring(1).trim();
            }
            if (text.startsWith("create")) {
                text = text.replace("create", "").trim();
                text = text.replace("\"", "").trim();
                text = text.replace("(", "").trim();
                text = text.replace(")", "").trim();
            }
        }

        // #fffeee
        if (text.contains("#")) {
            // Any '#' anywhere sends the text to the hex parser, so a bad hex string returns null
            // and never falls through to the other formats.
            return parseHexString(text);
        }

        // fffeee || 000000
        try {
            // Will attempt to parse String to see if this is a hex String
            // without the '#'
            Long.parseLong(text.trim(), 16);
            // This test runs before the name lookup, so a name made only of hex digits is read as
            // hex. Text longer than 16 hex digits overflows the long and falls through.
            return parseHexString(text);
        } catch (NumberFormatException nfe) {
            // Do nothing
        }

        // 0.3,1.0,0.5,0.7
        if (text.contains(",")) {
            // Comma text can only reach this point because the commas already made the hex parse
            // above fail.
            return parseFloatingPointColorString(text);
        }

        // Red
        return parseNamedColorString(text);
    }

    /**
     * Returns a new ColorHolder object which could be:
     * <ul>
     * <li>ColorHolder object of kind HEX_COLOR_STRING if the hex string is
     * valid
     * <li>else, null
     * </ul>
     * <p>
     * A hex string tends to be one of the following formats; the short-hand
     * forms are expanded to full length:
     * <ul>
     * <li>ARGB e.g. #ff336699
     * <li>RGB e.g. #336699
     * <li>4-character ARGB that resolves to shorthand for e.g. #f369
     * <li>3-character RGB that resolves to shorthand for e.g. #369
     * </ul>
     */
    public static ColorHolder parseHexString(final String hexStr) {

        // Returns null when the text is not 3, 4, 6 or 8 hex digits. Short forms are stored fully
        // expanded, so "#369" becomes "#336699".
        String normalHexStr = normalizeHexText(hexStr.replace("#", "").trim());

        if (normalHexStr == null) {
            return null;
        }

        return new ColorHolder("#" + normalHexStr);
    }

    /**
     * Attempts to expand short-hand representations of hex notated STRING for
     * color to the "full"-length e.g. ffab would be expanded to ffffaabb and
     * cab would be expanded to ccaabb. Any '#' is removed.
     * <p>
     * Will attempt to parse only valid hexadecimal values, or return null
     * <p>
     * For four-character string, this method will stretch the prefix indicative
     * of transparency; thus, ABCD becomes: AABBCCDD
     *
     * @param hexStr A String that represents the HEX Notation of a color
     * @return A new String representing the 'full'-length HEX Notation of a
     *         color, or null
     */
    private static String normalizeHexText(final String hexStr) {
        String hex = hexStr.replace("#", "").trim();
        try {
            // Rejects non-hex text, the empty string and values longer than 16 digits before the
            // length is checked. A sign is no hex digit, though parseLong takes one.
            Long.parseLong(hex, 16);
        } catch (NumberFormatException nfe) {
            return null;
        }
        if (hex.startsWith("-") || hex.startsWith("+")) {
            return null;
        }

        // Only lengths 3, 4, 6 and 8 are accepted. For example, "cab" becomes "ccaabb" and "f369"
        // becomes "ff336699". Any other length gives null.
        switch (hex.length()) {
        case 3:
            String r = hex.substring(0, 1);
            String g = hex.substring(1, 2);
            String b = hex.substring(2, 3);
            return r + r + g + g + b + b;
        case 4:
            String a = hex.substring(0, 1);
            r = hex.substring(1, 2);
            g = hex.substring(2, 3);
            b = hex.substring(3, 4);
            return a + a + r + r + g + g + b + b;
        case 6:
        case 8:
            return hex;
        default:
            break;
        }

        return null;
    }

    /**
     * Returns a ColorHolder object after parsing the floatingPointStr as three
     * or four comma-separated values if it succeeds, else, it returns null.
     */
    private static ColorHolder parseFloatingPointColorString(final String floatingPointStr) {
        try {
            double r, g, b, a;
            // String.split drops trailing empty pieces, so "0.1,0.2,0.3," still counts as three
            // values. Double.parseDouble ignores spaces around each value.
            String[] parts = floatingPointStr.split(",");

            if (parts.length == 4) {
                r = Double.parseDouble(parts[0]);
                g = Double.parseDouble(parts[1]);
                b = Double.parseDouble(parts[2]);
                a = Double.parseDouble(parts[3]);
                // All four values are range-checked, so argument order here does not matter. The
                // constructor below takes alpha last.
                if (isValidFloats(a, r, g, b) == false) {
                    return null;
                }
                return new ColorHolder(r, g, b, a);
            } else if (parts.length == 3) {
                r = Double.parseDouble(parts[0]);
                g = Double.parseDouble(parts[1]);
                b = Double.parseDouble(parts[2]);
                if (isValidFloats(r, g, b) == false) {
                    return null;
                }
                // Any count other than three or four values falls through and returns null.
                return new ColorHolder(r, g, b);
            }
        } catch (NumberFormatException nfe) {
            // Do nothing
        } catch (IndexOutOfBoundsException ioobe) {
            // Do nothing
        }
        return null;
    }

    /**
     * Validates a set of double values to see if all of them are between 0.0
     * and 1.0 inclusive.
     *
     * @return true if all values are within the range, false otherwise
     */
    private static boolean isValidFloats(final double... values) {
        // Bounds are inclusive, so 0.0 and 1.0 are accepted. An empty argument list returns true.
        for (double value : values) {
            if (value < 0 || value > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a ColorHolder object if the name equals any of the ColorKind
     * colors, or null if not a known name.
     */
    private static ColorHolder parseNamedColorString(final String colorNameStr) {
        for (ColorHolder.ColorKind colorKind : ColorHolder.ColorKind.values()) {
            // The match ignores case, so "red", "RED" and "Red" match the same constant. The first
            // match in declaration order wins.
            if (colorKind.name().equalsIgnoreCase(colorNameStr)) {
                return new ColorHolder(colorKind);
            }
        }
        return null;
    }

    /**
     * Builds an 8-digit #AARRGGBB string with alpha first. For example, alpha 255, red 51, green
     * 102 and blue 153 give "#ff336699".
     */
    public static ColorHolder rgbaToColorHolder(final RGBA rgba) {
        final StringBuilder sb = new StringBuilder("#");

        sb.append(pad2(Integer.toHexString(rgba.alpha)));
        sb.append(pad2(Integer.toHexString(rgba.red)));
        sb.append(pad2(Integer.toHexString(rgba.green)));
        sb.append(pad2(Integer.toHexString(rgba.blue)));

        return new ColorHolder(sb.toString());
    }

    public static ColorHolder hsbaToColorHolder(final HSBA hsba) {
        return rgbaToColorHolder(new RGBA(hsba));
    }

    /**
     * If the final RGBA values are out of the range [0,255], or for later
     * transformations, this may return null. If so, then an exception would
     * probably be thrown when using this RGBA knowing it was null.
     *
     * @param ch any ColorHolder object
     * @return a new RGBA object for the given ColorHolder
     */
    public static RGBA colorHolderToRgba(final ColorHolder ch) {
        switch (ch.getKind()) {
        case COLOR:
            final ColorHolder.ColorKind colorKind = ch.getColorKind();
            return new RGBA(colorKind.getRed(), colorKind.getGreen(), colorKind.getBlue());

        case HEX_COLOR_STRING:
            return hexColorStringToRgba(ch.getHexColorString());

        case FLOAT_COLOR_ARRAY:
            // These values can fall outside [0,255] for any of the RGBA parameters.
            final int r = (int) Math.round(ch.getFloatColorR() * 255.0);
            final int g = (int) Math.round(ch.getFloatColorG() * 255.0);
            final int b = (int) Math.round(ch.getFloatColorB() * 255.0);
            final int a = (int) Math.round(ch.getFloatColorA() * 255.0);

            // Any channel outside a byte rejects the whole color rather than clamping it.
            if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255 || a < 0 || a > 255) {
                return null;
            }

            return new RGBA(r, g, b, a);
        default:
            break;
        }
        // Returns null for any kind not handled above.
        return null;
    }

    /**
     * If the final HSBA values are out of the range [0,255], or for later
     * transformations, this may return null. If so, then an exception would
     * probably be thrown when using this HSBA knowing it was null.
     *
     * @param ch any ColorHolder object
     * @return a new HSBA object for the given ColorHolder
     */
    public static HSBA colorHolderToHsba(final ColorHolder ch) {
        switch (ch.getKind()) {
        case COLOR:
            final ColorHolder.ColorKind colorKind = ch.getColorKind();
            return new HSBA(colorKind.getRed(), colorKind.getGreen(), colorKind.getBlue());

        case HEX_COLOR_STRING:
            return new HSBA(hexColorStringToRgba(ch.getHexColorString()));

        case FLOAT_COLOR_ARRAY:
            // These values can fall outside [0,255] for any of the RGBA parameters.
            final int r = (int) Math.round(ch.getFloatColorR() * 255.0);
            final int g = (int) Math.round(ch.getFloatColorG() * 255.0);
            final int b = (int) Math.round(ch.getFloatColorB() * 255.0);
            final int a = (int) Math.round(ch.getFloatColorA() * 255.0);

            if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255 || a < 0 || a > 255) {
                return null;
            }

            // r, g, b and a are ints, so this calls the RGB-to-HSB constructor, not the float
            // hue/saturation/brightness one.
            return new HSBA(r, g, b, a);
        default:
            break;
        }
        return null;
    }

    /**
     * Converts hex colour string to its corresponding RGBA. If parsing fails -
     * null is returned.
     * <ul>
     * <li>Hex string could be in following formats and all of them
     * <li>will be transformed to ARGB
     * <li>ARGB e.g. #ff336699
     * <li>RGB e.g. #336699
     * <li>4-character ARGB that resolves to shorthand for e.g. #f369
     * <li>3-character RGB that resolves to shorthand for e.g. #369
     * <li>Presence of '#' is not necessary
     * <li>First character (for shorthand ARGB) will be used as A
     * </ul>
     *
     */
    public static RGBA hexColorStringToRgba(final String hexStr) {

        if (hexStr == null) {
            return null;
        }

        String hex = hexStr.trim();
        if (hex.isEmpty()) {
            return null;
        }

        hex = hexStr.replace("#", "").trim();

        // normalizeHexText returns null for invalid input. Long.parseLong throws
        // NumberFormatException on null, so the check below also covers that case.
        hex = normalizeHexText(hex);

        try {
            Long.parseLong(hex, 16);
        } catch (NumberFormatException nfe) {
            return null;
        }

        // Alpha defaults to opaque when the string has no alpha digits. For example, "#336699"
        // gives r=51, g=102, b=153 and a=255.
        int a = 255;
        int r;
        int g;
        int b;

        try {
            switch (hex.length()) {
            case 3:
                r = Integer.parseInt(hex.substring(0, 1), 16);
                g = Integer.parseInt(hex.substring(1, 2), 16);
                b = Integer.parseInt(hex.substring(2, 3), 16);
                break;
            case 4:
                // Has an alpha parameter
                a = Integer.parseInt(hex.substring(0, 1), 16);
                r = Integer.parseInt(hex.substring(1, 2), 16);
                g = Integer.parseInt(hex.substring(2, 3), 16);
                b = Integer.parseInt(hex.substring(3, 4), 16);
                break;
            case 6:
                r = Integer.parseInt(hex.substring(0, 2), 16);
                g = Integer.parseInt(hex.substring(2, 4), 16);
                b = Integer.parseInt(hex.substring(4, 6), 16);
                break;
            case 8:
                // Has an alpha parameter
                a = Integer.parseInt(hex.substring(0, 2), 16);
                r = Integer.parseInt(hex.substring(2, 4), 16);
                g = Integer.parseInt(hex.substring(4, 6), 16);
                b = Integer.parseInt(hex.substring(6, 8), 16);
                break;
            default:
                return null;
            }
        } catch (NumberFormatException nfe) {
            return null;
        }

        return new RGBA(r, g, b, a);
    }

    /**
     * @return the last two characters of the input, left-padded with zeros.
     */
    private static String pad2(final String toPad) {
        // Keeps the last two characters after zero-padding. For example, "5" becomes "0005", which
        // gives "05", and "ff" gives "ff".
        final String padded = "000" + toPad;
        final int len = padded.length();
        return padded.substring(len - 2, len);
    }

    /**
     * Can not be instantiated
     */
    private ColorUtil() {
    }

}
