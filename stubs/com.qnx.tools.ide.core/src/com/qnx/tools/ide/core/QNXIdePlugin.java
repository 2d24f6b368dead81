/*
 * Stand-in for the IDE's SDK core: the SDK version a project builds against, read from the project
 * preference "sdk.version" of this bundle, else from the workspace preference, else a fixed default.
 */
package com.qnx.tools.ide.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class QNXIdePlugin {
	public static final String ID_PLUGIN = "com.qnx.tools.ide.core";
	public static final String KEY_SDK_VERSION = "sdk.version";
	public static final String DEFAULT_SDK_VERSION = "10.2.0";

	/**
	 * Returns the SDK version of the project, never null.
	 */
	public static String getQnxVersion(IProject project) {
		IScopeContext[] scopes = project != null
				? new IScopeContext[] { new ProjectScope(project), InstanceScope.INSTANCE }
				: new IScopeContext[] { InstanceScope.INSTANCE };
		return Platform.getPreferencesService().getString(ID_PLUGIN, KEY_SDK_VERSION, DEFAULT_SDK_VERSION, scopes);
	}
}
