package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUISupport;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Static helpers for layouts, dialogs, shared colours, display-thread checks and selecting text in
 * QML editors.
 */
public class SWTUtil {

    //
    // SWT Layout related
    //
    public static GridLayout createGridLayoutNoMargin(int numColumns, boolean equalWidth) {
        GridLayout gridLayout = new GridLayout(numColumns, equalWidth);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        return gridLayout;
    }

    public static GridLayout createGridLayoutNoMarginNoSpacing(
            int numColumns, boolean equalWidth) {
        GridLayout gridLayout = createGridLayoutNoMargin(numColumns, equalWidth);
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        return gridLayout;
    }

    public static RowLayout createRowLayoutNoMargin() {
        RowLayout rowLayout = new RowLayout();
        rowLayout.marginTop = 0;
        rowLayout.marginBottom = 0;
        rowLayout.marginLeft = 0;
        rowLayout.marginRight = 0;
        return rowLayout;
    }

    //
    // SWT Generic widgets related
    //
    public static Color getFadedTextColor(Control control) {
        return control.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
    }

    //
    // SWT UI related
    //

    /**
     * Shows an error message dialog. The dialog is opened asynchronously, so
     * this method returns without waiting for the user.
     * 
     * @param errorMessage
     *            the message to display.
     */
    public static void showAsyncErrorMessage(final String errorMessage) {
        // The display is looked up on the calling thread. The dialog opens later on the UI thread,
        // so this call returns before the user answers.
        final Display display = SWTUtil.getDisplay();
        display.asyncExec(new Runnable() {

            @Override
            public void run() {
                MessageDialog.openError(display.getActiveShell(), "Error", errorMessage);
            }
        });
    }

