package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Instances of this class are descriptions of color in the RGBA color space.
 */
public final class RGBA implements Serializable {
    /**
     * the red component of the color [0,255]
     */
    public int red;
    /**
     * the green component of the color [0,255]
     */
    public int green;
    /**
     * the blue component of the color [0,255]
     */
    public int blue;
    /**
     * the alpha component of the color [0,255]
     */
    public int alpha = 0xFF;

    private static final long serialVersionUID = 1L;

    /**
     * RGBA constructor for a transparent color.
     *
     * @param red the red component of the resulting color [0,255]
     * @param green the green component of the resulting color [0,255]
     * @param blue the blue component of the resulting color [0,255]
     * @param alpha the alpha component of the resulting color [0,255]
     */
    public RGBA(final int red, final int green, final int blue, final int alpha) {
        if (red > 255 || red < 0 || green > 255 || green < 0 || blue > 255 || blue < 0 || alpha > 255 || alpha < 0)
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * RGBA constructor for an opaque color. Note that alpha is set to 255.
     *
     * @param red the red component of the resulting color [0,255]
     * @param green the green component of the resulting color [0,255]
     * @param blue the blue component of the resulting color [0,255]
     */
    public RGBA(final int red, final int green, final int blue) {
        this(red, green, blue, 0xFF);
    }

    /**
     * RGBA constructor taking an HSBA. The alpha value is kept.
     *
     * @param hsba color object
     */
    public RGBA(final HSBA hsba) {
        final RGB rgb = hsba.getRGB();
        this.red = rgb.red;
        this.green = rgb.green;
        this.blue = rgb.blue;
        this.alpha = hsba.alpha;
    }

    /**
     * Gets the RGB values of this color. The alpha value is ignored.
     *
     * @return an RGB object with the RGB values for the color
     */
    public RGB getRGB() {
        return new RGB(red, green, blue);
    }
}
