package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLEditor;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Link to a file, a workspace file or a file outside the workspace, and optionally to a range in
 * it.
 */
public class QMLResourceHyperlink implements IHyperlink {

	private final IPath location;
	private final TextRange selectionRange;
	private final String text;
	private final TextRange targetRange;

	/**
	 * @param selectionRange the range of the link in the source
	 * @param targetRange the range selected in the opened file, or null
	 */
	public QMLResourceHyperlink(IPath location, TextRange selectionRange, String text, TextRange targetRange) {
		this.location = location;
		this.selectionRange = selectionRange;
		this.text = text;
		this.targetRange = targetRange;
	}

	@Override
	public IRegion getHyperlinkRegion() {
		return new Region(selectionRange.getOffset(), selectionRange.getLength());
	}

	@Override
	public String getTypeLabel() {
		return null;
	}

	@Override
	public String getHyperlinkText() {
		return text;
	}

	@Override
	public void open() {
		IWorkbenchPage page = SWTUtil.getActivePage(PlatformUI.getWorkbench());
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
		try {
			IEditorPart editor = file != null ? IDE.openEditor(page, file, true) : IDE.openEditorOnFileStore(page,
					EFS.getLocalFileSystem().getStore(location));
			if (targetRange != null) {
				if (editor instanceof IQMLEditor) {
					SWTUtil.selectInTextViewer((IQMLEditor) editor, targetRange);
				} else if (editor instanceof ITextEditor) {
					((ITextEditor) editor).selectAndReveal(targetRange.getOffset(), targetRange.getLength());
				}
			}
		} catch (PartInitException e) {
			QMLCorePlugin.warning(e);
		}
	}
}