    /**
     * Shows a blocking confirmation dialog. The dialog runs synchronously and
     * blocks until the user has responded.
     * 
     * @param message
     *            the message to display.
     * @return <code>true</code> if the user confirmed, <code>false</code> otherwise
     */
    public static boolean showSyncConfirmDialog(final String message) {
        // A one-element array carries the result out of the Runnable, because captured locals must
        // be final. syncExec blocks until run() completes, so res[0] is set before it is returned.
        final boolean[] res = new boolean[1];
        final Display display = SWTUtil.getDisplay();
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                res[0] = MessageDialog.openConfirm(display.getActiveShell(), "Confirm", message);
            }
        });
        return res[0];
    }

    /**
     * Shows a blocking warning dialog with custom buttons. The dialog runs
     * synchronously and blocks until the user has responded.
     * 
     * @param buttonNames
     *            the button text of the buttons; the first one is the default.
     * @param message
     *            the message to display.
     * @return the index of the button that was selected, as returned by
     *         {@link MessageDialog#open()}
     */
    public static int showSyncCustomDialog(final String[] buttonNames, final String message) {
        // buttonNames must hold at least one entry. Only res[0] receives the result, and button 0
        // is the default.
        final int[] res = new int[buttonNames.length];
        final Display display = getDisplay();
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(display.getActiveShell(), "Warning", null, message, MessageDialog.WARNING, buttonNames,
                        0);
                res[0] = dialog.open();
            }
        });
        return res[0];
    }

    /**
     * Creates a separator UI composite.
     * 
     * @param parent
     *            the composite which is laid out as the separator area.
     * @param columnSpan
     *            column span for the grid data of this label area.
     * @param text
     *            the text of the separator label.
     * @return the label control of the separator.
     */
    public static Control createLabelSeparator(Composite parent, int columnSpan, String text) {
        // This replaces the layout and layout data of parent, so parent should be a composite made
        // only for the separator. Its own parent must use a GridLayout, because GridData is set on
        // it.
        GridLayout separatorLayout = new GridLayout(2, false);
        separatorLayout.verticalSpacing = 0;
        separatorLayout.horizontalSpacing = 0;
        separatorLayout.marginHeight = 3;
        separatorLayout.marginWidth = 3;
        parent.setLayout(separatorLayout);
        parent.setLayoutData(new GridData(SWT.FILL, 0, true, false, columnSpan, 1));
        setBGColor(parent);

        Label separatorLabel = new Label(parent, SWT.NONE);
        separatorLabel.setText(text);
        // Update font size
        FontData fontData = separatorLabel.getFont().getFontData()[0];
        fontData.setHeight(10);
        // This font belongs to this method and is freed when parent is disposed.
        final Font labelFont = new Font(parent.getDisplay(), fontData);
        separatorLabel.setFont(labelFont);
        separatorLabel.setBackground(getIDEDarkenedBgColor());

        parent.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (!labelFont.isDisposed()) {
                    labelFont.dispose();
                }

            }
        });

        parent.setBackground(getIDEDarkenedBgColor());

        return separatorLabel;
    }

    /**
     * A table still on the default font is switched to the dialog font before measuring, because
     * item height depends on the font. Example: 20 px items, 5 rows, a 25 px header and 1 px grid
     * lines give 20*5 + 25 + 1*4 = 129.
     */
    public static int getTableHeightHint(Table table, int rows) {
        if (table.getFont().equals(JFaceResources.getDefaultFont()))
            table.setFont(JFaceResources.getDialogFont());
        int result = table.getItemHeight() * rows + table.getHeaderHeight();
        if (table.getLinesVisible())
            result += table.getGridLineWidth() * (rows - 1);
        return result;
    }

    /**
     * Creates a darker gray painting color (based on the system colors).
     * 
     * @return the darker gray system color painting of the current display.
     */
    public static Color createDarkenedWidgetBgColor() {
        final Display display = SWTUtil.getDisplay();
        RGB widgetBgNormal = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
        float[] hsb = widgetBgNormal.getHSB();
        // Only brightness is scaled; hue and saturation stay the same. For example, brightness 0.8
        // becomes 0.72. The caller owns the returned Color and must dispose it.
        RGB widgetBgDarker = new RGB(hsb[0], hsb[1], hsb[2] * 0.9f);
        return new Color(display, widgetBgDarker);
    }

    /**
     * Clears all children and disposes them.
     * 
     * @param compo
     *            the composite to cleanup.
     */
    public static void disposeAllChildren(final Composite compo) {
        if ((compo == null) || compo.isDisposed()) {
            return;
        }

        Control[] children = compo.getChildren();
        if (children != null) {
            for (Control child : children) {
                child.dispose();
            }
        }
    }

    /**
     * Throws unless the caller runs on the thread of the default display.
     */
    public static void assertDisplayThread() {
        Display display = Display.getDefault();
        Thread displayThread = display.getThread();
        Thread currentThread = Thread.currentThread();
        if (!currentThread.equals(displayThread)) {
            throw new IllegalStateException(
                    "Invalid thread for write-access. Is: "
                            + currentThread + ", Should be: " + displayThread);
        }
    }

    /**
     * If the control or its display is null, r is dropped silently. r runs inline on the control's
     * UI thread; otherwise it is queued asynchronously, and the caller must not rely on it having
     * finished.
     */
    public static void runOnDisplayThreadOf(Control comp, Runnable r) {
        if (comp == null) {
            return;
        }
        Display compDisplay = comp.getDisplay();
        if (compDisplay == null) {
            return;
        }
        Display currentThreadDisplay = Display.getCurrent();
        if (currentThreadDisplay != null && compDisplay.getThread().equals(currentThreadDisplay.getThread())) {
            r.run();
        } else {
            compDisplay.asyncExec(r);
        }
    }

    /**
     * Must be called on the UI thread. Returns null when there is no viewer or the selection is
     * empty. The widget offset is mapped to the unfolded document offset, because folded regions
     * shift widget offsets; the length is not remapped.
     */
    public static TextRange getActualTextSelectionRange(IQMLEditor editor) {
        SWTUtil.assertDisplayThread();

        Point selectionRange = null;
        ISourceViewer textViewer = editor.getTextViewer();
        if (textViewer != null) {
            selectionRange = textViewer.getTextWidget().getSelectionRange();
        }

        if (selectionRange != null && selectionRange.y != 0) {
            return TextRange.forOffsetLength(SemanticModelUISupport.getUnfoldedOffset(textViewer, selectionRange.x), selectionRange.y);
        } else {
            return null;
        }
    }

    /**
     * Returns the current display. First it looks to the currently active
     * workbench window shell display. If that is not available, it returns the
     * display of the current thread, and finally the default display.
     * 
     * @see Display#getDefault()
     */
    public static Display getDisplay() {
        Display display = null;

        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        if (window != null) {
            Shell shell = window.getShell();
            if (shell != null) {
                display = shell.getDisplay();
            }
        }

        if (display == null) {
            display = Display.getCurrent();
        }

        if (display == null) {
            display = Display.getDefault();
        }
        return display;
    }

    public static IWorkbenchPage getActivePage(IWorkbench workBench) {
        IWorkbenchWindow window = workBench.getActiveWorkbenchWindow();
        return window.getActivePage();
    }

    /**
     * If no editor is open and forceOpenEditor is false, nothing is selected. A failure to open
     * the editor, or an editor that is not an IQMLEditor, also ends the call quietly.
     */
    public static void selectInTextViewer(IQMLModelContext context, TextRange range, boolean forceOpenEditor) {
        IQMLEditor editor = QMLEditor.getEditorFor(context);
        if (editor == null) {
            if (!forceOpenEditor) {
                return;
            }
            try {
                IWorkbench workbench = PlatformUI.getWorkbench();
                IWorkbenchPage page = SWTUtil.getActivePage(workbench);
                IEditorPart openEditor = IDE.openEditor(page, context.getInputFile().getWorkspaceFile(),
                                                        QMLCorePlugin.ID_EDITOR_QML,
                                                        true);
                if (!(openEditor instanceof IQMLEditor)) {
                    return;
                }
                editor = (IQMLEditor) openEditor;
            } catch (IllegalStateException e) {
                return;
            } catch (PartInitException e) {
                return;
            }
        }
        SWTUtil.selectInTextViewer(editor, range);
    }

    public static void selectInTextViewer(IQMLEditor editor, TextRange range) {
        if (range != null) {
            ISourceViewer viewer = editor.getTextViewer();
            if (viewer != null) {
                int offset = range.getOffset();
                int len = range.getLength();
                // Folds over the range are expanded first, so hidden text can be selected and
                // revealed.
                expandAnnotations(viewer, offset, len);
                // A negative length anchors the selection at the range end and puts the caret at
                // its start. Example: offset 10, length 4 selects from 14 back to 10.
                viewer.setSelectedRange(offset + len, -len);
                viewer.revealRange(offset, len);
            }
        }
    }

    private static void expandAnnotations(ISourceViewer sourceViewer, int offset, int length) {
        // Callers must pass a ProjectionViewer. Without projection mode there is nothing to
        // expand.
        ProjectionViewer pv = (ProjectionViewer) sourceViewer;
        if (pv == null || !pv.isProjectionMode()) {
            return;
        }

        List<ProjectionAnnotation> modifiedAnnotations = new ArrayList<ProjectionAnnotation>();
        ProjectionAnnotationModel projectionAnnotationModel = pv.getProjectionAnnotationModel();
        // The two true flags also include folds that start before the range or end after it.
        Iterator<ProjectionAnnotation> iter = (Iterator) projectionAnnotationModel.getAnnotationIterator(offset, length, true, true);
        while (iter.hasNext()) {
            ProjectionAnnotation annotation = iter.next();
            annotation.markExpanded();
            modifiedAnnotations.add(annotation);
        }

        // The annotations are passed back as modified only, with none added or removed, so the
        // model and viewer apply the expanded state.
        projectionAnnotationModel.modifyAnnotations(new ProjectionAnnotation[0], Collections.EMPTY_MAP,
                                                    modifiedAnnotations.toArray(new ProjectionAnnotation[0]));
    }

    /**
     * These colours are created lazily and shared. This class owns them, and only disposeIDEColors
     * frees them.
     */
    private static Color IDE_BG_COLOR;
    private static Color IDE_DARKENED_BG_COLOR;

    public static synchronized Color getIDEBgColor() {
        if (IDE_BG_COLOR == null) {
            IDE_BG_COLOR = new Color(getDisplay(), 246, 246, 246);
        }
        return IDE_BG_COLOR;
    }

    public static synchronized Color getIDEDarkenedBgColor() {
        if (IDE_DARKENED_BG_COLOR == null) {
            IDE_DARKENED_BG_COLOR = newDarkenedBGColor();
        }
        return IDE_DARKENED_BG_COLOR;
    }

    public static void setBGColor(Control c) {
        c.setBackground(getIDEBgColor());
    }

    public static void setFGBGColor(Control c) {
        setBGColor(c);
        c.setForeground(c.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
    }

    /**
     * The IDE background brightness is lowered by 10%. For example, gray 246 becomes about 221.
     */
    private static synchronized Color newDarkenedBGColor() {
        RGB widgetBgNormal = getIDEBgColor().getRGB();
        float[] hsb = widgetBgNormal.getHSB();
        RGB widgetBgDarker = new RGB(hsb[0], hsb[1], hsb[2] * 0.9f);
        return new Color(getDisplay(), widgetBgDarker);
    }

    public static synchronized void disposeIDEColors() {
        if (IDE_BG_COLOR != null && !IDE_BG_COLOR.isDisposed()) {
            IDE_BG_COLOR.dispose();
        }
        if (IDE_DARKENED_BG_COLOR != null && !IDE_DARKENED_BG_COLOR.isDisposed()) {
            IDE_DARKENED_BG_COLOR.dispose();
        }
    }

    /**
     * Returns the most suitable small image for the given object.
     * In case there's no small image for any fallbacks, <code>null</code> is returned.
     * 
     * @param source the source with the fallbacks
     */
    public static Image getSmallImage(IDisplayIconDesc source) {
        // Walks the fallback chain until an image resolves. The chain must end in null, or this
        // loop never stops.
        while (source != null) {
            String smallImage = source.getSmallImage();
            Image image = QMLCorePlugin.getImageOrNull(smallImage);
            if (image != null) {
                return image;
            }
            source = source.getFallback();
        }
        return null;
    }

    /**
     * Returns the most suitable large image for the given object.
     * In case there's no large image for any fallbacks, <code>null</code> is returned.
     * 
     * @param source the source with the fallbacks
     */
    public static Image getLargeImage(IDisplayIconDesc source) {
        while (source != null) {
            String largeImage = source.getLargeImage();
            Image image = QMLCorePlugin.getImageOrNull(largeImage);
            if (image != null) {
                return image;
            }
            source = source.getFallback();
        }
        return null;
    }

    /**
     * Returns the most suitable image (large or small) for the given object.
     * In case there's no image for any fallbacks, <code>null</code> is returned.
     * 
     * @param displayIconDesc the source with the fallbacks
     * @param preferLarge if it's preferred for a large one for each fallback instead
     *        of preferring small image for each fallback.
     */
    public static Image getImage(IDisplayIconDesc displayIconDesc, boolean preferLarge) {
        return preferLarge
               ? getLargeImage(displayIconDesc)
               : getSmallImage(displayIconDesc);
    }
}
