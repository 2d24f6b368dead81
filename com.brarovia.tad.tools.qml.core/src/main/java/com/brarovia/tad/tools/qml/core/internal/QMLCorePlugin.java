/*
 * Eclipse UI plugin activator for the QML tooling, holding shared ids, icon paths and preference
 * keys along with a static singleton that is set in start and cleared in stop. On the first bundle
 * STARTED event after start, it launches the file indexer, the project-config monitor, the asset
 * monitor and the marker updater, and stop shuts them down again. Static helpers send log entries
 * to the plugin log, or to stdout when no instance exists. They also cache icons in the plugin's
 * image registry, read extension-registry content types, and look up the active workbench window,
 * shell and site, returning null wherever a link in that chain is absent. Helpers that dereference
 * getDefault() need start to have run first.
 */
package com.brarovia.tad.tools.qml.core.internal;

import com.brarovia.tad.tools.qml.core.ProjectConfigMonitor;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;
import com.brarovia.tad.tools.qml.core.uia.AssetMonitor;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeMatcher;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.service.prefs.BackingStoreException;

public class QMLCorePlugin extends AbstractUIPlugin {
	// Plugin
	public static final String ID_PLUGIN = "com.brarovia.tad.tools.qml.core";
	/**
	 * Ids derived from ID_PLUGIN; for example, this one is
	 * "com.brarovia.tad.tools.qml.core.editor.visual".
	 */
	public static final String ID_VISUAL_EDITOR_EXTENSION = QMLCorePlugin.ID_PLUGIN + ".editor.visual";
	public static final String ID_EDITOR_ACTIONS_EXTENSION = QMLCorePlugin.ID_PLUGIN + ".editor.actions";
	
	// Editor
	public static final String ID_EDITOR_QML = "com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor";
	public static final String ID_EDITOR_QML_CONTEXT = ID_EDITOR_QML + ".context";
	public static final String ID_EDITOR_SCOPE_QML = ID_PLUGIN + ".editor.scope";
	
	// Markers
	public static final String ID_MARKER_QML_PROBLEM = ID_PLUGIN + ".qml_problem";
	public static final String ID_MARKER_QML_ACCESSIBILITY_PROBLEM = ID_PLUGIN + ".qml_accessibility_problem";
	
	public static final String ID_WIZARD_FILE_QML = ID_PLUGIN + ".wizard.file";
	
	// Eclipse
	public static final String ID_TEMPLATES_VIEW = "org.eclipse.ui.texteditor.TemplatesView";
	public static final String ID_TEMPLATE_PREFERENCES_PAGE = ID_PLUGIN + ".preferences.codetemplates";

	// Editor Hovers
	public static final String ID_QML_ANNOTATION_HOVER = ID_PLUGIN + ".QMLAnnotationHover";
	public static final String ID_QML_COMBINED_HOVER = ID_PLUGIN + ".QMLCombinedHover";
	public static final String ID_QML_DOCUMENT_HOVER = ID_PLUGIN + ".QMLDocumentHover";
	public static final String ID_QML_IMAGE_HOVER = ID_PLUGIN + ".QMLImageHover";
	public static final String ID_QML_HOVER_PROXY = ID_PLUGIN + ".QMLEditorHoverProxy";
	public static final String ID_QML_COLOR_HOVER = ID_PLUGIN + ".QMLColorHover";
	
	// Views
	public static final String ID_ACCESSIBILITY_PROBLEM_VIEW = "com.brarovia.tad.tools.qml.ui.accessibility.QMLAccessibilityProblemsView";
	public static final String ID_PALETTE_VIEW = "com.brarovia.tad.tools.builder.view.palette";
	public static final String ID_ASSETS_VIEW = "com.brarovia.tad.tools.builder.view.assets";
	public static final String ID_PROPERTIES_VIEW = "com.brarovia.tad.tools.builder.view.properties";

	// Help
	public static final String ID_HELP_PREFIX = "com.brarovia.tad.tools.qml.help.";

	// Templates
	public static final String ID_CODE_TEMPLATE_CONTEXT_TYPE = ID_PLUGIN + ".codetemplates.contentType";
	public static final String KEY_CUSTOM_CODE_TEMPLATES = "com.brarovia.tad.tools.qml.core.internal.codetemplates.QMLCustomCodeTemplate";
	public static final String PREF_HIDE_PREVIEW = "hidePreview";
	public static final String PREF_PREPROCESS_PREVIEW = "preprocessPreview";

