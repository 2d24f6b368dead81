/*
 * Builds the visual area beside the QML source. createPartControl makes a root composite with
 * VisualEditorLayout, then scans the visual editor extensions, taking at most one display for the
 * preview role and one for the editor role, each drawing in its own child container. currentMode
 * decides which container the layout stretches over root and which display is told it is visible.
 * Three paths dispose both displays, build them again on the UI thread and then notify the split
 * view: a change of active context, an SDK version change for the previewed project, and a changed
 * preference snapshot. Status codes from the displays go to the registered
 * DisplayStatusChangeListeners.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.qnx.tools.ide.core.ISDKDescriptor.IRegistry;
import com.qnx.tools.ide.core.ISDKDescriptor.ISDKChangedListener;
import com.qnx.tools.ide.core.ISDKDescriptor.SDKChangedEvent;
import com.qnx.tools.ide.core.QNXIdePlugin;
import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay.StatusListener;
import com.brarovia.tad.tools.qml.core.IVisualEditorFactory;
import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.preferences.EditorPreferencePage.EditorRefreshSnapshot;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Hosts the preview and offline editor displays that extensions of
 * com.brarovia.tad.tools.qml.core.editor.visual create, each in its own container under root. Both
 * displays are rebuilt when the previewed project's SDK version changes or when the editor refresh
 * preferences change.
 */
public class VisualEditor implements ISDKChangedListener {
    /**
     * Listener for the visual editor display status changes.
     */
    interface DisplayStatusChangeListener {
        /**
         * Called when the status of the visual editor display change.
         * @param statusCode The new status code.
         */
        void statusChanged(int statusCode);
    }
    
    /**
     * Specifies the display mode for the Visual Editor area
     */
    public enum DisplayMode {
        /** Graphical preview of the QML object*/
        PREVIEW,
        /** Offline editor*/
        EDITOR
    }
    
    private Composite previewContainer;
    private Composite editorContainer;
    private final SplitViewComposite splitViewComposite;
    private Composite root;
    /**
     * Starts as IVisualEditorDisplay.NULL and becomes null after disposal.
     * createVisualEditorDisplay treats either value as empty and fills it from a factory.
     */
    private IVisualEditorDisplay previewDisplay;
    /**
     * Null means no editor-role extension was created, which makes EDITOR mode unavailable.
     */
    private IVisualEditorDisplay editorDisplay;
    private List<DisplayStatusChangeListener> listenerList;
    private final EditorReloaderForPreferences editorReloaderForPreferences;
    /**
     * SDK version of the input file's project, recorded at construction and updated by
     * EditorReloader. It is compared to skip rebuilds when the version has not changed.
     */
    private String currentSDKVersion;
    private DisplayMode currentMode;
    
    /**
     * The split view's active context must be non-null here, since its input file's project is
     * read at once. Both listeners registered here, for SDK changes and for preference changes,
     * are removed in dispose.
     */
    VisualEditor(SplitViewComposite splitViewComposite) {
        this.previewDisplay = IVisualEditorDisplay.NULL;
        this.editorDisplay = null;
        this.listenerList = new LinkedList<DisplayStatusChangeListener>();
        this.currentMode = DisplayMode.PREVIEW;
        this.splitViewComposite = splitViewComposite;
        IProject currentProject = splitViewComposite.getActiveContext().getInputFile().getProject();
        this.currentSDKVersion = QNXIdePlugin.getQnxVersion(currentProject);
        
        IRegistry.INSTANCE.addSDKChangedListener(this);
        
        this.editorReloaderForPreferences = new EditorReloaderForPreferences(); 
    }

    /**
     * Must run before setDisplayMode, dispose or anything else that reaches updateVisibility,
     * since those use root.
     */
    public void createPartControl(Composite parent) {
        this.root = new Composite(parent, SWT.NONE);
        this.root.setLayout(new VisualEditorLayout());
        
        createVisualEditorDisplay();
    }

    /**
     * Get the current display mode for the Visual Editor area.
     * @return The current display mode.
     */
    public DisplayMode getDisplayMode() {
        return this.currentMode;
    }
    
