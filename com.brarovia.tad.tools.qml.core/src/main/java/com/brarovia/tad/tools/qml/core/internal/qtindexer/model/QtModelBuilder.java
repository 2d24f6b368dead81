package com.brarovia.tad.tools.qml.core.internal.qtindexer.model;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfoLoader;
import com.brarovia.tad.tools.qml.core.model.IStaticModelInfo;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Builds the framework model of one framework version from the plug-in's model data, keeping
 * the libraries, components and members that version has. Built models are shared.
 */
public class QtModelBuilder {

	/**
	 * The framework versions of the test models; 2.0 is the one on Qt 5.
	 */
	public enum TestModelVersion {
		CASCADES_1_0(1, 0), CASCADES_1_1(1, 1), CASCADES_1_2(1, 2), CASCADES_2_0(2, 0);

		private final int[] version;

		private TestModelVersion(int major, int minor) {
			version = new int[] { major, minor };
		}
	}

	/**
	 * The version used without a project: the newest one on Qt 4.
	 */
	private static final String DEFAULT_VERSION = "1.2"; //$NON-NLS-1$

	private static final Map<String, IStaticModelInfo> MODELS = new HashMap<String, IStaticModelInfo>();

	private QtModelBuilder() {
	}

	/**
	 * @param dataPath the model data to read, or null for the plug-in's
	 */
	public static IStaticModelInfo getTestModelInfo(TestModelVersion version, String dataPath) {
		return getModelInfo(dataPath != null ? dataPath : StaticModelInfoLoader.MODEL_PATH, version.version);
	}

	/**
	 * The model of the framework version the project's SDK has; the default version for null.
	 */
	public static IStaticModelInfo getModelInfo(IProject project) {
		String[] parts = (project != null ? SDKInfo.getCascadesVersion(project) : DEFAULT_VERSION).split("\\."); //$NON-NLS-1$
		return getModelInfo(StaticModelInfoLoader.MODEL_PATH, new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) });
	}

	private static synchronized IStaticModelInfo getModelInfo(String dataPath, int[] version) {
		String key = dataPath + ' ' + version[0] + '.' + version[1];
		IStaticModelInfo model = MODELS.get(key);
		if (model == null) {
			model = StaticModelInfoLoader.createModelInfo(dataPath, version);
			MODELS.put(key, model);
		}
		return model;
	}
}
