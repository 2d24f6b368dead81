/*
 * Builds a field-editor page on the plug-in's preference store, with five fields in a grid; the
 * field editors load and store their own values. EditorRefreshSnapshot captures the two preview
 * settings at one moment, so two snapshots can be compared with equals.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreHelpContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * General QML editor settings: bracket matching, problems while typing and the visual preview.
 */
public class EditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * The preview settings at one moment. Open editors rebuild their visual displays when a new
	 * snapshot differs from the one they hold.
	 */
	public static class EditorRefreshSnapshot {

		/**
		 * Both flags are read once in the constructor; later changes to the store do not alter a
		 * snapshot.
		 */
		private final boolean hidePreview;

		private final boolean preprocessPreview;

		public EditorRefreshSnapshot(IPreferenceStore store) {
			hidePreview = store.getBoolean(QMLCorePlugin.PREF_HIDE_PREVIEW);
			preprocessPreview = store.getBoolean(QMLCorePlugin.PREF_PREPROCESS_PREVIEW);
		}

		/**
		 * Only the two flags count, so snapshots taken at different times with the same settings
		 * are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof EditorRefreshSnapshot)) {
				return false;
			}
			EditorRefreshSnapshot other = (EditorRefreshSnapshot) obj;
			return hidePreview == other.hidePreview && preprocessPreview == other.preprocessPreview;
		}

		@Override
		public int hashCode() {
			// Each flag has its own bit, so the four combinations hash to 0 to 3; for example hide
			// off and preprocess on gives 2. Equal snapshots always hash alike.
			return (hidePreview ? 1 : 0) + (preprocessPreview ? 2 : 0);
		}
	}

	public EditorPreferencePage() {
		super(GRID);
		// The store is set here, before the field editors are created, so they load from and save
		// to the plug-in's store.
		setPreferenceStore(QMLCorePlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		addField(new BooleanFieldEditor("matchingBrackets", "Highlight &matching brackets", parent)); //$NON-NLS-1$
		addField(new ColorFieldEditor("matchingBracketsColor", "Matching brackets &color:", parent)); //$NON-NLS-1$
		addField(new BooleanFieldEditor("handleTemporaryProblems", "Report &problems as you type", parent)); //$NON-NLS-1$
		// The two preview fields use the same keys that EditorRefreshSnapshot reads.
		addField(new BooleanFieldEditor(QMLCorePlugin.PREF_HIDE_PREVIEW, "&Hide the visual preview", parent));
		addField(new BooleanFieldEditor(QMLCorePlugin.PREF_PREPROCESS_PREVIEW,
				"&Show preprocessing details of the preview", parent));
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// The help context is attached after super.createControl, since getControl returns the
		// page control only once it exists.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),
				QMLCoreHelpContext.ID_EDITOR_PREFERENCE_PAGE);
	}

	public void init(IWorkbench workbench) {
	}
}
