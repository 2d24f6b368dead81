package com.brarovia.tad.tools.qml.core.util;

import com.qnx.tools.ide.core.QNXIdePlugin;

import org.eclipse.core.resources.IProject;

/**
 * Information about the SDK a project builds against.
 */
public class SDKInfo {

    private SDKInfo() {
    }

    /**
     * Returns the version for the UI framework imports of the project's SDK. It is "1." followed by
     * the minor number of the SDK version, e.g. "1.2" for SDK 10.2.1, and "1.0" when the SDK version
     * has no minor number.
     * 
     * @return the import version, never null
     */
    public static String getCascadesVersion(IProject project) {
        String[] parts = QNXIdePlugin.getQnxVersion(project).split("\\."); //$NON-NLS-1$
        return "1." + (parts.length > 1 && parts[1].matches("\\d+") ? parts[1] : "0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