	// Images
	public static final String IMAGE_TEMPLATES_VIEW = "icons/templates-view.png";
	public static final String IMAGE_CODETEMPLATE = "icons/codetemplate.png";
	public static final String IMAGE_QML_FILE = "icons/qml-file.png";
	public static final String IMAGE_CA_OBJECT = "icons/ca-object.png";
	public static final String IMAGE_CA_PROPERTY = "icons/ca-property.png";
	public static final String IMAGE_CA_RO_PROPERTY = "icons/ca-ro-property.png";
	public static final String IMAGE_CA_FUNCTION = "icons/ca-function.png";
	public static final String IMAGE_CA_KEYWORD = "icons/ca-keyword.png";
	public static final String IMAGE_CA_ENUM = "icons/ca-enum.png";
	public static final String IMAGE_CA_VAR = "icons/ca-var.png";
	public static final String IMAGE_CA_CODE_TEMPLATE = "icons/ca-codetemplate.png";
	public static final String IMAGE_CA_IMAGE = "icons/ca-image.png";
	/**
	 * Points to the same path as IMAGE_QML_FILE, so both keys resolve to one shared registry entry
	 * and one Image.
	 */
	public static final String IMAGE_CA_QML = IMAGE_QML_FILE;
	public static final String IMAGE_MODE_SOURCE = "icons/mode-source.png";
	public static final String IMAGE_MODE_DESIGN = "icons/mode-design.png";

	public static final String IMAGE_SPLIT_VERTICAL = "icons/split-vertical.png";
	public static final String IMAGE_SPLIT_HORIZONTAL = "icons/split-horizontal.png";
	public static final String IMAGE_SWAP_NO = "icons/swap-no.gif";
	public static final String IMAGE_SWAP_VERTICAL = "icons/swap-vertical.png";
	public static final String IMAGE_SWAP_HORIZONTAL = "icons/swap-horizontal.png";

	public static final String IMAGE_OUTLINE_IMPORT = "icons/outline-import.png";
	public static final String IMAGE_OUTLINE_OBJECT = "icons/outline-object.png";
	public static final String IMAGE_OUTLINE_PROPERTY = "icons/outline-property.png";
	public static final String IMAGE_OUTLINE_ARRAY = "icons/outline-array.png";
	public static final String IMAGE_OUTLINE_FUNCTION = "icons/outline-function.png";
	public static final String IMAGE_OUTLINE_SIGNAL = "icons/outline-signal.png";
	public static final String IMAGE_OUTLINE_MODE_OBJECTS = "icons/outline-mode-objects.png";
	public static final String IMAGE_OUTLINE_MODE_OBJECTS_MEMBERS = "icons/outline-mode-objects-members.png";
	public static final String IMAGE_OUTLINE_MODE_DEBUG = "icons/outline-mode-debug.png";
	
	public static final String IMAGE_VE_MODE_PREVIEW = "icons/ves-prev.png";
	public static final String IMAGE_VE_MODE_EDIT = "icons/ves-edit.png";
	
	public static final String IMAGE_BREADCRUMB_HOME = "icons/breadcrumb-home.png";
	public static final String IMAGE_BREADCRUMB_SEPARATOR = "icons/breadcrumb-separator.png";

	public static final String IMAGE_PREVIEW_OK = "icons/preview_green.png";
	public static final String IMAGE_PREVIEW_NO_OK = "icons/preview_red.png";

	public static final String IMAGE_QUICK_FIX_INFO = "icons/quickfix_info_obj.gif";
	public static final String IMAGE_QUICK_FIX_WARNING = "icons/quickfix_warning_obj.gif";
	public static final String IMAGE_QUICK_FIX_ERROR = "icons/quickfix_error_obj.gif";
	public static final String IMAGE_ADD_TO_WHITELIST = "icons/add_whitelist.gif";
	
	public static final String IMAGE_QUICKFIX_DISABLE_ACCESSIBILITY_CHECKING = "icons/disable_accessibility_checking.png";
	public static final String IMAGE_QUICKFIX_ADD_ACCESSIBILITY_PROPERTY = "icons/add_accessibility_property.png";

	public static final String DOT = ".";

	/**
	 * Non-null only between the end of super.start and the start of stop, and every static helper
	 * reads it through getDefault().
	 */
	private static QMLCorePlugin INSTANCE;

	/**
	 * Created lazily by getDialogsFormToolkit and disposed and cleared in stop.
	 */
	private FormToolkit fDialogsFormToolkit;

