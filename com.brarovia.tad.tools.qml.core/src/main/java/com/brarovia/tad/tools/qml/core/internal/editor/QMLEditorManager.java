package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLEditorManager;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.PlatformUI;

/**
 * Keeps the open QML editors. The shared {@link QMLEditorScope} listens to the workbench while at
 * least one editor is open.
 */
public final class QMLEditorManager implements IQMLEditorManager {

	private static final QMLEditorManager INSTANCE = new QMLEditorManager();

	private final List<QMLEditor> editors = new CopyOnWriteArrayList<QMLEditor>();

	private boolean scopeAttached;

	private QMLEditorManager() {
	}

	public static QMLEditorManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The open editors, in the order they were opened.
	 */
	List<QMLEditor> getEditors() {
		return editors;
	}

	/**
	 * Called on the UI thread when the editor control is created. The scope needs an active
	 * workbench window; without one it is attached by a later editor.
	 */
	void register(QMLEditor editor) {
		editors.add(editor);
		if (!scopeAttached && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			QMLEditorScope.attach();
			scopeAttached = true;
		}
	}

	void unregister(QMLEditor editor) {
		if (editors.remove(editor) && editors.isEmpty() && scopeAttached) {
			QMLEditorScope.detach();
			scopeAttached = false;
		}
	}

	/**
	 * The displays of the open editors whose visual editor cannot be seen now.
	 */
	@Override
	public List<IVisualEditorDisplay> getHiddenDisplays() {
		List<IVisualEditorDisplay> displays = new ArrayList<IVisualEditorDisplay>();
		for (QMLEditor editor : editors) {
			IVisualEditorDisplay display = editor.getVisualEditorDisplay();
			if (display != null && !editor.getSplitView().isVisualEditorVisible()) {
				displays.add(display);
			}
		}
		return displays;
	}
}
