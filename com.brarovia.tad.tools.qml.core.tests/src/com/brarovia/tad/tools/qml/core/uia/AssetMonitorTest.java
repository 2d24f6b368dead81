/*
 * Builds one QML project whose files each break or just keep an asset rule, then waits for the
 * asset problem markers to match expected path-and-message strings built from the same message
 * templates. It then sets the no-default severity to ignore and then to error, and finally adds
 * the missing default file, waiting each time for the markers to follow. The plug-in preference
 * store is shared, so tearDown restores that key and deletes the project.
 */
package com.brarovia.tad.tools.qml.core.uia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;

public class AssetMonitorTest {

	private static final String NO_DEFAULT_KEY = "com.brarovia.tad.tools.qml.core.asset.problem.asset.no.default";

	private IProject project;

	@AfterEach
	public void tearDown() throws CoreException {
		// Without this reset, the error severity set in the test would carry over into later tests
		// that use the same store.
		QMLCorePlugin.getDefault().getPreferenceStore().setToDefault(NO_DEFAULT_KEY);
		TestProjects.delete(project);
	}

	/**
	 * Each asset rule marks the file or folder that breaks it and not its neighbour that keeps it;
	 * the no-default marker follows its severity preference and goes once the default is added.
	 */
	@Test
	public void assetRulesMarkWhatBreaksThem() throws Exception {
		// One character over the 27 the message reports as the limit; the 27-character name added
		// below must stay unmarked.
		String longName = "n".repeat(24) + ".png"; // 28 characters
		ArrayList<String> files = new ArrayList<>();
		files.add("qml/Outside.qml");
		files.add("assets/main.qml");
		files.add("assets/images/a.png");
		files.add("assets/720x720/images/a.png");
		files.add("assets/720x720/images/b.png");
		files.add("assets/" + longName);
		files.add("assets/" + "n".repeat(23) + ".png");
		// crowded gets 127 entries and full gets 126, so only crowded exceeds the limit of 126
		// named in its message.
		for (int i = 0; i < 127; i++) {
			files.add("assets/crowded/f" + i + ".txt");
			if (i < 126) {
				files.add("assets/full/f" + i + ".txt");
			}
		}
		project = TestProjects.createQMLProject("assetRules", files.toArray(new String[0]));

		// 720x720/images/b.png has no default at images/b.png, so the marker goes on the assets
		// folder; a.png has both and is not reported.
		String noDefault = "/assetRules/assets " + NLS.bind(Messages.AssetMonitor_No_Default_Asset_Msg, "720x720/images/b.png");
		Set<String> expected = new TreeSet<>(Set.of(
				"/assetRules/qml/Outside.qml " + NLS.bind(Messages.AssetMonitor_Qml_Not_In_Assets_Msg, "Outside.qml"),
				noDefault,
				"/assetRules/assets/" + longName + " " + NLS.bind(Messages.AssetMonitor_Asset_Name_Too_Long_Msg, longName, 27),
				"/assetRules/assets/crowded " + NLS.bind(Messages.AssetMonitor_Asset_Has_Too_Many_Entries_Msg, "crowded", 126)));
		// The result is not asserted here; if time runs out, the assertEquals that follows reports
		// the difference.
		TestProjects.waitFor(() -> markers().equals(expected), 30000);
		assertEquals(expected, markers());
		// Index 0 is the no-default marker, the only asset marker on the folder itself, and its
		// severity starts as warning.
		IMarker marker = project.getFolder("assets").findMarkers(AssetMonitor.ASSET_PROBLEM_MARKER, false, IResource.DEPTH_ZERO)[0];
		assertEquals(IMarker.SEVERITY_WARNING, marker.getAttribute(IMarker.SEVERITY, -1));
		assertTrue(marker.isSubtypeOf(IMarker.PROBLEM));

		IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
		store.setValue(NO_DEFAULT_KEY, "ignore");
		expected.remove(noDefault);
		assertTrue(TestProjects.waitFor(() -> markers().equals(expected), 30000), markers().toString());
		store.setValue(NO_DEFAULT_KEY, "error");
		expected.add(noDefault);
		assertTrue(TestProjects.waitFor(() -> markers().equals(expected), 30000), markers().toString());
		marker = project.getFolder("assets").findMarkers(AssetMonitor.ASSET_PROBLEM_MARKER, false, IResource.DEPTH_ZERO)[0];
		assertEquals(IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, -1));

		TestProjects.createFile(project.getFile("assets/images/b.png"));
		expected.remove(noDefault);
		assertTrue(TestProjects.waitFor(() -> markers().equals(expected), 30000), markers().toString());
	}

	/**
	 * The asset problem markers of the project, each as its resource's path and message.
	 */
	private Set<String> markers() {
		Set<String> result = new TreeSet<>();
		try {
			for (IMarker marker : project.findMarkers(AssetMonitor.ASSET_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE)) {
				result.add(marker.getResource().getFullPath() + " " + marker.getAttribute(IMarker.MESSAGE, ""));
			}
		} catch (CoreException e) {
			// A BooleanSupplier cannot throw, so a failure becomes an entry that keeps the set
			// unequal and shows up in the assertion message.
			result.add(e.toString());
		}
		return result;
	}
}