    /**
     * Change the display mode for the Visual Editor area.
     * @param newDisplayMode The new display mode
     * @return The current display mode after the change if applied
     */
    public DisplayMode setDisplayMode(DisplayMode newDisplayMode) {
        // Falls back to PREVIEW for null, or for EDITOR when there is no editor display. For
        // example, setDisplayMode(EDITOR) without an editor extension returns PREVIEW, so the
        // returned value is the mode actually in effect.
        if (newDisplayMode == null) {
            currentMode = DisplayMode.PREVIEW;
        } else if (newDisplayMode == DisplayMode.EDITOR && editorDisplay == null) {
            currentMode = DisplayMode.PREVIEW;
        } else {
            currentMode = newDisplayMode;
        }
        
        updateVisibility();
        
        return currentMode;
    }

    private void updateVisibility() {
        if (editorDisplay != null) {
            editorDisplay.editorVisibilityChanged(currentMode == DisplayMode.EDITOR);
        }
        
        if (previewDisplay != null) {
            // The preview counts as visible only in PREVIEW mode while the split view also shows
            // the visual editor area.
            previewDisplay.editorVisibilityChanged(currentMode == DisplayMode.PREVIEW &&
                    splitViewComposite.isVisualEditorVisible());
        }
        
        // Lays root out again through VisualEditorLayout so that the container for the new mode
        // takes the client area.
        root.layout(true);
    }

    /**
     * Check if the specified display mode is available.
     * @param displayMode The display mode to look for
     * @return <code>true</code> if supported, <code>false</code> otherwise.
     */
    public boolean isDisplayModeSupported(DisplayMode displayMode) {
        switch (displayMode)
        {
        case EDITOR:
            return editorDisplay != null;
        case PREVIEW:
        default:
            // Preview needs a non-null display that also reports itself available; a display still
            // set to NULL is asked through isAvailable.
            return previewDisplay != null && previewDisplay.isAvailable();
        }
    }

    private void createVisualEditorDisplay() {
        // When disabled by the option or the preference, the displays are left as they are: NULL
        // for the preview on the first build, both null after a rebuild. No status is fired in
        // either case.
        if (QMLCoreOptions.OPTION_QML_EDITOR_VISUAL_EDITOR_AREA_DISABLE) {
            return;
        }

        boolean hidePreview =
            QMLCorePlugin.getDefault().getPreferenceStore().getBoolean(QMLCorePlugin.PREF_HIDE_PREVIEW);
        if (hidePreview) {
            return; 
        }

        IConfigurationElement[] config =
            Platform.getExtensionRegistry().getConfigurationElementsFor(QMLCorePlugin.ID_VISUAL_EDITOR_EXTENSION);

        try {
            // Each role is filled by the first matching extension only; later extensions for a
            // role that is already filled are skipped.
            for (IConfigurationElement element : config) {
                Object extension = element.createExecutableExtension("class");
                
                if (extension instanceof IVisualEditorFactory) {
                    IVisualEditorFactory factory = (IVisualEditorFactory) extension;

                    // The role attribute is matched ignoring case, so both "preview" and "Preview"
                    // select the preview slot.
                    if ("preview".equalsIgnoreCase(element.getAttribute("role")) &&
                            (IVisualEditorDisplay.NULL.equals(previewDisplay) || previewDisplay == null)) {
                        // Each display gets its own container under root, handed to the factory
                        // through the Controller as its parent. The layout later sizes children by
                        // matching them against previewContainer and editorContainer.
                        Composite displayContainer = new Composite(root, SWT.NONE);
                        Controller controller = new Controller(displayContainer, splitViewComposite.getEditor());
                        previewDisplay = factory.create(controller);
                        // Rendering results from either display are forwarded to this editor's
                        // status listeners.
                        previewDisplay.addListener(new StatusListener() {
                            @Override
                            public void renderingFinished(int statusCode) {
                                fireStatusChange(statusCode);
                            }
                        });
                        previewContainer = displayContainer;
                    } else if ("editor".equalsIgnoreCase(element.getAttribute("role")) &&
                            editorDisplay == null) {
                        Composite displayContainer = new Composite(root, SWT.NONE);
                        Controller controller = new Controller(displayContainer, splitViewComposite.getEditor());
                        editorDisplay = factory.create(controller);
                        editorDisplay.addListener(new StatusListener() {
                            @Override
                            public void renderingFinished(int statusCode) {
                                fireStatusChange(statusCode);
                            }
                        });
                        editorContainer = displayContainer;
                    }
                }
            }

            // Listeners get a status after every completed scan: 0 when a preview exists and
            // reports valid, otherwise -2, including when no preview extension matched.
            fireStatusChange((previewDisplay != null && previewDisplay.isValid()) ? 0 : -2);
        } catch (CoreException e) {
            StatusManager.getManager().handle(new Status(IStatus.WARNING, QMLCorePlugin.ID_PLUGIN, 
                    "Visual editor is not available. See log for more details.", e), StatusManager.LOG | StatusManager.SHOW | StatusManager.BLOCK);      //$NON-NLS-1$
        }
        
        updateVisibility();
    }
    
