package com.brarovia.tad.tools.qml.core.internal.ui.image;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.ui.image.ImageAssetTracker.AMDImageInfo;
import com.brarovia.tad.tools.qml.core.uia.IAsset;
import com.brarovia.tad.tools.qml.core.uia.UIAUtils;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class ImageUtil {

   /**
    * Scale the provided image to the requested size, keeping its aspect ratio, and return it. The space around the scaled
    * image is filled with the background color.
    * 
    * @param source
    * @param newWidth
    * @param newHeight
    * @param background
    * 
    * @return Calling method is responsible for disposing of the image after it is no longer needed
    */
   public static Image scaleImage(Image source, int newWidth, int newHeight, Color background) {
      //get the original dimensions
      Rectangle sourceBounds = source.getBounds();
      int oldWidth = sourceBounds.width;
      int oldHeight = sourceBounds.height;

      //calculate the aspect ratio
      double widthRatio = 1.0 * newWidth / oldWidth;
      double heightRatio = 1.0 * newHeight / oldHeight;
      int destWidth;
      int destHeight;
      // The smaller ratio is used so the image fits both ways. For example, 100x50 into 16x16 uses
      // 0.16, giving 16x8 with destY 4.
      if (heightRatio < widthRatio) {
         destWidth = (int) (oldWidth * heightRatio);
         destHeight = (int) (oldHeight * heightRatio);
      } else {
         destWidth = (int) (oldWidth * widthRatio);
         destHeight = (int) (oldHeight * widthRatio);
      }
      int destX = (newWidth - destWidth) / 2;
      int destY = (newHeight - destHeight) / 2;

      //draw the image into the tile (centered if necessary)
      Image newImage = new Image(SWTUtil.getDisplay(), newWidth, newHeight);
      GC gc = new GC(newImage);
      try {
         // These calls may throw where advanced graphics are unavailable; scaling then continues
         // without them.
         gc.setAntialias(SWT.ON);
         gc.setInterpolation(SWT.HIGH);
      } catch (SWTException e) {
         //some platforms and graphics types cannot be antialiased 
         //just ignore the exception and do it without anti-aliasing
      }
      gc.setBackground(background);
      gc.fillRectangle(0, 0, newWidth, newHeight);
      gc.drawImage(source, 0, 0, oldWidth, oldHeight, destX, destY, destWidth, destHeight);
      // Only the GC is released here. The source image is left to the caller, and so is the
      // returned image.
      gc.dispose();

      return newImage;
   }

   /**
    * Input containing '%' is treated as already encoded and returned as is. Otherwise, e.g. "a
    * b.png" becomes "a%20b.png". The result is null on a syntax error.
    */
   public static String encodeUriString(String input) {
      if (input.contains("%")) {
         return input;
      }
      try {
         return new URI(null, input, null).toASCIIString();
      } catch (URISyntaxException e) {
         return null;
      }
   }

   /**
    * Reads the source image, slice margins and repeatable setting from an amd file, line by line.
    * 
    * @param amdFile
    * @return
    */
   public static AMDImageInfo getAMDImageInfo(IAsset amdFile) {
      // Lines are applied in file order, so later lines override earlier ones. "repeatable: true"
      // after sliceMargins leaves the type REPEATABLE. Type and source stay null when their lines
      // are absent, and on an IOException the fields read so far are returned.
      BufferedReader reader = null;
      AMDImageInfo amdInfo = new AMDImageInfo();

      try {
         InputStream is = new FileInputStream(amdFile.getLocation().toFile());
         reader = new BufferedReader(new InputStreamReader(is));

         String line = reader.readLine();
         while (line != null) {
            if (line.startsWith("source:")) {
               line = line.substring(line.indexOf(":") + 1).trim();

               IPath filePath = amdFile.getFullPath();
               IPath sourcePath = filePath.removeLastSegments(1);
               // Drops the first and last character, the quotes. For example, source: "img/b.png"
               // resolves to img/b.png next to the .amd file.
               sourcePath = sourcePath.append(line.substring(1, line.length() - 1));

               // The file handle may refer to a resource that does not exist in the workspace yet
               IFile imageFile = ResourcesPlugin.getWorkspace().getRoot().getFile(sourcePath);
               amdInfo.setSource(UIAUtils.createAsset(imageFile));
            } else if (line.startsWith("sliceMargins:")) {
               amdInfo.setType(AMDImageInfo.Type.SLICING);
               line = line.substring(line.indexOf(":") + 1).trim();
               // Needs exactly four space-separated ints in left, right, top, bottom order. Any
               // other count leaves the margins at 0, but the type is still SLICING.
               String[] tokens = line.split(" ");

               if (4 == tokens.length) {
                  amdInfo.setLeft(Integer.parseInt(tokens[0]));
                  amdInfo.setRight(Integer.parseInt(tokens[1]));
                  amdInfo.setTop(Integer.parseInt(tokens[2]));
                  amdInfo.setBottom(Integer.parseInt(tokens[3]));
               }

            } else if (line.startsWith("repeatable:")) {
               line = line.substring(line.indexOf(":") + 1).trim();
               // Only "true", in any case, sets REPEATABLE; any other value leaves the type as it
               // was.
               if (Boolean.parseBoolean(line)) {
                  amdInfo.setType(AMDImageInfo.Type.REPEATABLE);
               }

            }

            line = reader.readLine();
         }

      } catch (IOException ioe) {
         QMLCorePlugin.error(ioe);
      } finally {
         // Errors on close are ignored so that the info already read is still returned.
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (IOException e) {

         }
      }

      return amdInfo;
   }

   private ImageUtil() {
   }
}
