/*
 * Checks the background marker pipeline on real workspace projects. Each test writes QML text into
 * files of a fresh project, then waits for the problem and accessibility markers to match an
 * expected rendering or for a timeout. The markers helper flattens both marker types into sorted
 * strings so whole lists can be compared with equals. tearDown restores the severity preference
 * and deletes the project, so no test leaks state into the next. The last test also drives the
 * updater manager's stop and start from other threads while the workspace root rule is held.
 */
package com.brarovia.tad.tools.qml.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;

public class QMLMarkerUpdaterTest {

	/**
	 * Preference key whose value sets the severity of the unknown component problem; only the
	 * first test changes it, and tearDown resets it.
	 */
	private static final String KEY = "com.brarovia.tad.tools.qml.core.semantic.problem.qmlobject.unkonw.component.type";

	/**
	 * Plugin-wide store shared by all tests, so any value set here outlives the test unless reset.
	 */
	private final IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
	private IProject project;

	@AfterEach
	public void tearDown() throws CoreException {
		// Without this reset, later tests would see the unknown component problem as a warning
		// (severity 1) instead of the default error (severity 2).
		store.setToDefault(KEY);
		TestProjects.delete(project);
	}

	/**
	 * The QML markers of the file as "type severity line location start-end message", or null when
	 * they cannot be read.
	 */
	private static List<String> markers(IFile file) {
		// Each entry has the form "type severity line location start-end message"; attributes that
		// are missing render as -1 or an empty string.
		List<String> list = new ArrayList<String>();
		try {
			// Both marker types are read without descending into children, so only markers on the
			// file itself count.
			List<IMarker> found = new ArrayList<IMarker>(List.of(file.findMarkers(QMLCorePlugin.ID_MARKER_QML_PROBLEM,
					false, IResource.DEPTH_ZERO)));
			found.addAll(List.of(accessibilityMarkers(file)));
			for (IMarker marker : found) {
				// The substring drops the plugin id and the dot after it, so a type such as the
				// plugin id followed by ".qml_problem" prints as "qml_problem".
				list.add(marker.getType().substring(QMLCorePlugin.ID_PLUGIN.length() + 1) + " "
						+ marker.getAttribute(IMarker.SEVERITY, -1) + " " + marker.getAttribute(IMarker.LINE_NUMBER, -1)
						+ " " + marker.getAttribute(IMarker.LOCATION, "") + " " + marker.getAttribute(IMarker.CHAR_START, -1)
						+ "-" + marker.getAttribute(IMarker.CHAR_END, -1) + " " + marker.getAttribute(IMarker.MESSAGE, ""));
			}
		} catch (CoreException e) {
			// Returning null makes every equals check in a polling lambda false, so the wait
			// simply keeps trying, and String.valueOf prints it as "null" in messages.
			return null;
		}
		// Natural order makes the result independent of the order findMarkers returns;
		// "qml_accessibility_problem" sorts before "qml_problem", which is why the expected lists
		// start with the accessibility entry.
		list.sort(null);
		return list;
	}

	private static IMarker[] accessibilityMarkers(IFile file) throws CoreException {
		return file.findMarkers(QMLCorePlugin.ID_MARKER_QML_ACCESSIBILITY_PROBLEM, false, IResource.DEPTH_ZERO);
	}

	/**
	 * Without an editor, the indexer and the marker updater give a QML file in the assets of a QML
	 * project a problem marker for an unknown component and an accessibility marker; a reload after
	 * a severity or white-list change updates the problem marker and leaves the unchanged
	 * accessibility marker as it is. Files outside the assets get none.
	 */
	@Test
	public void assetQMLFileGetsProblemAndAccessibilityMarkers() throws Exception {
		// other.qml lies at the project root, outside assets, and serves as the file that must get
		// no markers.
		project = TestProjects.createQMLProject("markers", "assets/main.qml", "other.qml");
		IFile file = project.getFile("assets/main.qml");
		String text = "import bb.cascades 1.2\nContainer {\n    Foo {\n    }\n    ImageView {\n    }\n}\n";
		for (IFile qml : new IFile[] { file, project.getFile("other.qml") }) {
			qml.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		}
		int foo = text.indexOf("Foo");
		int image = text.indexOf("ImageView");
		String accessibility = "qml_accessibility_problem 1 5 line 5:5 " + image + "-" + (image + 9)
				+ " ImageView has none of the accessibility properties"
				+ " [accessibility.name, accessibility.description, accessibility.labelledBy] set";
		List<String> expected = List.of(accessibility,
				"qml_problem 2 3 line 3:5 " + foo + "-" + (foo + 3) + " Unknown component type: Foo");
		assertTrue(TestProjects.waitFor(() -> expected.equals(markers(file)), 30000), String.valueOf(markers(file)));
		// Kept so that its id can be compared once both reloads have run.
		IMarker kept = accessibilityMarkers(file)[0];

		store.setValue(KEY, "warning");
		// Changing the store alone does not redo the markers; the forced indexer reload makes the
		// updater recompute them with the new severity.
		FileIndexerManager.INSTANCE.forceIndexerReload();
		List<String> warning = List.of(accessibility,
				"qml_problem 1 3 line 3:5 " + foo + "-" + (foo + 3) + " Unknown component type: Foo");
		assertTrue(TestProjects.waitFor(() -> warning.equals(markers(file)), 30000), String.valueOf(markers(file)));

		// White-listing Foo for this project makes the unknown component problem go away after the
		// next reload.
		QMLPreferenceManager.getInstance().getPreferences(project).setMarkerForNames("white-list", Set.of("Foo"));
		FileIndexerManager.INSTANCE.forceIndexerReload();
		assertTrue(TestProjects.waitFor(() -> List.of(accessibility).equals(markers(file)), 30000),
				String.valueOf(markers(file)));
		// An equal id shows the unchanged accessibility marker was left in place rather than
		// deleted and recreated.
		assertEquals(kept.getId(), accessibilityMarkers(file)[0].getId());
		// Checked only after main.qml has settled, so the updater has had time to treat other.qml
		// too; a failed read would yield null and fail this check.
		assertEquals(List.of(), markers(project.getFile("other.qml")));
	}

