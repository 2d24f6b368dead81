/*
 * Abstract SWT canvas base for small swatches. It owns the border, the selection outline, the
 * checker background pattern and the mouse-to-listener wiring, while subclasses fill the interior
 * by overriding paintControl. Each paint event calls paintControl and then paintBorder, so the
 * border is drawn over the fill. A resize listener caches the client size and a centered offset
 * for DEFAULT_IMAGE, and painting reads these values; they are zero until the first resize.
 * Disposal releases fillColor and bgPattern and drops the listener.
 */
package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public abstract class Swatch extends Canvas 
{
	public interface SwatchListener
	{
		public void swatchClicked(Swatch swatch);
		public void swatchDoubleClicked(Swatch swatch);
		public void swatchChanged(Swatch swatch);
	}

	/**
	 * No-op implementation so callers override only the events they need.
	 */
	public static class SwatchAdapter implements SwatchListener
	{
		@Override public void swatchClicked(Swatch swatch) { }
		@Override public void swatchDoubleClicked(Swatch swatch) { }
		@Override public void swatchChanged(Swatch swatch) { }
	}

	// reusable images
	protected static final Image DEFAULT_IMAGE = QMLCorePlugin.getImage("icons/ui/image-view-med.png");
	/**
	 * Both images are static and shared by every swatch, so no instance disposes them.
	 */
	private   static final Image CHECKER_BG_IMAGE = QMLCorePlugin.getImage("icons/ui/background.png"); 

	private Color borderColor; 

	/**
	 * Stays null if creating the pattern failed, so every user checks it first.
	 */
	protected Pattern bgPattern;

	protected Image image;

	// client 
	protected int clientW, clientH;
	
	// image 
	protected int imageX, imageY;

	protected SwatchListener listener;
	
	private boolean isSelected;
	private Color selectedColor;
	/**
	 * Allocated by subclasses and disposed in onDispose.
	 */
	protected Color fillColor;

	public static Rectangle getDefaultBounds()
	{
		return DEFAULT_IMAGE.getBounds();
	}

	public Swatch(Composite parent, int style, Color borderColor)
	{
		// NO_BACKGROUND is safe because each paint path fills the whole client area;
		// DOUBLE_BUFFERED keeps repaints from flickering.
		super(parent, style | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
		
		this.borderColor = (borderColor != null) ? borderColor : SystemColors.DARK_GRAY;

		Display display = parent.getDisplay();
		
		selectedColor = display.getSystemColor(SWT.COLOR_LIST_SELECTION);

		try 
		{
			// If this fails, the error is logged and the swatch works without the checker pattern.
			bgPattern = new Pattern(display, CHECKER_BG_IMAGE);
		}
		catch (SWTException e)
		{
			QMLCorePlugin.warning(e);
		}

		addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				if (listener != null)
					listener.swatchDoubleClicked(Swatch.this);
			}
			@Override
			public void mouseUp(MouseEvent e)
			{
				// Only the first release of a click sequence counts, so a double click reports one
				// swatchClicked and then swatchDoubleClicked.
				if (e.count == 1 && listener != null)
					listener.swatchClicked(Swatch.this);
			}
		});

		addPaintListener(new PaintListener() 
		{
			@Override
			public void paintControl(PaintEvent e)
			{
				Swatch.this.paintControl(e.gc);
				Swatch.this.paintBorder(e.gc);
			}
		});

		addDisposeListener(new DisposeListener() 
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				Swatch.this.onDispose();
			}
		});

		addControlListener(new ControlAdapter() 
		{
			@Override
			public void controlResized(ControlEvent event)
			{
				clientW = Swatch.this.getClientArea().width;
				clientH = Swatch.this.getClientArea().height;
				
				// Centres the image and can go negative. For example, a 60-wide client and a
				// 20-wide image give imageX (60-20)/2 = 20.
				imageX = (clientW-DEFAULT_IMAGE.getBounds().width)/2;
				imageY = (clientH-DEFAULT_IMAGE.getBounds().height)/2;
			}
		});
	}
	
	public void setListener(SwatchListener listener)
	{
		this.listener = listener;
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		redraw();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Control#computeSize(int, int, boolean)
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		// Both hints must be positive (SWT.DEFAULT is -1); otherwise the size falls back to a
		// fixed 60 by 30.
		if (wHint > 0 && hHint > 0)
		{
			return new Point(wHint, hHint);
		}

		return new Point(60, 30);
	}

	///////////////////////////////////////////////////////////////////////////
	// painting
	///////////////////////////////////////////////////////////////////////////

	protected void paintControl(GC gc) 
	{
		// The disabled look is drawn only here; the enabled branches in subclasses and in
		// paintBorder both skip it.
		if (!isEnabled())
		{
			gc.fillRectangle(0, 0, clientW, clientH);
			gc.setForeground(borderColor);
			gc.drawRectangle(0, 0, clientW-1, clientH-1);
		}
	}

	/**
	 * Painting for after the control paints its own
	 */
	protected void paintBorder(GC gc) 
	{
		if (isEnabled())
		{
			if (isSelected)
			{
				gc.setLineWidth(2);
				gc.setForeground(selectedColor);
				// The 2-pixel line at an inset of 1 keeps the thicker outline inside the client
				// area.
				gc.drawRectangle(1, 1, clientW-2, clientH-2);
			}
			else
			{
				gc.setForeground(borderColor);
				gc.drawRectangle(0, 0, clientW-1, clientH-1);
			}
		}
	}

	public void onDispose()
	{
		if (fillColor != null)
		{
			fillColor.dispose();
			fillColor = null;
		}

		if (listener != null)
		{
			// Cleared so that no callbacks reach the listener after disposal.
			listener = null;
		}
		
		if (bgPattern != null)
		{
			bgPattern.dispose();
			bgPattern = null;
		}
	}
	

	@Override
	public abstract boolean equals(Object object);
	
	@Override
	public abstract int hashCode();
}
