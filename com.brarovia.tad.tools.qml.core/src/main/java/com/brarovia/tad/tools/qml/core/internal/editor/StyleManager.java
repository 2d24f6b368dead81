/*
 * Defines the QML syntax-highlighting styles with their preference keys and display labels, and
 * caches the SWT colors allocated for them. Each QMLStyle constant keeps a working RGB and font
 * value that start unset and load lazily from the plugin preference store. The setters and restore
 * methods change only these in-memory values until saveRGB or saveFont writes them to a given
 * store. Enum constants are single instances, so these values are shared by every user of the
 * enum. A StyleManager instance maps each RGB to one Color; dispose frees them all, and after that
 * getColor returns null.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Holds the QML syntax styles with their preference keys and caches the colors
 * allocated for them.
 */
public final class StyleManager {
    /**
     * These labels are returned by getQMLColorName and QMLStyle.getName.
     */
    public static final String ERROR_COLOR_LABEL = "Errors";
    public static final String WHITESPACE_COLOR_LABEL = "Whitespaces";
    public static final String COMMENT_COLOR_LABEL = "Comments";
    public static final String KEYWORD_COLOR_LABEL = "Keywords";
    public static final String OTHERS_COLOR_LABEL = "Others";
    public static final String BRACE_COLOR_LABEL = "Braces";
    public static final String OPERATOR_COLOR_LABEL = "Operators";
    public static final String NUMBER_COLOR_LABEL = "Numbers";
    public static final String STRING_COLOR_LABEL = "Strings";
    public static final String OBJECT_COLOR_LABEL = "Objects";
    public static final String MEMBER_COLOR_LABEL = "Members";
    public static final String TYPE_COLOR_LABEL = "Types";
    public static final String INVOCATION_COLOR_LABEL = "Invocations";
    public static final String SIGNAL_COLOR_LABEL = "Signals";
    public static final String FUNCTION_COLOR_LABEL = "Functions";

    /**
     * Declaration order matches getStyle, so each constant's ordinal equals its getStyle index,
     * from ERROR at 0 to OTHERS at 14.
     */
    public enum QMLStyle {
        ERROR,
        WHITESPACE,
        COMMENT,
        KEYWORD,
        BRACE,
        OPERATOR,
        NUMBER,
        STRING,
        OBJECT,
        MEMBER,
        TYPE,
        INVOCATION,
        SIGNAL,
        FUNCTION,
        OTHERS;

        /**
         * A null fRGB and a negative fFont both mean "not loaded yet", which makes getRGB and
         * getFont read the saved preference.
         */
        private RGB fRGB = null;
        private int fFont = -1;

        public RGB getSavedRGB() {
            String storedColor = QMLCorePlugin.getDefault().getPreferenceStore().getString(getColorPreferenceName(this));
            // A missing key reads as the empty string, and this falls back to black "0,0,0".
            // Otherwise StringConverter parses the stored "r,g,b" text.
            return StringConverter.asRGB((storedColor.isEmpty() ? "0,0,0" : storedColor));
        }

        public int getSavedFont() {
            // A missing key reads as 0, which is the store's built-in int default.
            return QMLCorePlugin.getDefault().getPreferenceStore().getInt(getFontPreferenceName(this));
        }

        /**
         * Passing null makes the next getRGB reload the saved value.
         */
        public void setRGB(RGB rgb) {
            fRGB = rgb;
        }

        /**
         * Passing a negative value marks the font unset again, so the next getFont reloads it.
         */
        public void setFont(int font) {
            fFont = font;
        }

        public void restoreSavedRGB() {
            fRGB = getSavedRGB();
        }

        public void restoreSavedFont() {
            fFont = getSavedFont();
        }

        /**
         * Reads the default registered for the key, not the current value, and keeps it only in
         * memory until saveRGB is called.
         */
        public void restoreDefaultRGB() {
            fRGB = StringConverter.asRGB(QMLCorePlugin.getDefault().getPreferenceStore()
                    .getDefaultString(getColorPreferenceName(this)));
        }

        public void restoreDefaultFont() {
            fFont = QMLCorePlugin.getDefault().getPreferenceStore().getDefaultInt(getFontPreferenceName(this));
        }

        public RGB getRGB() {
            if (fRGB == null) {
                // Loaded once; later calls return the cached value even if the store changes,
                // until a restore or set call replaces it.
                fRGB = getSavedRGB();
            }
            return fRGB;
        }

        public int getFont() {
            if (fFont < 0) {
                fFont = getSavedFont();
            }
            return fFont;
        }

        public String getName() {
            return getQMLColorName(this);
        }

        public void saveRGB(IPreferenceStore preferenceStore) {
            // An unset RGB leaves the store untouched. A set one is written as "r,g,b", the format
            // getSavedRGB parses back.
            if (fRGB != null) {
                preferenceStore.setValue(getColorPreferenceName(this), StringConverter.asString(fRGB));
            }
        }

        public void saveFont(IPreferenceStore preferenceStore) {
            // Written as a decimal string, which getSavedFont reads back with getInt.
            if (fFont >= 0) {
                preferenceStore.setValue(getFontPreferenceName(this), String.valueOf(fFont));
            }
        }

