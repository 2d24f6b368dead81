package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Instances of this class are descriptions of color in the HSBA color space.
 */
public final class HSBA implements Serializable {
    /**
     * the hue component of the color
     */
    public float hue;
    /**
     * the saturation component of the color
     */
    public float saturation;
    /**
     * the brightness component of the color
     */
    public float brightness;
    /**
     * the alpha component of the color
     */
    public int alpha = 0xFF;

    private static final long serialVersionUID = 1L;

    /**
     * HSBA constructor - used when instances descend from transparent HSB.
     *
     * @param hue the hue component of the resulting color
     * @param saturation the saturation component of the resulting color
     * @param brightness the brightness component of the resulting color
     * @param alpha the alpha component of the resulting color
     */
    public HSBA(final float hue, final float saturation, final float brightness, final int alpha) {
        // SWT.error with ERROR_INVALID_ARGUMENT throws IllegalArgumentException. Hue must be in
        // [0,360], saturation and brightness in [0,1], and alpha in [0,255].
        if (hue > 360 || hue < 0 || saturation > 1 || saturation < 0 || brightness > 1 || brightness < 0 || alpha > 255
                || alpha < 0) SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
        this.alpha = alpha;

    }

    /**
     * HSBA constructor - used when instances descend from opaque HSB. Note that
     * alpha is set to 255.
     *
     * @param hue the hue component of the resulting color
     * @param saturation the saturation component of the resulting color
     * @param brightness the brightness component of the resulting color
     *
     */
    public HSBA(final float hue, final float saturation, final float brightness) {
        // Alpha 255 means fully opaque.
        this(hue, saturation, brightness, 0xFF);
    }

    /**
     * HSBA constructor taking another HSBA
     *
     * @param hsba color object
     */
    public HSBA(final HSBA hsba) {
        // The copy passes through the validating constructor, so an instance whose public fields
        // were changed out of range is rejected here.
        this(hsba.hue, hsba.saturation, hsba.brightness, hsba.alpha);
    }

    /**
     * HSBA constructor - used when instances descend from transparent RGB.
     *
     * @param red the red component of the resulting color [0.255]
     * @param green the green component of the resulting color [0.255]
     * @param blue the blue component of the resulting color [0.255]
     * @param alpha the alpha component of the resulting color [0.255]
     */
    public HSBA(final int red, final int green, final int blue, final int alpha) {
        // Each channel must fit in a byte. Out-of-range values throw IllegalArgumentException
        // instead of being clamped.
        if (red > 255 || red < 0 || green > 255 || green < 0 || blue > 255 || blue < 0 || alpha > 255 || alpha < 0)
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        // SWT returns hue in degrees [0,360] and saturation and brightness in [0,1], which match
        // the ranges checked by the float constructor.
        final float[] hsb = new RGB(red, green, blue).getHSB();
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
        this.alpha = alpha;
    }

    /**
     * HSBA constructor - used when instances descend from transparent RGBA.
     *
     * @param rgba color object
     */
    public HSBA(final RGBA rgba) {
        this(rgba.red, rgba.green, rgba.blue, rgba.alpha);
    }

    /**
     * HSBA constructor - used when instances descend from opaque RGB.
     *
     * @param red the red component of the resulting color [0.255]
     * @param green the green component of the resulting color [0.255]
     * @param blue the blue component of the resulting color [0.255]
     *
     */
    public HSBA(final int red, final int green, final int blue) {
        this(red, green, blue, 0xFF);
    }

    /**
     * HSBA constructor taking an opaque RGB as an argument.
     *
     * @param rgb opaque color object
     */
    public HSBA(final RGB rgb) {
        this(rgb.red, rgb.green, rgb.blue, 0xFF);
    }

    /**
     * HSBA constructor taking an RGB and an alpha value as an argument.
     *
     * @param rgb opaque color object
     * @param alpha the alpha component of the resulting color [0.255]
     */
    public HSBA(final RGB rgb, final int alpha) {
        this(rgb.red, rgb.green, rgb.blue, alpha);
    }

    /**
     * Gets the RGB values of this color. The alpha value is ignored.
     *
     * @return an RGB object with the RGB values for the color
     */
    public RGB getRGB() {
        // The conversion goes through SWT's HSB-to-RGB constructor, and alpha is lost.
        return new RGB(hue, saturation, brightness);
    }

    /**
     * Compares the argument to the receiver, and returns true if it is an HSBA
     * with the same hue, saturation, brightness and alpha.
     *
     * @param object the object to compare with this object.
     * @return <code>true</code> if the object equals this object and <code>false</code> otherwise.
     * @see #hashCode
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) return true;
        if (!(object instanceof HSBA)) return false;
        final HSBA other = (HSBA) object;
        // The float fields are compared exactly, with no tolerance.
        if (other.hue == this.hue && other.saturation == this.saturation && other.brightness == this.brightness && other.alpha == this.alpha) return true;
        return false;
    }

    /**
     * Returns an integer hash code for the receiver. This value is computed based on the HSB values and alpha.
     *
     * @return the receiver's hash.
     *
     * @see #equals
     */
    @Override
    public int hashCode() {
        return (alpha << 24) | ((int) (brightness * 1.0F) << 16) | ((int) (saturation * 1.0F) << 8) | (int) ((hue / 360 * 255));
    }

    @Override
    public String toString() {
        return "HSBA {" + hue + ", " + saturation + ", " + brightness + ", " + alpha + "}";
    }

}
