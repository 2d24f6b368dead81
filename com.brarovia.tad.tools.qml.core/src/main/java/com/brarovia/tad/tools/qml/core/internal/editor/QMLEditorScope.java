/*
 * Keeps QMLEditor instances told whether they are on screen by watching the workbench through one
 * shared listener object. attach creates that object on its first call and later calls do nothing;
 * detach removes every listener it added and clears it, so a later attach builds a fresh one. The
 * constructor registers for page and perspective events on the active window, and pageActivated
 * moves the part listener to each newly active page. Part hidden or visible events, and
 * perspectives that hide the editor area, go through setIsVisible, which ignores any part that is
 * not a QMLEditor.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

final class QMLEditorScope implements IPageListener, IPartListener2,
		IPerspectiveListener2 {

	/**
	 * The one live instance, or null when detached; attach and detach share the class lock, so
	 * they never both change it at once.
	 */
	private static QMLEditorScope editorScope = null;

	private final IWorkbenchWindow activeWindow;
	private IWorkbenchPage activePage;

	static synchronized void attach() {
		if (editorScope == null) {
			editorScope = new QMLEditorScope();
		}
	}

	static synchronized void detach() {
		if (editorScope != null) {
			editorScope.destroy();
			editorScope = null;
		}
	}

	QMLEditorScope() {
		// Only the window active at creation is observed, so the scope follows no other window.
		activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		activeWindow.addPerspectiveListener(this);
		activeWindow.addPageListener(this);
		activePage = activeWindow.getActivePage();
		if (activePage != null) {
			activePage.addPartListener(this);
		}
	}

	/*
	 * IPageListener.pageOpened()
	 */
	public void pageOpened(IWorkbenchPage page) {
	}

	/*
	 * IPageListener.pageClosed()
	 */
	public void pageClosed(IWorkbenchPage page) {
	}

	/*
	 * IPageListener.pageActivated()
	 */
	public void pageActivated(IWorkbenchPage page) {
		// The part listener is moved rather than added, so the scope listens to at most one page
		// at a time.
		if (activePage != page) {
			if (activePage != null) {
				activePage.removePartListener(this);
			}

			activePage = page;

			if (activePage != null) {
				activePage.addPartListener(this);
			}
		}
	}

	/*
	 * IPartListener2.partActivated()
	 */
	public void partActivated(IWorkbenchPartReference partRef) {
	}

	/*
	 * IPartListener2.partBroughtToTop()
	 */
	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	/*
	 * IPartListener2.partClosed()
	 */
	public void partClosed(IWorkbenchPartReference partRef) {
	}

	/*
	 * IPartListener2.partDeactivated()
	 */
	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	/*
	 * IPartListener2.partHidden()
	 */
	public void partHidden(IWorkbenchPartReference partRef) {
		// getPart(false) does not restore the part, so it can be null; setIsVisible then does
		// nothing.
		setIsVisible(partRef.getPart(false), false);
	}

	/*
	 * IPartListener2.partInputChanged()
	 */
	public void partInputChanged(IWorkbenchPartReference partRef) {
	}

	/*
	 * IPartListener2.partOpened()
	 */
	public void partOpened(IWorkbenchPartReference partRef) {
	}

	/*
	 * IPartListener2.partVisible()
	 */
	public void partVisible(IWorkbenchPartReference partRef) {
		setIsVisible(partRef.getPart(false), true);
	}

	private void setIsVisible(IWorkbenchPart part, boolean isVisible) {
		if (part instanceof QMLEditor) {
			((QMLEditor) part).setIsEditorVisible(isVisible);
		}
	}

	private void destroy() {
		if (activePage != null) {
			activePage.removePartListener(this);
			activePage = null;
		}
		activeWindow.removePageListener(this);
		activeWindow.removePerspectiveListener(this);
	}

	/*
	 * IPerspectiveListener2.perspectiveActivated()
	 */
	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		// Editors change only when the editor area is hidden; each editor reference on the page is
		// then marked not visible.
		if (!page.isEditorAreaVisible()) {
			for (IEditorReference editorRef : page.getEditorReferences()) {
				setIsVisible(editorRef.getPart(false), false);
			}
		}
	}

	/*
	 * IPerspectiveListener2.perspectiveChanged()
	 */
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {
	}

	/*
	 * IPerspectiveListener2.perspectiveChanged()
	 */
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective,
			IWorkbenchPartReference partRef, String changeId) {
	}
}
