/*
 * Brings a projection viewer's folding mode in line with the code.folding.enable preference,
 * waiting until the QML editor is visible if it is hidden. runWhenNextVisible either toggles at
 * once or, for a hidden editor, stores the page, registers itself as a part listener and records
 * itself as the adapter's folding runner. Later, partVisible cancels that registration and
 * toggles, while partClosed only cancels.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;

public final class ToggleFoldingRunner implements IPartListener2 {

    private IWorkbenchPage fPage;
    QMLEditor qmlEditor;

    private IQMLEditorAdapter fEditorAdapter;

    public ToggleFoldingRunner(IQMLEditorAdapter editorAdapter) {
        fEditorAdapter = editorAdapter;
        qmlEditor = fEditorAdapter.getQMLEditor();
    }

    private void toggleFolding() {
        ISourceViewer sourceViewer = fEditorAdapter.getSourceViewer();
        if (sourceViewer instanceof ProjectionViewer) {
            ProjectionViewer pv = (ProjectionViewer) sourceViewer;
            // TOGGLE flips the projection mode, so it runs only on a mismatch. With projection on
            // and the preference off, one toggle turns it off; matching states leave the viewer
            // untouched.
            if (pv.isProjectionMode() != isFoldingEnabled()) {
                if (pv.canDoOperation(ProjectionViewer.TOGGLE)) {
                    pv.doOperation(ProjectionViewer.TOGGLE);
                }
            }
        }
    }

    static public boolean isFoldingEnabled() {
        return QMLCorePlugin.getDefault().getPreferenceStore()
                .getBoolean("code.folding.enable");
    }

    public void runWhenNextVisible() {
        ToggleFoldingRunner foldingRunner = fEditorAdapter.getFoldingRunner();
        if (foldingRunner != null) {
            // If a runner is already pending in the adapter, it is cancelled and this call returns
            // without toggling or registering.
            foldingRunner.cancel(); // previous is cancelled
            return;
        }
        IWorkbenchPartSite site = qmlEditor.getSite();
        if (site != null) {
            IWorkbenchPage page = site.getPage();
            // A hidden editor defers the toggle; when there is no site, the toggle runs right
            // away.
            if (!page.isPartVisible(qmlEditor)) {
                fPage = page;
                fEditorAdapter.setFoldingRunner(this);
                page.addPartListener(this);
                return;
            }
        }
        toggleFolding();
    }

    private void cancel() {
        if (fPage != null) {
            fPage.removePartListener(this);
            fPage = null;
        }
        ToggleFoldingRunner foldingRunner = fEditorAdapter.getFoldingRunner();
        // The adapter slot is cleared only when it still holds this runner, so a different runner
        // recorded there is kept.
        if (foldingRunner == this) {
            fEditorAdapter.setFoldingRunner(null);
        }
    }

    public void partVisible(IWorkbenchPartReference partRef) {
        // getPart(false) does not restore the part, and events for any other part are ignored.
        if (qmlEditor.equals(partRef.getPart(false))) {
            cancel();
            toggleFolding();
        }
    }

    public void partClosed(IWorkbenchPartReference partRef) {
        if (qmlEditor.equals(partRef.getPart(false))) {
            cancel();
        }
    }

    public void partActivated(IWorkbenchPartReference partRef) {
    }

    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }

    public void partDeactivated(IWorkbenchPartReference partRef) {
    }

    public void partOpened(IWorkbenchPartReference partRef) {
    }

    public void partHidden(IWorkbenchPartReference partRef) {
    }

    public void partInputChanged(IWorkbenchPartReference partRef) {
    }
}
