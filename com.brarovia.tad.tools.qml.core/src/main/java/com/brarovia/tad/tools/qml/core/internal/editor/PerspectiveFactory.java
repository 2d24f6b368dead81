/*
 * Builds the initial workbench layout of a QML editing perspective. createInitialLayout first
 * registers action sets and perspective switches, then Show View and New wizard shortcuts, then
 * places views in folders around the editor area. Each step only passes ids to the IPageLayout.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewFolderResourceWizard;

public class PerspectiveFactory implements IPerspectiveFactory {

   public PerspectiveFactory() {
   }

   public void createInitialLayout(IPageLayout layout) {
      defineActions(layout);
      defineShortcuts(layout);
      defineLayout(layout);
   }

   /**
    * The perspective shortcuts fill the Open Perspective list, so users can switch between this
    * perspective and the debug, team synchronizing, C/C++ and tool perspectives.
    */
   private void defineActions(IPageLayout layout) {

          // Add action sets.
          layout.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);
          layout.addActionSet("org.eclipse.debug.ui.launchActionSet");
          layout.addActionSet("org.eclipse.cdt.ui.buildConfigActionSet");
          layout.addActionSet("org.eclipse.cdt.ui.NavigationActionSet");
          layout.addActionSet("org.eclipse.cdt.ui.OpenActionSet");
          layout.addActionSet("org.eclipse.cdt.ui.CodingActionSet");
          layout.addActionSet("org.eclipse.ui.edit.text.actionSet.presentation");
          layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet");
          
          layout.addPerspectiveShortcut("org.eclipse.cdt.ui.CPerspective");
          layout.addPerspectiveShortcut("org.eclipse.debug.ui.DebugPerspective");
          layout.addPerspectiveShortcut("com.qnx.tools.ide.profiler2.ui.ProfilerPerspective");
          layout.addPerspectiveShortcut("com.qnx.tools.ide.coverage.ui.perspective");
          layout.addPerspectiveShortcut("com.qnx.tools.ide.mat.ui.MATPerspective");
          layout.addPerspectiveShortcut("com.qnx.tools.ide.sysinfo.perspective");
          layout.addPerspectiveShortcut("org.eclipse.team.ui.TeamSynchronizingPerspective");
   }

   /**
    * Show View shortcuts put the navigators, the outline, the plug-in's palette, properties and
    * accessibility problem views, and the standard problem, task and progress views into Window >
    * Show View. New wizard shortcuts offer creating a QML file, a folder or a plain file.
    */
   private void defineShortcuts(IPageLayout layout) {

          // Add "show views".
          layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
          layout.addShowViewShortcut(IPageLayout.ID_RES_NAV);
          layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
          layout.addShowViewShortcut(QMLCorePlugin.ID_PALETTE_VIEW);
          layout.addShowViewShortcut(QMLCorePlugin.ID_PROPERTIES_VIEW);
          layout.addShowViewShortcut(QMLCorePlugin.ID_ACCESSIBILITY_PROBLEM_VIEW);
          
          
          layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
          layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
          layout.addShowViewShortcut(IPageLayout.ID_PROGRESS_VIEW);
          
          layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);

          layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
          
          // new actions
		  layout.addNewWizardShortcut(QMLCorePlugin.ID_WIZARD_FILE_QML);
          layout.addNewWizardShortcut(BasicNewFolderResourceWizard.WIZARD_ID);
          layout.addNewWizardShortcut(BasicNewFileResourceWizard.WIZARD_ID);
   }

   private void defineLayout(IPageLayout layout) {
          String editorArea = layout.getEditorArea();

          // Left
          IFolderLayout lefttop = null;
          // A ratio is the share of the reference part kept by the part on top or at left. Here
          // lefttop takes the left 25% of the window, and leftbottom then takes the lower half of
          // lefttop.
          lefttop = layout.createFolder("lefttop", IPageLayout.LEFT, 0.25f,
                          editorArea);
          IFolderLayout leftbottom = layout.createFolder("leftbottom",
                          IPageLayout.BOTTOM, 0.5f, "lefttop");
          // The editor keeps the upper 75% of its space, and bottom gets the lower 25%.
          IFolderLayout bottom = layout.createFolder("bottom",
                          IPageLayout.BOTTOM, 0.75f, editorArea);


          // Right
          IFolderLayout righttop = null;
          IFolderLayout rightbottom = null;
          // The editor keeps 2/3 of its width and righttop gets 1/3. With lefttop already at 25%,
          // that is 75% × 1/3 = 25% of the window width. Because this split comes after bottom is
          // created, righttop sits beside the editor above the bottom folder.
          righttop = layout.createFolder("righttop", IPageLayout.RIGHT, 0.6666667f,
                          editorArea);
          rightbottom = layout.createFolder("rightbottom", IPageLayout.BOTTOM,
                          0.5f, "righttop");

          lefttop.addView(IPageLayout.ID_PROJECT_EXPLORER);
          // A placeholder reserves this folder for the resource navigator when it is shown later,
          // without opening it at startup.
          lefttop.addPlaceholder(IPageLayout.ID_RES_NAV);

          leftbottom.addView(QMLCorePlugin.ID_PALETTE_VIEW);
          leftbottom.addView(QMLCorePlugin.ID_ASSETS_VIEW);

          righttop.addView(IPageLayout.ID_OUTLINE);

          bottom.addView(IPageLayout.ID_PROBLEM_VIEW);	
          bottom.addView(QMLCorePlugin.ID_ACCESSIBILITY_PROBLEM_VIEW);
          
          rightbottom.addView(QMLCorePlugin.ID_PROPERTIES_VIEW);

          // These placeholders make the task, progress and console views open in the bottom folder
          // when they are shown later, without opening them now.
          bottom.addPlaceholder(IPageLayout.ID_PROBLEM_VIEW);
          bottom.addPlaceholder(IPageLayout.ID_TASK_LIST);
          bottom.addPlaceholder(IPageLayout.ID_PROGRESS_VIEW);
          bottom.addPlaceholder("org.eclipse.ui.console.ConsoleView");
          bottom.addPlaceholder(QMLCorePlugin.ID_ACCESSIBILITY_PROBLEM_VIEW);


   }

}