	@Override
	public void start(final BundleContext context) throws Exception {
		BundleListener bundleListener = new BundleListener() {
			// Owned by this listener instance; getAndSet makes the check-and-mark atomic, so
			// concurrent STARTED events still start the services once.
			final AtomicBoolean initStarted = new AtomicBoolean(false); 			
			@Override
			public void bundleChanged(BundleEvent event) {
				// Reacts to a STARTED event from any bundle in the framework, not only this one;
				// the first such event wins, and later ones and all other event types are ignored.
				if ((event.getType() == BundleEvent.STARTED) && !initStarted.getAndSet(true)) {

					// Runs once, on the first bundle started event
					FileIndexerManager.INSTANCE.start();
					
					// Start the ProjectConfig monitor
					ProjectConfigMonitor.start();
					
					// Start the Assets monitor
					AssetMonitor.start();

					// Start to process the Markers Update Requests from the Queue
					QMLCoreAPI.getMarkerUpdaterManager().start();
				}
			}
		};
		// BundleListener events are delivered asynchronously, so the services are started from the
		// event thread after an event arrives, not inside this start call.
		context.addBundleListener(bundleListener);

		super.start(context);
		// Assigned only after super.start succeeds; until then getDefault returns null, log falls
		// back to stdout and the image helpers cannot be used.
		INSTANCE = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Background services are stopped before INSTANCE is cleared, so anything they log while
		// shutting down still reaches the plugin log.
		QMLCoreAPI.getMarkerUpdaterManager().stop();
		FileIndexerManager.INSTANCE.stop();
		ProjectConfigMonitor.stop();
		AssetMonitor.stop();
		SWTUtil.disposeIDEColors();
		// From here on, log calls print to stdout instead of the plugin log.
		INSTANCE = null;
		super.stop(context);

		if (this.fDialogsFormToolkit != null) {
			this.fDialogsFormToolkit.dispose();
			this.fDialogsFormToolkit = null;
		}
	}

	/**
	 * Returns the default instance of the QMLCorePlugin
	 * 
	 * @return The default QMLCorePlugin instance
	 */
	public static QMLCorePlugin getDefault() {
		return INSTANCE;
	}

	/**
	 * Throws a RuntimeException when the path does not resolve inside this plugin; see
	 * getImageOrNull for the non-throwing form.
	 */
	public static Image getImage(String iconPath) {
		return getImageCore(iconPath, true);
	}
	
	public static Image getImageOrNull(String iconPath) {
		return getImageCore(iconPath, false);
	}	
	
	/**
	 * The registry doubles as a cache keyed by path: on the first call for IMAGE_QML_FILE, get
	 * misses, the descriptor is loaded from this plugin and put, and the second get creates the
	 * Image; later calls return that same Image. The registry owns these images, so callers must
	 * not dispose them.
	 */
	private static Image getImageCore(String iconPath, boolean failOnError) {
		ImageRegistry imageRegistry = getDefault().getImageRegistry();
		Image image = imageRegistry.get(iconPath);
		if (image == null) {
			ImageDescriptor imageDescriptor = imageDescriptorFromPlugin(ID_PLUGIN, iconPath);
			if (imageDescriptor == null) {
				if (failOnError) {
					throw new RuntimeException("Image not found: " + iconPath);
				} else {
					return null;
				}
			}
			else {
				imageRegistry.put(iconPath, imageDescriptor);
				// put stores only the descriptor, so this second get is what creates the Image.
				image = imageRegistry.get(iconPath);
			}
		}

		return image;
	}

	/**
	 * Shares cache entries with getImageCore but returns the descriptor without creating an Image,
	 * and always throws when the path is not found.
	 */
	public static ImageDescriptor getImageDescriptor(String iconPath) {
		ImageRegistry imageRegistry = getDefault().getImageRegistry();
		ImageDescriptor imageDescriptor = imageRegistry.getDescriptor(iconPath);
		if (imageDescriptor == null) {
			imageDescriptor = imageDescriptorFromPlugin(ID_PLUGIN, iconPath);
			if (imageDescriptor != null) {
				imageRegistry.put(iconPath, imageDescriptor);
			} else {
				throw new RuntimeException("Image not found: " + iconPath);
			}
		}

		return imageDescriptor;
	}

	public static RuntimeException error(String errorMessage) {
		return error(errorMessage, null);
	}

	public static RuntimeException error(Throwable throwable) {
		return error(null, throwable);
	}

	/**
	 * Returns the exception instead of throwing it, so callers can write throw error(...). For
	 * example, error(null, e) where e has the message "disk full" logs an ERROR status with "disk
	 * full" and returns a RuntimeException with that message and cause e. When both arguments are
	 * null, the message is null.
	 */
	public static RuntimeException error(String errorMessage, Throwable throwable) {
		if (errorMessage == null && throwable != null) {
			errorMessage = throwable.getMessage();
		}

		log(new Status(IStatus.ERROR, ID_PLUGIN, errorMessage, throwable));
		return new RuntimeException(errorMessage, throwable);
	}

	/**
	 * The throwable must be non-null, since its message is read before logging.
	 */
	public static void warning(Throwable throwable) {
		log(new Status(IStatus.WARNING, ID_PLUGIN, throwable.getMessage(), throwable));
	}
	
	public static void warning(String message) {
		log(new Status(IStatus.WARNING, ID_PLUGIN, message, null));
	}