	/**
	 * When one file of the assets changes, another file keeps its parser error marker and its
	 * problem markers.
	 */
	@Test
	public void changeToOneFileKeepsTheMarkersOfAnother() throws Exception {
		project = TestProjects.createQMLProject("markers", "assets/main.qml", "assets/other.qml");
		IFile file = project.getFile("assets/main.qml");
		IFile other = project.getFile("assets/other.qml");
		// Besides the unknown Foo, the array "[1, 2" is never closed, which gives the file a
		// parser error as well.
		String text = "import bb.cascades 1.2\nContainer {\n    Foo {\n    }\n    width: [1, 2\n}\n";
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		String otherText = "import bb.cascades 1.2\nContainer {\n}\n";
		other.setContents(new ByteArrayInputStream(otherText.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// Three markers is the settled count for this text; the list taken right after serves as
		// the reference.
		assertTrue(TestProjects.waitFor(() -> markers(file).size() == 3, 30000), String.valueOf(markers(file)));
		List<String> before = markers(file);
		// Adds an unknown Bar inside the first brace, so the other file gains exactly one problem
		// marker.
		otherText = otherText.replace("{", "{\n    Bar {\n    }");
		other.setContents(new ByteArrayInputStream(otherText.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// Waiting for the other file's marker shows that the update caused by the change has run
		// before main.qml is compared.
		assertTrue(TestProjects.waitFor(() -> markers(other).size() == 1, 30000), String.valueOf(markers(other)));
		// Passes only if, for two whole seconds, the markers of main.qml never differ from those
		// taken before the change.
		assertFalse(TestProjects.waitFor(() -> !before.equals(markers(file)), 2000), before + " became " + markers(file));
	}

	/**
	 * A stop while a marker update waits for the workspace ends the updater thread, and a start
	 * after it brings the markers back to work.
	 */
	@Test
	public void stopWhileAnUpdateWaitsForTheWorkspaceEndsAndStartsAgain() throws Exception {
		project = TestProjects.createQMLProject("markers", "assets/main.qml");
		IFile file = project.getFile("assets/main.qml");
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Counted down once stop has been attempted, letting the holder thread give up the
		// workspace root.
		CountDownLatch release = new CountDownLatch(1);
		// The holder takes the workspace root scheduling rule, so any marker update that needs the
		// workspace blocks in beginRule until the latch opens.
		Thread holder = new Thread(() -> {
			Job.getJobManager().beginRule(root, null);
			try {
				release.await();
			} catch (InterruptedException e) {
				// ends the hold
			} finally {
				// endRule runs on the thread that called beginRule, as the job manager requires,
				// even when the wait is interrupted.
				Job.getJobManager().endRule(root);
			}
		});
		file.setContents(new ByteArrayInputStream("import bb.cascades 1.2\nContainer {\n    Foo {\n    }\n}\n"
				.getBytes(StandardCharsets.UTF_8)), true, false, null);
		holder.start();
		// Scans the stacks of all live threads for the one named "QMLMarkerUpdater" and checks
		// that it is blocked inside beginRule, which confirms the update really waits for the held
		// rule before stop is tried.
		assertTrue(TestProjects.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
				e -> e.getKey().getName().equals("QMLMarkerUpdater") && Arrays.toString(e.getValue()).contains("beginRule")),
				10000), "the update does not wait for the workspace");
		QMLMarkerUpdaterManager manager = QMLMarkerUpdaterManager.getInstance();
		// stop runs on its own thread so that a hang costs at most the five second join instead of
		// blocking the test.
		Thread stopper = new Thread(manager::stop);
		stopper.start();
		stopper.join(5000);
		// Released before the assertion so that the workspace root is freed even when stop has
		// hung and the assertion fails.
		release.countDown();
		assertFalse(stopper.isAlive(), "stop waits for ever");
		manager.start();
		file.setContents(new ByteArrayInputStream("import bb.cascades 1.2\nContainer {\n    Bar {\n    }\n}\n"
				.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// A marker naming Bar can only come from the restarted updater, since the change was made
		// after start.
		assertTrue(TestProjects.waitFor(() -> String.valueOf(markers(file)).contains("Bar"), 30000), String.valueOf(markers(file)));
	}
}
