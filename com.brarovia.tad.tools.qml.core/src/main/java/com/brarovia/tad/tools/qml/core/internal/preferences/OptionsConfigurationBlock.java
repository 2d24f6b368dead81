package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.eclipse.ui.preferences.IWorkingCopyManager;
import org.eclipse.ui.preferences.WorkingCopyManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Base of the configuration blocks that edit a fixed set of preference keys. Values are read and
 * written through working copies of the preference nodes, so nothing is stored before OK or Apply.
 * With a project the block edits the project scope and falls back to the workspace values;
 * without one it edits the instance scope and falls back to the default scope.
 */
public abstract class OptionsConfigurationBlock {

	private static final String QML_PARSER_QUALIFIER = "com.brarovia.tad.tools.qml.parser"; //$NON-NLS-1$

	private static final String SETTINGS_EXPANDED = "expanded"; //$NON-NLS-1$

	/**
	 * A preference: the qualifier of its node and its name in that node.
	 */
	public static final class Key {

		private final String fQualifier;

		private final String fKey;

		public Key(String qualifier, String key) {
			fQualifier = qualifier;
			fKey = key;
		}

		private IEclipsePreferences getNode(IScopeContext context, IWorkingCopyManager manager) {
			IEclipsePreferences node = context.getNode(fQualifier);
			return manager != null ? manager.getWorkingCopy(node) : node;
		}

		/**
		 * Returns the value in the given scope, or null. A null manager reads the stored node rather
		 * than its working copy.
		 */
		public String getStoredValue(IScopeContext context, IWorkingCopyManager manager) {
			return getNode(context, manager).get(fKey, null);
		}

		/**
		 * Returns the first value found along the lookup order, skipping its first scope when
		 * ignoreTopScope is set; null when no scope has one.
		 */
		public String getStoredValue(IScopeContext[] lookupOrder, boolean ignoreTopScope, IWorkingCopyManager manager) {
			for (int i = ignoreTopScope ? 1 : 0; i < lookupOrder.length; i++) {
				String value = getStoredValue(lookupOrder[i], manager);
				if (value != null) {
					return value;
				}
			}
			return null;
		}

		/**
		 * A null value removes the key from the scope.
		 */
		public void setStoredValue(IScopeContext context, String value, IWorkingCopyManager manager) {
			if (value != null) {
				getNode(context, manager).put(fKey, value);
			} else {
				getNode(context, manager).remove(fKey);
			}
		}

		@Override
		public String toString() {
			return fQualifier + '/' + fKey;
		}
	}

	/**
	 * Data of a combo: its key and the values its entries stand for, in entry order.
	 */
	private static final class ControlData {

		private final Key fKey;

		private final String[] fValues;

		ControlData(Key key, String[] values) {
			fKey = key;
			fValues = values;
		}
	}

	protected final IProject fProject;

	protected final Key[] fAllKeys;

	private final IScopeContext[] fLookupOrder;

	private final IWorkbenchPreferenceContainer fContainer;

	private final IWorkingCopyManager fManager;

	private final List<Combo> fComboBoxes = new ArrayList<Combo>();

	private final Map<Control, Label> fLabels = new HashMap<Control, Label>();

	private final List<ExpandableComposite> fExpandableComposites = new ArrayList<ExpandableComposite>();

	private Shell fShell;

	/**
	 * Whether the last processChanges call found changed values, and the container it was given.
	 */
	private boolean fChanged;

	private IWorkbenchPreferenceContainer fUpdateContainer;

	/**
	 * The container applies the working copies when its dialog closes with OK; without a container
	 * the block applies them itself.
	 */
	public OptionsConfigurationBlock(IStatusChangeListener context, IProject project, Key[] allKeys,
			IWorkbenchPreferenceContainer container) {
		fProject = project;
		fAllKeys = allKeys;
		fContainer = container;
		fManager = container == null ? new WorkingCopyManager() : container.getWorkingCopyManager();
		if (project != null) {
			fLookupOrder = new IScopeContext[] { new ProjectScope(project), InstanceScope.INSTANCE,
					DefaultScope.INSTANCE };
		} else {
			fLookupOrder = new IScopeContext[] { InstanceScope.INSTANCE, DefaultScope.INSTANCE };
		}
	}