    /**
     * Both display fields end up null and every child of root, including both containers, is
     * disposed, so createVisualEditorDisplay can build from scratch.
     */
    private void disposeVisualEditorDisplay() {
        if (previewDisplay != null) {
            previewDisplay.dispose();
            previewDisplay = null;
        }
        
        if (editorDisplay != null) {
            editorDisplay.dispose();
            editorDisplay = null;
        }
        
        SWTUtil.disposeAllChildren(root);
    }
    
    private void fireStatusChange(int statusCode) {
        for (DisplayStatusChangeListener listener : listenerList) {
            listener.statusChanged(statusCode);
        }
    }
    
    void addStatusListener(DisplayStatusChangeListener listener) {
        listenerList.add(listener);
    } 
    
    /**
     * Returns the display for currentMode. This can be null when the display for that mode was
     * never created or has been disposed.
     */
    IVisualEditorDisplay getDisplay() {
        switch (currentMode)
        {
        case PREVIEW:
            return previewDisplay;
        case EDITOR:
            return editorDisplay;
        default:
            return previewDisplay;
        }
    }
    
    public void setFocus() {
        IVisualEditorDisplay display = getDisplay();
        if (display != null) {
            display.setFocus();
        }
    }
    
    /**
     * Displays are disposed before root and its containers, and then both listeners registered in
     * the constructor are removed.
     */
    public void dispose() {
        disposeVisualEditorDisplay();
        
        listenerList.clear();
        root.dispose();

        editorReloaderForPreferences.dispose();
        IRegistry.INSTANCE.removeSDKChangedListener(this);
    }

    public void saveState(IMemento memento) {
        //TODO implement
    }

    public void doRestoreState(IMemento memento) {
        //TODO implement
    }

