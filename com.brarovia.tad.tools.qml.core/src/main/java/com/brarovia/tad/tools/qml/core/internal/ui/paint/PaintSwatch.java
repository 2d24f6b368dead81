/*
 * Shows a Paint value as a swatch on the Swatch canvas. The constructor and setPaint turn a null
 * paint into Paint.UNDEFINED_PAINT, then setPaintInternal converts it into drawing state: the
 * inherited fillColor and image fields, plus the local fillAlpha. paintControl reads that state on
 * every repaint. A color holder is drawn with its alpha over the checker pattern, and an indirect
 * paint reference shows the shared default image. Equality and hash depend on the paint alone.
 */
package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import com.brarovia.tad.tools.qml.core.model.ColorHolder;
import com.brarovia.tad.tools.qml.core.model.PaintHolder;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

public class PaintSwatch extends Swatch
{
	private Paint paint;
	
	// widget specific
	private int fillAlpha;			

	public PaintSwatch(Composite parent, int style, Paint paint)
	{
		this(parent, style, paint, null);
	}

	public PaintSwatch(Composite parent, int style, Paint paint, Color borderColor)
	{
		super(parent, style, borderColor);
		this.paint = (paint != null) ? paint : Paint.UNDEFINED_PAINT;
		setPaintInternal(this.paint);
	}

	public void setPaint(Paint paint)
	{
		this.paint = (paint != null) ? paint : Paint.UNDEFINED_PAINT;
		
		try
		{
			if (!isDisposed())
			{
				// Repaints are held off while the state changes; the finally block turns them back
				// on and forces a redraw even if setPaintInternal throws.
				setRedraw(false);
			}
			
			setPaintInternal(this.paint);
		}
		finally
		{
			if (!isDisposed())
			{
				setRedraw(true);
				redraw();
			}
		}

		// The listener is told after every call, even when the new paint equals the old one.
		if (listener != null)
			listener.swatchChanged(this);
	}

	private void setPaintInternal(Paint paint)
	{
		this.paint = paint;
		
		image = null;

		// Each color paint allocates its own Color owned by this swatch, so the previous one is
		// disposed here; onDispose in Swatch releases the last one.
		if (fillColor != null)
		{
			fillColor.dispose();
			fillColor = null;
		}
		
		fillAlpha = 255;

		switch(paint.getKind())
		{
			case COLOR_HOLDER:
				
				ColorHolder ch = paint.getColorHolder();
				if (ch != null && ch.getKind() == ColorHolder.Kind.COLOR && ch.getColorKind() == ColorHolder.ColorKind.Transparent)
				{
					fillColor = null;
					fillAlpha = 0;
				}
				else
				{
					RGBA rgba = (ch != null) ? ColorUtil.colorHolderToRgba(ch) : null;
					// If there is no holder or no RGBA, fillColor stays null and alpha stays 255,
					// which falls back to a plain background fill.
					if (rgba != null)
					{
						// Created on the default device and owned by this swatch until the next
						// paint change or disposal.
						fillColor = new Color(null, rgba.getRGB());
						fillAlpha = rgba.alpha;
					}
				}
				break;
				
			case PAINT_HOLDER:
				
				PaintHolder ph = paint.getPaintHolder();
				if (ph != null && ph.getKind() == PaintHolder.Kind.INDIRECT_REFERENCE)
				{
					// Points at the shared static image, which this class must not dispose.
					image = DEFAULT_IMAGE;
				}
				
				break;
				
			case UNDEFINED:
				break;				
		}
	}
	
	public Paint getPaint()
	{
		return paint;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.core.internal.ui.paint.Swatch#paintControl(org.eclipse.swt.graphics.GC)
	 */
	@Override
	protected void paintControl(GC gc)
	{
		super.paintControl(gc);
		
		if (isEnabled())
		{
			switch(paint.getKind())
			{
				case COLOR_HOLDER:
					
					// For example, an alpha of 128 blends the color half over the checker; fully
					// opaque colors skip the pattern.
					if (fillAlpha < 255 && bgPattern != null)
					{
						gc.setBackgroundPattern(bgPattern);
						gc.fillRectangle(0, 0, clientW, clientH);
					}
					
					if (fillColor != null)
					{
						gc.setAlpha(fillAlpha);
						gc.setBackground(fillColor);
						gc.fillRectangle(0, 0, clientW, clientH);
						// Alpha is reset so paintBorder, which runs next, draws the border opaque.
						gc.setAlpha(255);
					}
					else
					{
						// With no color, this fills with the current background, which is the
						// checker pattern if it was set just above (the transparent case).
						gc.fillRectangle(0, 0, clientW, clientH);
					}
					
					break;
					
				case PAINT_HOLDER:
					
					gc.fillRectangle(0, 0, clientW, clientH);
					if (image != null)
					{
						gc.drawImage(image, imageX, imageY);
					}
					break;
					
				case UNDEFINED:
					
					gc.fillRectangle(0, 0, clientW, clientH);
					break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.core.internal.ui.paint.Swatch#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object)
	{
		if (object == this) return true;
		
		if (!(object instanceof PaintSwatch)) return false;
		
		PaintSwatch other = (PaintSwatch) object;
		return paint.equals(other.paint);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.core.internal.ui.paint.Swatch#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return paint.hashCode();
	}
}