	/**
	 * A key of this plug-in's node.
	 */
	protected static Key getQMLKey(String key) {
		return new Key(QMLCorePlugin.ID_PLUGIN, key);
	}

	/**
	 * A key of the QML parser's node, where the formatter reads its settings.
	 */
	protected static Key getQMLParserKey(String key) {
		return new Key(QML_PARSER_QUALIFIER, key);
	}

	/**
	 * A key that only names a part of the page, such as a section; it is never stored.
	 */
	protected static Key getLocalKey(String key) {
		return new Key(QMLCorePlugin.ID_PLUGIN, key);
	}

	protected abstract Control createContents(Composite parent);

	/**
	 * Called after a value changed, and with null arguments once all controls exist.
	 */
	protected abstract void validateSettings(Key changedKey, String oldValue, String newValue);

	/**
	 * Returns the title and message of the question whether to rebuild after a change, or null
	 * when a change needs no build.
	 */
	protected abstract String[] getFullBuildDialogStrings(boolean workspaceSettings);

	protected void setShell(Shell shell) {
		fShell = shell;
	}

	protected String getValue(Key key) {
		return key.getStoredValue(fLookupOrder, false, fManager);
	}

	/**
	 * Writes the value into the edited scope and returns the previous value.
	 */
	protected String setValue(Key key, String value) {
		String oldValue = getValue(key);
		key.setStoredValue(fLookupOrder[0], value, fManager);
		return oldValue;
	}

	protected String setValue(Key key, int value) {
		return setValue(key, String.valueOf(value));
	}