        /**
         * Indexes outside 0 to 14 return null; for example, 14 gives OTHERS and 15 gives null.
         */
        public static QMLStyle getStyle(int index) {
            switch (index) {
            case 0:
                return ERROR;
            case 1:
                return WHITESPACE;
            case 2:
                return COMMENT;
            case 3:
                return KEYWORD;
            case 4:
                return BRACE;
            case 5:
                return OPERATOR;
            case 6:
                return NUMBER;
            case 7:
                return STRING;
            case 8:
                return OBJECT;
            case 9:
                return MEMBER;
            case 10:
                return TYPE;
            case 11:
                return INVOCATION;
            case 12:
                return SIGNAL;
            case 13:
                return FUNCTION;
            case 14:
                return OTHERS;
            default:
                return null;
            }
        }

        /**
         * A null style throws NullPointerException at the switch, so the empty default is reached
         * only by a constant with no case.
         */
        public static String getColorPreferenceName(QMLStyle style) {
            switch (style) {
            case ERROR:
                return "error.color";
            case WHITESPACE:
                // The strings returned here are the stored keys, so changing one makes values
                // saved under the old key unreachable.
                return "whitspace.color";
            case COMMENT:
                return "comment.color";
            case KEYWORD:
                return "keyword.color";
            case BRACE:
                return "brace.color";
            case OPERATOR:
                return "operator.color";
            case NUMBER:
                return "number.color";
            case STRING:
                return "string.color";
            case OBJECT:
                return "object.color";
            case MEMBER:
                return "member.color";
            case TYPE:
                return "type.color";
            case INVOCATION:
                return "invokable.color";
            case SIGNAL:
                return "signal.color";
            case FUNCTION:
                return "function.color";
            case OTHERS:
                return "others.color";
            default:
                return "";
            }
        }

        /**
         * The font keys follow the same pattern as the color keys, and the same rule holds:
         * renaming a key orphans values saved under it.
         */
        public static String getFontPreferenceName(QMLStyle style) {
            switch (style) {
            case ERROR:
                return "error.font";
            case WHITESPACE:
                return "whitspace.font";
            case COMMENT:
                return "comment.font";
            case KEYWORD:
                return "keyword.font";
            case BRACE:
                return "brace.font";
            case OPERATOR:
                return "operator.font";
            case NUMBER:
                return "number.font";
            case STRING:
                return "string.font";
            case OBJECT:
                return "object.font";
            case MEMBER:
                return "member.font";
            case TYPE:
                return "type.font";
            case INVOCATION:
                return "invokable.font";
            case SIGNAL:
                return "signal.font";
            case FUNCTION:
                return "function.font";
            case OTHERS:
                return "others.font";
            default:
                return "";
            }
        }

        public static String getQMLColorName(QMLStyle style) {
            switch (style) {
            case ERROR:
                return ERROR_COLOR_LABEL;
            case WHITESPACE:
                return WHITESPACE_COLOR_LABEL;
            case COMMENT:
                return COMMENT_COLOR_LABEL;
            case KEYWORD:
                return KEYWORD_COLOR_LABEL;
            case BRACE:
                return BRACE_COLOR_LABEL;
            case OPERATOR:
                return OPERATOR_COLOR_LABEL;
            case NUMBER:
                return NUMBER_COLOR_LABEL;
            case STRING:
                return STRING_COLOR_LABEL;
            case OBJECT:
                return OBJECT_COLOR_LABEL;
            case MEMBER:
                return MEMBER_COLOR_LABEL;
            case TYPE:
                return TYPE_COLOR_LABEL;
            case INVOCATION:
                return INVOCATION_COLOR_LABEL;
            case SIGNAL:
                return SIGNAL_COLOR_LABEL;
            case FUNCTION:
                return FUNCTION_COLOR_LABEL;
            case OTHERS:
                return OTHERS_COLOR_LABEL;
            default:
                return "";
            }
        }
    }

    /**
     * Keys rely on RGB value equality, so two separate RGB(255,0,0) objects share one Color.
     */
    private final Map<RGB, Color> fColorTable = new HashMap<RGB, Color>(10);

    private boolean valid = true;

    /**
     * Returns true if the StyleManager is valid (has not been disposed).
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Disposes all the colors allocated through this manager.
     */
    public void dispose() {
        // The flag is cleared before the colors are freed. The table itself is not emptied, and
        // getColor refuses to use it once the flag is false.
        valid = false;

        for (Color color : fColorTable.values()) {
            color.dispose();
        }
    }

    /**
     * Returns the color stored in the color table that is associated with the given RGB value.
     * If no such color exists, it is created and added to the table.
     */
    public Color getColor(RGB rgb) {
        if (!valid) { // already disposed
            // After dispose this logs a warning and returns null, so callers must handle a null
            // color.
            QMLCorePlugin.warning("StyleManager has been disposed already");
            return null;
        }
        Color color = fColorTable.get(rgb);
        if (color == null) {
            // Display.getCurrent() returns null on a thread that has no display, so colors are
            // meant to be created on the UI thread.
            color = new Color(Display.getCurrent(), rgb);
            fColorTable.put(rgb, color);
        }
        return color;
    }
}
