/*
 * Shows an image inside a Swatch, centred on a white fill while the control is enabled. Two
 * swatches are equal when their images are equal, and the centring offsets are set later on the UI
 * thread whenever the image changes.
 */
package com.brarovia.tad.tools.qml.core.internal.ui.image;

import com.brarovia.tad.tools.qml.core.internal.ui.paint.Swatch;
import com.brarovia.tad.tools.qml.core.internal.ui.paint.SystemColors;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ImageSwatch extends Swatch {

   /**
    * Runs the three-argument constructor first and then clears fillColor, so this value replaces
    * whatever construction set.
    */
   public ImageSwatch(Composite parent, int style) {
      this(parent, style, null);
      fillColor = null; // image colors may be anything
   }

   public ImageSwatch(Composite parent, int style, Color borderColor) {
      super(parent, style, borderColor);
   }

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object object) {
      // A swatch without an image is unequal to everything, itself included; hashCode gives 0 in
      // that case.
      if (image == null) {
         return false;
      }

      if (object == this) {
         return true;
      }

      if (!(object instanceof ImageSwatch)) {
         return false;
      }

      ImageSwatch other = (ImageSwatch) object;

      return image.equals(other.image);
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      return image == null ? 0 : image.hashCode();
   }

   public void setImage(Image image) {
      this.image = image;

      // Compute the offsets that center a 16x16 image, then repaint, asynchronously on the UI thread
      getDisplay().asyncExec(new Runnable() {

         /**
          * @see java.lang.Runnable#run()
          */
         @Override
         public void run() {
            // Example: a 24x20 client area gives imageX 4 and imageY 2.
            imageX = (clientW - 16) / 2;
            imageY = (clientH - 16) / 2;
            if (!isDisposed()) {
               redraw();
            }
         }
      });
   }

   /**
    * @see com.brarovia.tad.tools.qml.core.internal.ui.paint.Swatch#paintControl(org.eclipse.swt.graphics.GC)
    */
   @Override
   protected void paintControl(GC gc) {
      super.paintControl(gc);
      if (isEnabled()) { // only if enabled will you see the colors or images
         // With no image, or a disposed one, the client area is filled with the GC's current
         // background instead.
         if ((image == null) || image.isDisposed()) {
            gc.fillRectangle(0, 0, clientW, clientH);
         } else {
            gc.setBackground(SystemColors.WHITE);
            gc.fillRectangle(0, 0, clientW, clientH);
            // The image is drawn one pixel below the computed vertical offset.
            gc.drawImage(image, imageX, imageY + 1);
         }
      }
   }
}
