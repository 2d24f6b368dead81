/*
 * Keeps one shared cache of 16x16 and 50x50 thumbnails for image assets, and drops entries when
 * the workspace reports image changes. The single instance, built when the class loads, registers
 * itself as a workspace resource listener. The thumbnail getters decode a file, scale it onto a
 * white square and store it in an ImageRegistry under its location plus size, also recording that
 * key under the file's project. After a post-change event, the keys of changed image files are
 * dropped and registered listeners are called later on the display thread. One lock guards the
 * registry, the per-project key map and the listener list.
 */
package com.brarovia.tad.tools.qml.core.internal.ui.image;

import com.brarovia.tad.tools.qml.core.QMLNature;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.internal.ui.paint.SystemColors;
import com.brarovia.tad.tools.qml.core.uia.IAsset;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ImageAssetTracker implements IResourceChangeListener {

   /**
    * Interface that UI's can implement to be notified when the image view's data changes.
    */
   public static interface ImageAssetTrackerListener {

      /**
       * Called on the UI thread after image assets of a project have changed.
       */
      public void projectImageAssetsChanged();
   }

   /**
    * Guards imageRegistry, projectImageKeysMap and projectAssetListeners. Java monitors are
    * reentrant, so the public getters can hold it while calling getImageAsset, which takes it
    * again.
    */
   private final Object lock = new Object();

   private final ImageRegistry imageRegistry;
   /**
    * These shared images are read when the class loads, so PlatformUI.getWorkbench() must already
    * succeed before this class is first used.
    */
   public final static Image FOLDER_IMG = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
   public final static Image FILE_IMG = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
   public final static Image IMG_FILE_IMG = QMLCorePlugin.getImage("icons/ui/image.png");
   private final List<ImageAssetTrackerListener> projectAssetListeners = new ArrayList<ImageAssetTrackerListener>();
   /**
    * Registry keys recorded per project, so closing a project can drop all its thumbnails without
    * scanning the registry.
    */
   private final Map<IProject, Set<String>> projectImageKeysMap = new HashMap<IProject, Set<String>>();
   /**
    * Initialized after the static images above, so the workspace listener is registered as soon as
    * the class is first used.
    */
   private static ImageAssetTracker tracker = new ImageAssetTracker();

   // Utility class that provides us access to the AMD source image.
   public static class AMDImageInfo {
      public enum Type {
         NONE, REPEATABLE, SLICING
      }

      /**
       * Filled by ImageUtil.getAMDImageInfo. The source path is resolved relative to the amd
       * file's folder. A "sliceMargins:" line sets SLICING and, when it holds four space-separated
       * integers, sets the margins in left, right, top, bottom order. "repeatable: true" sets
       * REPEATABLE. With neither line, type stays null and the margins stay 0.
       */
      private IAsset source;
      private Type type;
      private int left;
      private int right;
      private int top;
      private int bottom;

      public IAsset getSource() {
         return source;
      }

      public void setSource(IAsset source) {
         this.source = source;
      }

      public int getLeft() {
         return left;
      }

      public void setLeft(int left) {
         this.left = left;
      }

      public int getRight() {
         return right;
      }

      public void setRight(int right) {
         this.right = right;
      }

      public int getTop() {
         return top;
      }

      public void setTop(int top) {
         this.top = top;
      }

      public int getBottom() {
         return bottom;
      }

      public void setBottom(int bottom) {
         this.bottom = bottom;
      }

      public Type getType() {
         return type;
      }

      public void setType(Type type) {
         this.type = type;
      }

   };

   public static ImageAssetTracker getInstance() {
      return tracker;
   }

   /**
    * Private, so getInstance is the only way in; nothing in this class removes the listener once
    * it is added here.
    */
   private ImageAssetTracker() {
      final IWorkspace workspace = ResourcesPlugin.getWorkspace();
      imageRegistry = new ImageRegistry();

      workspace.addResourceChangeListener(this);
   }

   /**
    * Get a image resized to the requested size.
    * 
    * @param imageFile
    * @param size
    * 
    * @return
    */
   private Image getImageAsset(IAsset imageFile, int size) {

      Image image = null;
      if (null == imageFile) {
         return null;
      }

      // AMD files are not loaded directly
      if (!(imageFile.getFullPath().getFileExtension().toLowerCase()).endsWith("amd")) {
         // Example: a file at /w/p/a.png requested at size 16 gives the key "/w/p/a.png_16".
         // deleteCachedResources rebuilds the same string from the location, so both formats must
         // stay in step. Files whose extension ends in amd skip this block and get null.
         String key = imageFile.getLocation() + "_" + size;

         synchronized (lock) {
            image = imageRegistry.get(key);

            // A missing file is neither decoded nor cached, so null is returned and the next call
            // checks again.
            if ((null == image) && imageFile.exists()) {
               Image originalImage = null;

               /* Some images cannot be decoded by SWT and throw SWTException, e.g.
                * Unsupported or unrecognized format (bad data)
                * Unsupported or unrecognized format
                * ERROR_INVALID_IMAGE
                * 
                * Such images are skipped.
                */
               try {
                  originalImage = new Image(SWTUtil.getDisplay(), imageFile.getLocation().toString());
               } catch (SWTException e) {
                  // Nothing is cached for an undecodable file, so each later request tries to
                  // decode it again.
                  return null;
               }
               // The scaled copy is a new image, so the full-size original is disposed right away
               // and only the thumbnail is kept.
               image = ImageUtil.scaleImage(originalImage, size, size, SystemColors.WHITE);
               originalImage.dispose();
               imageRegistry.put(key, image);

               IProject project = imageFile.getProject();
               // Keys of assets without a project are cached but not recorded per project, so only
               // deleteCachedResources removes them.
               if (null != project) {
                  Set<String> keys = projectImageKeysMap.get(project);
                  if (null == keys) {
                     keys = new HashSet<String>();
                     projectImageKeysMap.put(project, keys);
                  }

                  keys.add(key);
               }
            }
         }
      }

      return image;
   }

   /**
    * Called when a project is found closed. A project with no cached thumbnails yields a null set,
    * which the helper ignores.
    */
   private void deleteCachedImages(IProject project) {
      synchronized (lock) {
         Set<String> keys = projectImageKeysMap.remove(project);
         deleteCachedImages(keys);
      }
   }

   /**
    * Only the _16 and _50 keys are rebuilt, matching the two public thumbnail sizes, and both are
    * removed whether or not they were cached. Example: /w/p/a.png gives /w/p/a.png_16 and
    * /w/p/a.png_50.
    */
   private void deleteCachedResources(List<IResource> resources) {
      Set<String> staleKeys = new HashSet<String>();
      synchronized (lock) {
         for (IResource res : resources) {
            String key = res.getLocation().toString();
            IProject project = res.getProject();

            String key16 = key + "_16";
            String key50 = key + "_50";
            if (null != project) {
               Set<String> keys = projectImageKeysMap.get(project);
               if (null != keys) {
                  keys.remove(key16);
                  keys.remove(key50);
               }
            }

            staleKeys.add(key16);
            staleKeys.add(key50);
         }

         deleteCachedImages(staleKeys);
      }
   }

   private void deleteCachedImages(Set<String> keys) {
      if (null != keys) {
         for (String key : keys) {
            imageRegistry.remove(key);
         }

      }
   }

   /**
    * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
    */
   @Override
   public void resourceChanged(IResourceChangeEvent event) {
      synchronized (lock) {

         // Only post-change events are handled; every other event type returns at once.
         if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
            return;
         }

         final ArrayList<IResource> changed = new ArrayList<IResource>();
         IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
            @Override
            public boolean visit(IResourceDelta delta) {
               final IResource resource = delta.getResource();
               if (resource.getType() == IResource.ROOT) {
                  // always go to the children.
                  return true;
               } else if (resource.getType() == IResource.PROJECT) {
                  IProject resProject = (IProject) resource;
                  try {
                     // A closed project's thumbnails are dropped and its children are skipped.
                     // This alone calls no listeners, since nothing is added to changed.
                     if (!resProject.isOpen()) {
                        deleteCachedImages(resProject);
                        return false;
                     }

                     // Children of projects that QMLNature.isQMLProject rejects are not visited.
                     if (!(QMLNature.isQMLProject(resProject))) {
                        return false;
                     }
                  } catch (CoreException e) {
                     // After logging, the visitor falls through to return true, so the project's
                     // children are still visited.
                     QMLCorePlugin.error("Problem occurred when detecting required nature for project: " + resProject, e);
                  }
               } else if ((resource.getType() == IResource.FILE)
                     && FileIndexerUtil.isImageFile((IFile) resource)) {
                  final int kind = delta.getKind();
                  if ((kind == IResourceDelta.ADDED) || (kind == IResourceDelta.REMOVED)
                        || (kind == IResourceDelta.CHANGED) || (kind == IResourceDelta.ADDED_PHANTOM)
                        || (kind == IResourceDelta.REMOVED_PHANTOM)) {
                     changed.add(resource);
                  }
               }

               return true;
            }
         };

         try {
            event.getDelta().accept(visitor);
         } catch (CoreException e) {
            QMLCorePlugin.error(e);
         }

         // No image file changed, so there is nothing to clear and no listener is called.
         if (changed.size() == 0) {
            return;
         }

         deleteCachedResources(changed);

         // Notify the listening UIs on the UI thread
         final Display display = SWTUtil.getDisplay();
         // If the display is already disposed, the cache is still cleared but listeners are not
         // notified.
         if (!display.isDisposed()) {
            display.asyncExec(new Runnable() {

               /**
                * @see java.lang.Runnable#run()
                */
               @Override
               public void run() {
                  // Runs after resourceChanged has returned. Listeners are called in registration
                  // order while the lock is held, and because the lock is reentrant they can
                  // request thumbnails again from this thread.
                  synchronized (lock) {
                     for (ImageAssetTrackerListener listener : projectAssetListeners) {
                        listener.projectImageAssetsChanged();
                     }
                  }
               }
            });
         }
      }
   }

   /**
    * Get the image of size 16x16.
    * 
    * @param imageFile
    * @return the cached image
    */
   public Image getThumbnailImage_16x16(IAsset imageFile) {

      synchronized (lock) {
         if (null == imageFile) {
            return null;
         }

         // For an amd file, the thumbnail comes from the source image named inside it, and the amd
         // file is read from disk on each call. Without a source line the source is null, so the
         // result is null.
         if ((imageFile.getFullPath().getFileExtension().toLowerCase()).endsWith("amd")) {
            AMDImageInfo info = ImageUtil.getAMDImageInfo(imageFile);
            return getImageAsset(info.getSource(), 16);
         } else {
            return getImageAsset(imageFile, 16);
         }
      }
   }

   /**
    * Get the image of size 50x50.
    * 
    * @param imageFile
    * @return the cached image
    */
   public Image getThumbnailImage_50x50(IAsset imageFile) {

      synchronized (lock) {
         if (null == imageFile) {
            return null;
         }

         // Same amd handling as the 16x16 getter, at size 50.
         if ((imageFile.getFullPath().getFileExtension().toLowerCase()).endsWith("amd")) {
            AMDImageInfo info = ImageUtil.getAMDImageInfo(imageFile);
            return getImageAsset(info.getSource(), 50);
         } else {
            return getImageAsset(imageFile, 50);
         }
      }
   }

   /**
    * Anything that is not a file counts as a folder.
    */
   public static boolean isFolder(IAsset asset) {
      return (asset.isFile() == false);
   }

   public static boolean isImage(IAsset asset) {
      return (asset.isFile() && FileIndexerUtil.isImageFile(asset.getFullPath()));
   }

   /**
    * Gives the same result as isFolder(asset) || isImage(asset).
    */
   public static boolean isValid(IAsset asset) {
      boolean isFile = asset.isFile();
      boolean isFolder = !isFile;
      if (isFolder || (isFile && FileIndexerUtil.isImageFile(asset.getFullPath()))) {
         return true;
      }

      return false;
   }

   /**
    * An ArrayList allows duplicates, so a listener added twice is called twice, and one remove
    * drops only one occurrence.
    */
   public void addProjectAssetListener(ImageAssetTrackerListener projectAssetListener) {
      synchronized (lock) {
         projectAssetListeners.add(projectAssetListener);
      }
   }

   public void removeProjectAssetListener(ImageAssetTrackerListener projectAssetListener) {
      synchronized (lock) {
         projectAssetListeners.remove(projectAssetListener);
      }
   }

   /**
    * Uses the calling thread's display when there is one, otherwise the default display.
    */
   public static Display getDisplay() {

      Display display = Display.getCurrent();
      if (null == display) {
         display = Display.getDefault();
      }

      return display;
   }

}