	public static void warning(String message, Exception exception) {
		log(new Status(IStatus.WARNING, ID_PLUGIN, message, exception));
	}

	public static void note(String message) {
		log(new Status(IStatus.INFO, ID_PLUGIN, message));
	}
	
	public static void note(String message, Exception exception) {
		log(new Status(IStatus.INFO, ID_PLUGIN, message, exception));
	}

	/**
	 * Safe to call before start or after stop, because output then goes to System.out via the
	 * status's toString.
	 */
	public static void log(IStatus status) {
		QMLCorePlugin plugin = getDefault();
		if (plugin != null) {
			plugin.getLog().log(status);
		} else {
			System.out.println(status);
		}
	}

	/**
	 * Display.getCurrent is null off the UI thread, so the first call must come from the UI
	 * thread; later calls return the cached toolkit from any thread.
	 */
	public FormToolkit getDialogsFormToolkit() {
		if (this.fDialogsFormToolkit == null) {
			FormColors colors = new FormColors(Display.getCurrent());
			colors.setBackground(null);
			colors.setForeground(null);
			this.fDialogsFormToolkit = new FormToolkit(colors);
		}

		return this.fDialogsFormToolkit;
	}

	/**
	 * Writes this plugin's instance-scope preferences to the backing store. A
	 * BackingStoreException is logged as an error, and the returned exception is dropped, so the
	 * failure does not reach the caller.
	 */
	public static void flushInstanceScope() {
		try {
			InstanceScope.INSTANCE.getNode(QMLCorePlugin.ID_PLUGIN).flush();
		} catch (BackingStoreException e) {
			error(e);
		}
	}

	/**
	 * Holds the result of getRegisteredFileTypes once at least one file-extensions attribute has
	 * been found.
	 */
	private static Set<String> registeredFileTypes;
	
	/**
	 * Collects file extensions from content types contributed by bundles whose name starts with
	 * "com.brarovia.tad.tools". The result is cached after the first successful scan. It stays null
	 * when no such content type declares file-extensions, and in that case the scan is repeated on
	 * the next call.
	 */
	public static Collection<String> getRegisteredFileTypes() {
		if (registeredFileTypes == null) {
			Set<String> fileExtensions =  new HashSet<String>();
						
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			// Extension point through which the Eclipse platform registers content types.
			IExtensionPoint point = registry.getExtensionPoint("org.eclipse.core.contenttype.contentTypes"); //  Eclipse Registry Content Type ID
			
			if (point != null) {
			    IExtension[] allExtensions = point.getExtensions();
			    for (IExtension ext : allExtensions){
			    	String contributorName = ext.getContributor().getName();
			    	// Only content types contributed by bundles whose symbolic name has this
			    	// prefix are counted.
			    	if (contributorName.startsWith("com.brarovia.tad.tools")) {
					    for (IConfigurationElement elem : ext.getConfigurationElements()){
					        if (elem.getName().equals("content-type")) {
			                	String fileExtensionStr = elem.getAttribute("file-extensions"); //  Eclipse Registry Content Type file-extensions attribute
			                	if (fileExtensionStr != null) {  
						        	// The attribute is split on commas with no trimming, so
						        	// "qml,js" yields "qml" and "js", while "qml, js" yields "qml"
						        	// and " js"; duplicates across bundles collapse in the set.
						        	fileExtensions.addAll(Arrays.asList(fileExtensionStr.split(","))); //  Eclipse Registry Content Type file-extensions attribute split by , token
			                        // The unmodifiable wrapper is a view over fileExtensions, so
			                        // extensions added later in the same scan still appear in it;
			                        // reassigning it on each hit changes nothing beyond the first.
			                        registeredFileTypes = Collections.unmodifiableSet(fileExtensions);
			                	}
					        }
					    }
			    	}
			    }
			}
		}
		return registeredFileTypes;
	}
	
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null) {
			return window.getShell();
		}
		return null;
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		// Needs the plugin to be started, because getDefault() is dereferenced; returns null when
		// no workbench window is active.
		IWorkbench workbench = getDefault().getWorkbench();
		if (workbench != null) {
			return workbench.getActiveWorkbenchWindow();
		}
		return null;
	}	
	
	/**
	 * Walks from the active window to its active page, then to the active part, and returns null
	 * at the first missing link.
	 */
	public static IWorkbenchSite getSite() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				IWorkbenchPart part = page.getActivePart();
				if (part != null) {
					return part.getSite();
				}
			}
		}
		return null;
	}	

	/**
	 * Matches on the file name alone, not on file contents, and returns null when no registered
	 * content type fits.
	 */
	public static IContentType getContentType(String fileName) {
		IContentTypeMatcher matcher = Platform.getContentTypeManager();
		return matcher.findContentTypeFor(fileName);
	}
}
