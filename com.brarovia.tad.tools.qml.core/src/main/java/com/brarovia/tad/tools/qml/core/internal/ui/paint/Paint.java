package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import com.brarovia.tad.tools.qml.core.model.ColorHolder;
import com.brarovia.tad.tools.qml.core.model.PaintHolder;

/**
 * Holds either a ColorHolder or a PaintHolder, or neither when undefined. The kind records which
 * one applies, even when the held value is null.
 */
public class Paint {


    public static enum Kind {
        COLOR_HOLDER, PAINT_HOLDER, UNDEFINED,
    }

    /**
     * A shared undefined instance. It is equal to every other undefined Paint.
     */
    public final static Paint UNDEFINED_PAINT = new Paint();

    private final ColorHolder colorHolder;
    private final PaintHolder paintHolder;

    private final Kind kind;


    /**
     * Creates a new "undefined" Paint.
     */
    public Paint() {
        this.colorHolder = null;
        this.paintHolder = null;
        this.kind = Kind.UNDEFINED;
    }


    /**
     * @param colorHolder may be null
     */
    public Paint(final ColorHolder colorHolder) {
        this.colorHolder = colorHolder;
        this.paintHolder = null;
        // The kind is COLOR_HOLDER even when colorHolder is null. Such a Paint counts as defined,
        // and isValid reports it invalid.
        this.kind = Kind.COLOR_HOLDER;
    }


    /**
     * @param paintHolder may be null
     */
    public Paint(final PaintHolder paintHolder) {
        this.colorHolder = null;
        this.paintHolder = paintHolder;
        this.kind = Kind.PAINT_HOLDER;
    }

    /**
     * Whether the Paint holds a defined value
     *
     * @return {@code false} only if the color is explicitly not defined.
     */
    public boolean isDefined() {
        return kind != Kind.UNDEFINED;
    }


    /**
     * Whether the Paint holds an undefined value
     */
    public boolean isUndefined() {
        return kind == Kind.UNDEFINED;
    }


    public boolean isColorHolder() {
        return kind == Kind.COLOR_HOLDER;
    }

    /**
     * Used to check the validity of the paint, and for PAINT_HOLDER objects a
     * check is made to see if the indirect reference is valid.
     */
    public boolean isValid(ImagePaintDefinitions imagePaintDefinitions) {
        switch (kind) {
        case COLOR_HOLDER:
            if (colorHolder == null || !colorHolder.isValid()) {
                return false;
            }
            break;
        case PAINT_HOLDER:
            if (paintHolder == null || !paintHolder.isValid()) {
                return false;
            }
            // An indirect reference is valid only if its string matches an instance ID collected
            // by ImagePaintDefinitions. A null definitions object always fails.
            if (paintHolder.getKind() == PaintHolder.Kind.INDIRECT_REFERENCE) {
                // make sure that the indirect reference is defined
                if (imagePaintDefinitions == null) {
                    return false;
                }
                if (!imagePaintDefinitions.contains(paintHolder.getIndirectReferenceString())) {
                    return false;
                }
            }
            break;
        case UNDEFINED: // undefined is never valid
        default:
            return false;
        }
        return true;
    }


    public boolean isPaintHolder() {
        return kind == Kind.PAINT_HOLDER;
    }


    public Kind getKind() {
        return kind;
    }


    public ColorHolder getColorHolder() {
        return colorHolder;
    }


    public PaintHolder getPaintHolder() {
        return paintHolder;
    }


    @Override
    public int hashCode() {
        int result = 17;
        // Undefined paints have both fields null, so they all hash to 17. This is consistent with
        // equals treating them as equal.
        result += 31 * ((colorHolder == null) ? 0 : colorHolder.hashCode());
        result += (paintHolder == null) ? 0 : paintHolder.hashCode();
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Paint)) {
            return false;
        }
        final Paint that = (Paint) obj;
        // Only the field selected by this Paint's kind is compared. A null holder equals only a
        // null holder of the same kind.
        switch (kind) {
        case COLOR_HOLDER:
            return (colorHolder == null) ? that.colorHolder == null && that.kind == kind : colorHolder.equals(that.colorHolder);

        case PAINT_HOLDER:
            return (paintHolder == null) ? that.paintHolder == null && that.kind == kind : paintHolder.equals(that.paintHolder);

        case UNDEFINED:
            if (that.kind == Kind.UNDEFINED) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }


    @Override
    public String toString() {
        // The color holder is checked first. A Paint holds only one of the two, so the order only
        // matters for the undefined fallback.
        if (colorHolder != null) {
            return "Paint: " + colorHolder.toString();
        }
        else if (paintHolder != null) {
            return "Paint: " + paintHolder.toString();
        }
        else {
            return "Paint: Undefined";
        }
    }


    /**
     * Returns the short form of {@link String} representation printable on the screen
     */
    public String toShortString() {
        if (colorHolder != null) {
            return colorHolder.toShortString();
        }
        else if (paintHolder != null) {
            return paintHolder.toString();
        }
        else {
            return "Undefined";
        }
    }

}
