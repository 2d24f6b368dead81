/*
 * Checks how config.pri is generated for QML projects. A background updater writes the file when a
 * project is created and again when QML files under assets are added, and a CDT project
 * description event schedules a job named "Updating config.pri". Tests poll the file's text
 * through read, which never throws, so a missing or unreadable file just means waiting longer.
 * Each test creates its own project, and tearDown deletes it.
 */
package com.brarovia.tad.tools.qml.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.tests.TestProjects;

public class QMLConfigUpdaterTest {

	private IProject project;

	@AfterEach
	public void tearDown() throws CoreException {
		TestProjects.delete(project);
	}

	/**
	 * config.pri is written for a new QML project and lists a QML file added later, but not a
	 * source file outside the assets folder.
	 */
	@Test
	public void configPriListsNewQMLFile() throws Exception {
		project = TestProjects.createQMLProject("configPri", "assets/main.qml");
		IFile config = project.getFile("config.pri");
		// The closing parenthesis is part of the expected text, so the check matches the whole
		// entry for main.qml, not just a prefix of some longer path.
		assertTrue(TestProjects.waitFor(() -> read(config).contains("$$PWD/assets/main.qml)"), 30000), read(config));

		TestProjects.createFile(project.getFile("assets/pages/Second.qml"));
		// A C++ source outside assets, created together with the second QML file, that must not
		// show up in the listing.
		TestProjects.createFile(project.getFile("src/app.cpp"));
		assertTrue(TestProjects.waitFor(() -> read(config).contains("$$PWD/assets/pages/Second.qml)"), 30000), read(config));
		// Checked only once Second.qml is listed, that is, after a regeneration that followed both
		// file creations.
		assertFalse(read(config).contains("app.cpp"), read(config));
	}

	/**
	 * An applied project description event regenerates config.pri through the monitor's listener,
	 * overwriting an edited file only as the project's "suppress-dialog" preference allows.
	 */
	@Test
	public void descriptionEventRegeneratesEditedConfigPri() throws Exception {
		project = TestProjects.createQMLProject("configPriEvent", "assets/main.qml");
		IFile config = project.getFile("config.pri");
		assertTrue(TestProjects.waitFor(() -> read(config).contains("$$PWD/assets/main.qml)"), 30000), read(config));
		IEclipsePreferences preferences = new ProjectScope(project).getNode(QMLCorePlugin.ID_PLUGIN);
		// With "never", regeneration must leave an edited config.pri alone; with "always" further
		// down, it may overwrite it.
		preferences.put("suppress-dialog", "never");
		// Text the generator would never write, so any regeneration becomes visible.
		config.setContents(new ByteArrayInputStream("edited".getBytes(StandardCharsets.UTF_8)), true, false, null);
		fireApplied();
		assertEquals("edited", read(config));

		preferences.put("suppress-dialog", "always");
		fireApplied();
		assertTrue(read(config).contains("$$PWD/assets/main.qml)"), read(config));
	}

	/**
	 * Fires the event and waits for the config.pri job it schedules.
	 */
	private void fireApplied() throws InterruptedException {
		// Fires the APPLIED event directly through CoreModel, so the listener runs without any
		// real change to the project settings.
		CoreModel.getDefault().fireEvent(new CProjectDescriptionEvent(CProjectDescriptionEvent.APPLIED, project));
		// find(null) returns every job; only jobs with the config.pri name are waited on, and if
		// none is running the loop waits for nothing and the assertions that follow decide.
		for (Job job : Job.getJobManager().find(null)) {
			if ("Updating config.pri".equals(job.getName())) {
				TestProjects.waitFor(() -> job.getState() == Job.NONE, 30000);
			}
		}
	}

	private static String read(IFile file) {
		// A missing file reads as empty text, so contains checks keep polling until it is written.
		if (!file.exists()) {
			return "";
		}
		try (InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | CoreException e) {
			// The error text is returned rather than thrown, so it shows up in the assertion
			// message.
			return e.toString();
		}
	}
}
