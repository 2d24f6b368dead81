package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.model.ColorHolder;
import com.brarovia.tad.tools.qml.core.model.ColorHolder.ColorKind;
import com.brarovia.tad.tools.qml.core.model.PaintHolder;

public class ColorUtilTest {

	/**
	 * Colour text as QML writes it: hex with or without '#', short forms expanded, Color.create
	 * with a string or numbers, named colours in any case; anything else gives null.
	 */
	@Test
	public void parsesColourText() {
		assertEquals(new ColorHolder("#336699"), ColorUtil.parseColorHolder("Color.create(\"#369\")"));
		assertEquals(new ColorHolder("#ff336699"), ColorUtil.parseColorHolder(" ff336699 "));
		assertEquals(new ColorHolder("#ff336699"), ColorUtil.parseColorHolder("#f369"));
		assertEquals(new ColorHolder(0.2, 0.4, 0.6, 1.0), ColorUtil.parseColorHolder("Color.create(0.2, 0.4, 0.6)"));
		assertEquals(new ColorHolder(0.2, 0.4, 0.6, 0.5), ColorUtil.parseColorHolder("0.2,0.4,0.6,0.5"));
		assertEquals(new ColorHolder(ColorKind.DarkRed), ColorUtil.parseColorHolder("Color.DarkRed"));
		assertEquals(new ColorHolder(ColorKind.Red), ColorUtil.parseColorHolder("red"));
		for (String bad : new String[] { null, " ", "#12345", "#ggg", "0.2,1.5,0.6", "0.1,0.2", "Purple" }) {
			assertNull(ColorUtil.parseColorHolder(bad), bad);
		}
	}

	/**
	 * Holders convert to RGBA and HSBA and back to "#AARRGGBB"; out-of-range values are refused.
	 */
	@Test
	public void convertsAndFormatsColours() {
		RGBA rgba = ColorUtil.colorHolderToRgba(new ColorHolder("#80336699"));
		assertEquals("51 102 153 128", rgba.red + " " + rgba.green + " " + rgba.blue + " " + rgba.alpha);
		rgba = ColorUtil.colorHolderToRgba(new ColorHolder(0.2, 0.4, 0.6, 0.5));
		assertEquals("51 102 153 128", rgba.red + " " + rgba.green + " " + rgba.blue + " " + rgba.alpha);
		assertNull(ColorUtil.colorHolderToRgba(new ColorHolder(1.2, 0, 0)));
		assertEquals("#ff056699", ColorUtil.rgbaToColorHolder(new RGBA(5, 102, 153)).getHexColorString());

		HSBA red = ColorUtil.colorHolderToHsba(new ColorHolder(ColorKind.Red));
		assertEquals(new HSBA(0f, 1f, 1f), red);
		assertEquals("#ffff0000", ColorUtil.hsbaToColorHolder(red).getHexColorString());
		assertEquals("#80336699", ColorUtil.hsbaToColorHolder(ColorUtil.colorHolderToHsba(new ColorHolder("#80336699"))).getHexColorString());
		for (Runnable outOfRange : new Runnable[] { () -> new HSBA(361f, 0.5f, 0.5f), () -> new HSBA(256, 0, 0) }) {
			try {
				outOfRange.run();
				fail();
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}

	/**
	 * A paint is valid only when it holds a valid colour, or a reference to a known image paint.
	 */
	@Test
	public void paintValidity() {
		Paint paint = new Paint(ColorUtil.parseColorHolder("#f00"));
		assertTrue(paint.isValid(null));
		assertEquals(new Paint(ColorUtil.parseColorHolder("ff0000")), paint);
		assertEquals("#ff0000", paint.toShortString());
		assertFalse(new Paint(new ColorHolder("#12")).isValid(null));
		assertFalse(new Paint((ColorHolder) null).isValid(null));
		assertFalse(new Paint(new PaintHolder("background")).isValid(new ImagePaintDefinitions()));
		assertFalse(Paint.UNDEFINED_PAINT.isValid(null));
		assertEquals(Paint.UNDEFINED_PAINT, new Paint());
		assertFalse(Paint.UNDEFINED_PAINT.isDefined());
	}

	/**
	 * A paint whose colour or paint holder is null equals only a paint of the same kind without
	 * one, and a swatch shows it.
	 */
	@Test
	public void paintWithoutHolderComparesAndShows() {
		Paint noColor = new Paint((ColorHolder) null);
		Paint noPaint = new Paint((PaintHolder) null);
		assertEquals(new Paint((ColorHolder) null), noColor);
		assertEquals(new Paint((PaintHolder) null), noPaint);
		assertFalse(noColor.equals(noPaint) || noPaint.equals(noColor) || noColor.equals(Paint.UNDEFINED_PAINT));
		assertFalse(noColor.equals(new Paint(new ColorHolder("#336699"))) || noPaint.equals(new Paint(new PaintHolder("bg"))));
		Shell shell = new Shell();
		try {
			PaintSwatch swatch = new PaintSwatch(shell, SWT.NONE, noColor);
			swatch.setPaint(noPaint);
			assertSame(noPaint, swatch.getPaint());
		} finally {
			shell.dispose();
		}
	}
}
