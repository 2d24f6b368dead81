package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * A view mode whose tree elements stand for ranges of the text. The tree is refreshed when the
 * text or the model is analysed again, and its selection follows the caret: it selects the
 * innermost element holding the caret, unless that element is already selected. A click moves
 * the caret to the start of the element, a double click selects its text.
 */
public abstract class AbstractOutlineViewMode implements IOutlineViewMode, IModelListener {

	protected final OutlineController controller;
	protected final IQMLModelContext context;

	private ITreeContentProvider contentProvider;

	/**
	 * The tree elements selected, by the user or by this mode.
	 */
	private List<?> selection = Collections.emptyList();

	/**
	 * The compilation unit and model info the tree was last refreshed for.
	 */
	private Object[] contentStamp = new Object[2];

	protected AbstractOutlineViewMode(OutlineController controller) {
		this.controller = controller;
		this.context = controller.getContext();
	}

	protected abstract BaseLabelProvider createLabelProvider();

	protected abstract ITreeContentProvider createContentProvider();

	/**
	 * The text range of the tree element, or null when it has none. Called under read access.
	 */
	protected abstract TextRange getTextRange(Object element);

	@Override
	public void open() {
		contentProvider = createContentProvider();
		controller.setupTreeViewer(createLabelProvider(), contentProvider);
		controller.setTreeViewerInput(context);
		context.setListener(this, new IFlag[] { context.getAnyFlag() });
	}

	@Override
	public void close() {
		context.removeListener(this);
	}

	@Override
	public ModelNotifier getModelNotifier() {
		return controller.getModelNotifier();
	}

	@Override
	public void modelChanged(IModelChangeEvent event) {
		// Only a new parse or new type information changes the tree; anything else may have moved
		// the caret.
		Object[] stamp = { context.getCompilationUnit(), context.getModelInfo() };
		if (Arrays.equals(stamp, contentStamp)) {
			refreshSelection();
		} else {
			contentStamp = stamp;
			controller.refreshTreeContent(true);
		}
	}

	@Override
	public void refreshSelection() {
		Object element = getElementAt(context.getModel().getCaretOffset());
		if (element == null ? !selection.isEmpty() : !selection.contains(element)) {
			selection = element == null ? Collections.emptyList() : Collections.singletonList(element);
			controller.setTreeViewerSelectedObjectList(selection);
		}
	}

	/**
	 * The innermost tree element whose text holds the offset, or null.
	 */
	private Object getElementAt(int offset) {
		Object found = null;
		Object[] elements = contentProvider.getElements(context);
		for (int i = 0; i < elements.length; i++) {
			TextRange range = getTextRange(elements[i]);
			if (range != null && range.getOffset() <= offset && offset < range.getOffset() + range.getLength()) {
				found = elements[i];
				elements = contentProvider.getChildren(found);
				i = -1;
			}
		}
		return found;
	}

	@Override
	public void singleClicked(List<Object> elementList) {
		// The tree reports a rebuilt row as selected after the refresh; that repeats refreshSelection
		// and is no click, so the caret stays.
		if (elementList.equals(selection)) {
			return;
		}
		selection = elementList;
		if (!elementList.isEmpty()) {
			select(elementList.get(0), false);
		}
	}

	@Override
	public void doubleClicked(Object element) {
		if (element != null) {
			select(element, true);
		}
	}

	private void select(final Object element, final boolean selectCompletely) {
		context.readInSyncAccess(new Runnable() {
			@Override
			public void run() {
				TextRange range = getTextRange(element);
				if (range != null) {
					SWTUtil.selectInTextViewer(context, selectCompletely ? range : TextRange.forOffsetLength(range.getOffset(), 0), false);
				}
			}
		});
	}
}
