/*
 * Shared SWT system colors, each looked up once when the class is first used, from the display
 * returned by SWTUtil.getDisplay. These colors belong to the display, so callers must never
 * dispose them. Swatch uses DARK_GRAY as its default border.
 */
package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * A collection of commonly used system colors.
 * 
 */

public final class SystemColors 
{
	public static final Color WHITE;
	public static final Color BLACK;
	public static final Color RED;
	public static final Color DARK_GREEN;
	public static final Color BLUE;
	public static final Color YELLOW;
	public static final Color BACKGROUND_LIGHT;
	public static final Color BACKGROUND_DARK;
	public static final Color BACKGROUND_DARKER;
	public static final Color GRAY;
	public static final Color DARK_GRAY;
	public static final Color WIDGET_BG;
	
	/**
	 * Runs once, on first access to any constant. All twelve fields come from the same display, so
	 * they are only valid while that display is alive.
	 */
	static 
	{
		Display display = SWTUtil.getDisplay();
		
		WHITE = display.getSystemColor(SWT.COLOR_WHITE);
		BLACK = display.getSystemColor(SWT.COLOR_BLACK);
		
		RED = display.getSystemColor(SWT.COLOR_RED);
		DARK_GREEN = display.getSystemColor(SWT.COLOR_DARK_GREEN);
		BLUE = display.getSystemColor(SWT.COLOR_BLUE);
		YELLOW = display.getSystemColor(SWT.COLOR_YELLOW);
		
		BACKGROUND_LIGHT = display.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
		BACKGROUND_DARK = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
		BACKGROUND_DARKER = display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
		
		GRAY = display.getSystemColor(SWT.COLOR_GRAY);
		DARK_GRAY = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		
		WIDGET_BG = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
	}

}