	/**
	 * Adds a label spanning two columns and a read-only combo. Entry i of valueLabels stands for
	 * value i of values.
	 */
	protected Combo addComboBox(Composite parent, String label, Key key, String[] values, String[] valueLabels,
			int indent) {
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		gd.horizontalIndent = indent;
		Label labelControl = new Label(parent, SWT.LEFT);
		labelControl.setFont(JFaceResources.getDialogFont());
		labelControl.setText(label);
		labelControl.setLayoutData(gd);

		Combo comboBox = new Combo(parent, SWT.READ_ONLY);
		comboBox.setItems(valueLabels);
		comboBox.setFont(parent.getFont());
		comboBox.setData(new ControlData(key, values));
		comboBox.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		comboBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.widget;
				ControlData data = (ControlData) combo.getData();
				String newValue = data.fValues[combo.getSelectionIndex()];
				String oldValue = setValue(data.fKey, newValue);
				validateSettings(data.fKey, oldValue, newValue);
			}
		});
		makeScrollableCompositeAware(comboBox);
		fLabels.put(comboBox, labelControl);
		fComboBoxes.add(comboBox);
		updateCombo(comboBox);
		return comboBox;
	}

	Label getLabel(Control control) {
		return fLabels.get(control);
	}

	/**
	 * Creates a collapsed section spanning nColumns, found again through its key.
	 */
	ExpandableComposite createStyleSection(Composite parent, String label, int nColumns, Key key) {
		ExpandableComposite excomposite = new ExpandableComposite(parent, SWT.NONE,
				ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
		excomposite.setText(label);
		excomposite.setExpanded(false);
		excomposite.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
		excomposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, nColumns, 1));
		excomposite.setData(key);
		excomposite.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				ScrolledPageContent scrolled = getParentScrolledComposite((Control) e.getSource());
				if (scrolled != null) {
					scrolled.reflow(true);
				}
			}
		});
		makeScrollableCompositeAware(excomposite);
		fExpandableComposites.add(excomposite);
		return excomposite;
	}

	protected ExpandableComposite getExpandableComposite(Key key) {
		for (ExpandableComposite excomposite : fExpandableComposites) {
			if (key.equals(excomposite.getData())) {
				return excomposite;
			}
		}
		return null;
	}

	/**
	 * With null settings only the first section is expanded.
	 */
	protected void restoreSectionExpansionStates(IDialogSettings settings) {
		for (int i = 0; i < fExpandableComposites.size(); i++) {
			fExpandableComposites.get(i)
					.setExpanded(settings == null ? i == 0 : settings.getBoolean(SETTINGS_EXPANDED + i));
		}
	}

	protected void storeSectionExpansionStates(IDialogSettings settings) {
		for (int i = 0; i < fExpandableComposites.size(); i++) {
			settings.put(SETTINGS_EXPANDED + i, fExpandableComposites.get(i).isExpanded());
		}
	}

	private static ScrolledPageContent getParentScrolledComposite(Control control) {
		Control parent = control.getParent();
		while (!(parent instanceof ScrolledPageContent) && parent != null) {
			parent = parent.getParent();
		}
		return (ScrolledPageContent) parent;
	}

	private static void makeScrollableCompositeAware(Control control) {
		ScrolledPageContent scrolled = getParentScrolledComposite(control);
		if (scrolled != null) {
			scrolled.adaptChild(control);
		}
	}

	private void updateCombo(Combo curr) {
		ControlData data = (ControlData) curr.getData();
		String value = getValue(data.fKey);
		for (int i = 0; i < data.fValues.length; i++) {
			if (data.fValues[i].equals(value)) {
				curr.select(i);
				return;
			}
		}
	}

	/**
	 * Resets every key to the value of the next scope in the lookup order.
	 */
	public void performDefaults() {
		for (Key key : fAllKeys) {
			setValue(key, key.getStoredValue(fLookupOrder, true, fManager));
		}
		for (Combo combo : fComboBoxes) {
			updateCombo(combo);
		}
		validateSettings(null, null, null);
	}

	public boolean performOk() {
		return processChanges(fContainer);
	}

	public boolean performApply() {
		return processChanges(null);
	}

	/**
	 * Offers a build when a value changed and the block asks for one. With a container the changes
	 * and the build wait until its dialog closes; without one they are applied at once.
	 */
	protected boolean processChanges(IWorkbenchPreferenceContainer container) {
		fChanged = false;
		for (Key key : fAllKeys) {
			fChanged |= !Objects.equals(key.getStoredValue(fLookupOrder[0], null),
					key.getStoredValue(fLookupOrder[0], fManager));
		}
		if (!fChanged) {
			return true;
		}
		fUpdateContainer = container;
		if (container == null) {
			try {
				fManager.applyChanges();
			} catch (BackingStoreException e) {
				QMLCorePlugin.error(e);
			}
		}
		String[] strings = getFullBuildDialogStrings(fProject == null);
		if (strings != null && MessageDialog.openQuestion(fShell, strings[0], strings[1])) {
			String name = fProject != null
					? NLS.bind(PreferencesMessages.CoreUtility_buildproject_taskname, fProject.getName())
					: PreferencesMessages.CoreUtility_buildall_taskname;
			Job job = new Job(name) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						if (fProject != null) {
							fProject.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
						} else {
							ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD, monitor);
						}
					} catch (CoreException e) {
						return e.getStatus();
					}
					return Status.OK_STATUS;
				}
			};
			job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
			scheduleUpdate(job);
		}
		return true;
	}

	/**
	 * Runs the job once the changes of the last processChanges call are stored.
	 */
	private void scheduleUpdate(Job job) {
		if (fUpdateContainer != null) {
			fUpdateContainer.registerUpdateJob(job);
		} else {
			job.schedule();
		}
	}

	/**
	 * Reloads the file indexers, so that they validate again with the changed values. Nothing
	 * happens when the last processChanges call found no change.
	 */
	protected void updateFileIndexers() {
		if (!fChanged) {
			return;
		}
		Job job = new Job("Reloading QML indexers") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				FileIndexerManager.INSTANCE.forceIndexerReload();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		scheduleUpdate(job);
	}

	public void dispose() {
	}
}
