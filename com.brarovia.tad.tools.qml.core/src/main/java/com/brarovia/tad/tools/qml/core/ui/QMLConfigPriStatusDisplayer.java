/*
 * Asks the user, on the UI thread, whether a hand-edited config.pri should be regenerated. It
 * returns true only when they answer Yes and the preference store then saves without error.
 */
package com.brarovia.tad.tools.qml.core.ui;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.conf.IQMLConfigPriStatusDisplayer;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class QMLConfigPriStatusDisplayer implements IQMLConfigPriStatusDisplayer {

	@Override
	public boolean shouldOverWriteConfig(final IFile file, final IProject project) {
		final String message = "User changes to " + file.getName() + " detected. "
				+ "This file is built automatically and is not meant to be edited.\n"
				+ "Auto-generate config.pri (discards user changes)?";
		final Display display = SWTUtil.getDisplay();
		// A one-element array carries the answer out of the Runnable, since locals it captures
		// must be effectively final.
		final boolean[] res = new boolean[1];
		display.syncExec(new Runnable() {
			public void run() {
				try {
					ScopedPreferenceStore store = new ScopedPreferenceStore(new ProjectScope(project), QMLCorePlugin.ID_PLUGIN);
					// The dialog records the toggle's state in project-scoped preferences under
					// the key suppress-dialog.
					int resCode = MessageDialogWithToggle.openYesNoQuestion(display.getActiveShell(), "Regenerating config.pri file", message, "Remember my decision",
						false, store, "suppress-dialog").getReturnCode();
					// If save throws, res[0] keeps its default false, so the caller sees No even
					// after a Yes.
					store.save();
					res[0] = (resCode == IDialogConstants.YES_ID);
				} catch (IOException e) {
					QMLCorePlugin.warning(e);
				}
			}
		});
		return res[0];
	}
}
