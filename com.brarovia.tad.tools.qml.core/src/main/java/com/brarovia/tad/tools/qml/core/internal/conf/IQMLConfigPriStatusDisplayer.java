package com.brarovia.tad.tools.qml.core.internal.conf;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Asks whether a config.pri file that was edited by the user may be regenerated.
 */
public interface IQMLConfigPriStatusDisplayer {

	/**
	 * @param file the edited config.pri file
	 * @param project the project of the file
	 * @return true if the file may be overwritten
	 */
	boolean shouldOverWriteConfig(IFile file, IProject project);
}
