/*
 * Stand-in for the IDE's SDK descriptor types: the registry that tells listeners when a project's SDK
 * changes.
 */
package com.qnx.tools.ide.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;

public interface ISDKDescriptor {

	interface ISDKChangedListener {
		void sdkChanged(SDKChangedEvent event);
	}

	class SDKChangedEvent {
		private final IProject project;

		public SDKChangedEvent(IProject project) {
			this.project = project;
		}

		public IProject getProject() {
			return project;
		}
	}

	interface IRegistry {
		IRegistry INSTANCE = new Registry();

		void addSDKChangedListener(ISDKChangedListener listener);

		void removeSDKChangedListener(ISDKChangedListener listener);

		/**
		 * Tells every listener that the SDK of the project changed.
		 */
		void fireSDKChanged(IProject project);
	}

	class Registry implements IRegistry {
		private final List<ISDKChangedListener> listeners = new CopyOnWriteArrayList<>();

		@Override
		public void addSDKChangedListener(ISDKChangedListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeSDKChangedListener(ISDKChangedListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void fireSDKChanged(IProject project) {
			SDKChangedEvent event = new SDKChangedEvent(project);
			for (ISDKChangedListener listener : listeners) {
				listener.sdkChanged(event);
			}
		}
	}
}