    public void notifyActiveContextChanged() {
        if (root != null && !root.isDisposed()) {
            // The rebuild is queued on the UI thread, and root is checked again when it runs
            // because it may be disposed in between.
            root.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!root.isDisposed()) {
                        disposeVisualEditorDisplay();
                        createVisualEditorDisplay();

                        splitViewComposite.notifyVisualEditorDisplayChanged();
                    }
                }
            });
        }
    }

    /**
     * This method is used by plug-ins to notify the VisualEditor whether or not the editor is visible.  This
     * method allows the plug-in to make informed decisions such as when to render the page.
     * E.g. if the editor is not visible there is probably no reason to continue doing page previews 
     * @param isEditorVisible whether or not the editor is visible
     */
    public void setIsEditorVisible(boolean isEditorVisible) {
        // Only the display for the current mode is told; the other keeps its last visibility
        // state.
        IVisualEditorDisplay display = getDisplay();
        if (display != null) {
            display.editorVisibilityChanged(isEditorVisible);
        }
    }

    /**
     * Stacks all containers in root, and only the one for currentMode is stretched over the client
     * area.
     */
    class VisualEditorLayout extends Layout {
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            Rectangle area = composite.getClientArea();
            // Reports at least the current client area; for example, a 400x300 area with wHint 500
            // and hHint SWT.DEFAULT gives 500x300.
            return new Point(Math.max(area.width, wHint), Math.max(area.height, hHint));
        }
        
        protected void layout(Composite composite, boolean flushCache) {
            for (Control child : composite.getChildren()) {
                if (child.equals(editorContainer) && currentMode == DisplayMode.EDITOR) {
                    child.setBounds(composite.getClientArea());
                } else if (child.equals(previewContainer) && currentMode == DisplayMode.PREVIEW) {
                    child.setBounds(composite.getClientArea());
                } else {
                    // Every other child, including the container of the inactive mode, is placed
                    // at the origin with SWT.DEFAULT width and height instead of the client area.
                    child.setBounds(0, 0, SWT.DEFAULT, SWT.DEFAULT);
                }
            }
        }
    }
    
    /**
     * Passed to a factory's create call to expose the container to draw into and the editor.
     * getContext asks the editor for its context on each call rather than storing one.
     */
    private final class Controller implements IVisualEditorFactory.IController {
        private final Composite parent;
        private final IQMLEditor editor;

        public Controller(Composite parent, IQMLEditor editor) {
            this.parent = parent;
            this.editor = editor;
        }
        
        public Composite getDisplayParent() {
            return parent;
        }

        public IQMLEditor getEditor() {
            return editor;
        }

        public IQMLModelContext getContext() {
            return editor.getContext();
        }
    }

    @Override
    public void sdkChanged(SDKChangedEvent event) {
      IProject previewProject;
      IQMLModelContext activeContext = splitViewComposite.getActiveContext(); 
      if (activeContext != null) {
        previewProject = activeContext.getInputFile().getProject();
      }
      else {
        previewProject = null;
      }
      
      // Projects are compared by reference; with no active context, only an event whose project is
      // null gets past this check.
      if (event.getProject() != previewProject) {
        // The SDK changed for a project that is not being previewed, nothing to do
        return;
      }
      
      if (root != null && !root.isDisposed()) {
        // EditorReloader checks the event again on the UI thread and compares SDK versions before
        // rebuilding.
        root.getDisplay().asyncExec(new EditorReloader(root, event));
      }
    }
    
    private class EditorReloader implements Runnable {
      Composite root;
      SDKChangedEvent event;
      
      public EditorReloader(Composite root, SDKChangedEvent event) {
        this.root = root;
        this.event = event;
      }

      @Override
      public void run() {
        if (root.isDisposed()) {
          return;
        }
        
        IProject project = event.getProject();
        IQMLModelContext activeContext = splitViewComposite.getActiveContext();
        IProject previewProject = activeContext != null ? activeContext.getInputFile().getProject() : null;
        
        // The active context may have changed since sdkChanged queued this run, so the project is
        // compared again.
        if (previewProject != project) {
          // The project in question is not being previewed
          return;
        }
        
        String newSDKVersion = QNXIdePlugin.getQnxVersion(project);
        
        // Objects.equals treats two null versions as equal, so a change from null to null does not
        // rebuild.
        if (Objects.equals(newSDKVersion, currentSDKVersion)) {
          // SDK Version is the same
          return;
        }
      
        // Stored before the rebuild so that later events reporting the same version are skipped.
        currentSDKVersion = newSDKVersion;
      
        VisualEditor.this.disposeVisualEditorDisplay();
        VisualEditor.this.createVisualEditorDisplay();
        
        splitViewComposite.notifyVisualEditorDisplayChanged();
      }
    }
    
    
    /**
     * Hears every change in the plug-in preference store but rebuilds only when the
     * EditorRefreshSnapshot built from the store differs from the last one. When it does, it
     * queues itself on the UI thread as the rebuild runnable.
     */
    private class EditorReloaderForPreferences implements Runnable, IPropertyChangeListener {
      private EditorRefreshSnapshot snapshot;

      public EditorReloaderForPreferences() {
        IPreferenceStore preferenceStore = QMLCorePlugin.getDefault().getPreferenceStore();
        preferenceStore.addPropertyChangeListener(this);
        
        snapshot = new EditorRefreshSnapshot(preferenceStore);
      }
      
      public void dispose() {
        IPreferenceStore preferenceStore = QMLCorePlugin.getDefault().getPreferenceStore();
        preferenceStore.removePropertyChangeListener(this);
      }
      
      @Override
      public void propertyChange(PropertyChangeEvent event) {     
        IPreferenceStore preferenceStore = QMLCorePlugin.getDefault().getPreferenceStore();
        EditorRefreshSnapshot newSnapshot = new EditorRefreshSnapshot(preferenceStore);
      
        if(!snapshot.equals(newSnapshot)) {    
          // The snapshot is replaced before the rebuild is queued, so repeating the same change
          // does not queue another rebuild.
          snapshot = newSnapshot;

          if (root != null && !root.isDisposed()) {
            root.getDisplay().asyncExec(this);
          }
        }  
      }

      @Override
      public void run() {
        // Root may have been disposed before this queued run starts, in which case nothing is
        // rebuilt.
        if (root.isDisposed()) {
          return;
        }
        
        VisualEditor.this.disposeVisualEditorDisplay();
        VisualEditor.this.createVisualEditorDisplay();
        
        splitViewComposite.notifyVisualEditorDisplayChanged();
      }
    }
}
