/*
 * Stand-in for the QML renderer that other programs contribute to the editor's design and preview
 * panes: the display shows the text that QMLCoreAPI.preprocess makes from the editor's context.
 */
package qml.visual.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Text;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.IVisualEditorFactory;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.model.ModelNotifierUISupport;

public class PreprocessedTextFactory implements IVisualEditorFactory {

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
	}

	@Override
	public IVisualEditorDisplay create(IController controller) {
		return new Display(controller);
	}

	/**
	 * A read-only text with the preprocessed QML, rebuilt on each change of the model.
	 */
	static final class Display implements IVisualEditorDisplay, IModelListener {
		private final IQMLModelContext context;
		private final Text text;
		private final ModelNotifier notifier;
		private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
		private boolean valid;

		Display(IController controller) {
			context = controller.getContext();
			controller.getDisplayParent().setLayout(new FillLayout());
			text = new Text(controller.getDisplayParent(), SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
			notifier = ModelNotifierUISupport.createFor(text);
			context.setListener(this, new IFlag[] { context.getAnyFlag() });
			render();
		}

		private void render() {
			long start = System.currentTimeMillis();
			try {
				text.setText(QMLCoreAPI.preprocess(context, null, "Container {}", false)); //$NON-NLS-1$
				valid = true;
			} catch (RuntimeException e) {
				text.setText(String.valueOf(e));
				valid = false;
			}
			int delay = (int) (System.currentTimeMillis() - start);
			for (StatusListener listener : listeners) {
				listener.renderingFinished(delay);
			}
		}

		@Override
		public void modelChanged(IModelChangeEvent event) {
			if (!text.isDisposed()) {
				render();
			}
		}

		@Override
		public ModelNotifier getModelNotifier() {
			return notifier;
		}

		@Override
		public void setFocus() {
			text.setFocus();
		}

		@Override
		public void disposeResources() {
			context.removeListener(this);
		}

		@Override
		public void dispose() {
			disposeResources();
			text.dispose();
		}

		@Override
		public boolean isValid() {
			return valid;
		}

		@Override
		public boolean isAvailable() {
			return !text.isDisposed();
		}

		@Override
		public void addListener(StatusListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeListener(StatusListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void editorVisibilityChanged(boolean isHidden) {
		}

		@Override
		public void populateActionToolbar(ToolBarManager tbMan) {
		}

		@Override
		public void populateStateToolbar(ToolBarManager tbMan) {
		}

		@Override
		public void clearActionToolbar(ToolBarManager tbMan) {
		}

		@Override
		public void clearStateToolbar(ToolBarManager tbMan) {
		}
	}
}
