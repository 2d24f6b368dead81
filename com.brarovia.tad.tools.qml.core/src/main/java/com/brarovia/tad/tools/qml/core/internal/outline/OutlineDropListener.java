/*
 * Handles drops onto the semantic outline tree for two transfer types: palette items, which create
 * new components, and components dragged within the outline, which are moved. validateDrop and
 * performDrop share the same helpers and differ only in the InsertionAction. CHECK only asks
 * whether a drop is allowed, while CHECK_AND_ADD also changes the model. The drop location
 * (before, after, on or none) relative to the target node decides where an item goes. All work
 * uses the page's current model context, and with no context every drop is refused.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.PaletteItemInfoUtil;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUISupport;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.AllowanceKind;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionAction;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

final class OutlineDropListener extends ViewerDropAdapter {

	private final IQMLContentOutlinePage page;
	private final TreeViewer treeViewer;

	OutlineDropListener(IQMLContentOutlinePage page, TreeViewer treeViewer) {
		super(treeViewer);

		this.page = page;
		this.treeViewer = treeViewer;

		// Lets the adapter draw before, after and on feedback in the tree while dragging.
		setFeedbackEnabled(true);
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferData) {
		if (target instanceof SemanticOutlineNode<?>) {
			// A location of 0 is none of the adapter's location constants, so it is mapped to
			// LOCATION_NONE and the helpers' switches can handle it.
			int location = getCurrentLocation() == 0 ? LOCATION_NONE : getCurrentLocation();

			if (PaletteItemInfoTransfer.getInstance().isSupportedType(transferData)) {
				Object data = PaletteItemInfoTransfer.getInstance().nativeToJava(transferData);
				if (data instanceof PaletteItemID) {
					return componentDrop((SemanticOutlineNode<?>) target, (PaletteItemID) data, location,
							InsertionAction.CHECK);
				} else {
					// Palette data that is not a PaletteItemID is accepted here without any model
					// check, and performDrop returns false for it.
					return true;
				}
			}
			if (ComponentLocalTransfer.getInstance().isSupportedType(transferData)) {
				IComponent targetComp = ((SemanticOutlineNode<?>) target).getRelatedComponent();
				// Component moves are checked against the component related to the target node.
				return moveDrop(targetComp, location, InsertionAction.CHECK);
			}
		}
		return false;
	}

	@Override
	public boolean performDrop(Object data) {
		// The transfer type recorded on the current event decides which kind of drop this is. A
		// type matching neither transfer changes nothing.
		Object target = getCurrentTarget();
		if (target instanceof SemanticOutlineNode<?>) {
			int location = getCurrentLocation();
			DropTargetEvent currentEvent = getCurrentEvent();
			TransferData transferData = currentEvent.currentDataType;

			if (PaletteItemInfoTransfer.getInstance().isSupportedType(transferData)) {
				if (data instanceof PaletteItemID) {
					return componentDrop((SemanticOutlineNode<?>) target, (PaletteItemID) data, location,
							InsertionAction.CHECK_AND_ADD);
				}
			} else if (ComponentLocalTransfer.getInstance().isSupportedType(transferData)) {
				IComponent targetComp = ((SemanticOutlineNode<?>) target).getRelatedComponent();
				return moveDrop(targetComp, location, InsertionAction.CHECK_AND_ADD);
			}
		}
		return false;
	}

	/**
	 * Returns whether the palette item may be inserted (CHECK) or was inserted (CHECK_AND_ADD)
	 * relative to target. The callable returns false when model info is missing or the model has
	 * unrecoverable errors.
	 */
	private final boolean componentDrop(final SemanticOutlineNode<?> target, final PaletteItemID paletteItemID,
			final int location, final InsertionAction insertionAction) {
		final IQMLModelContext context = page.getActualContext();
		if (context == null) {
			return false;
		}

		Callable<Boolean> operation = new Callable<Boolean>() {

			@Override
			public Boolean call() {
				if (context.getModelInfo() == null || context.hasAnyUnrecoverableError()) {
					return false;
				}
				IPaletteItemInfo paletteItem = context.getModelInfo().getPaletteItemOrNullFor(paletteItemID);

				InsertionResult result;
				// With no target node, the item is added at the model root.
				if (target == null) {
					result = SemanticModelUtils.addPaletteItemToRoot(context, paletteItem, insertionAction);
					result.selectCreatedObject(OutlineMenu.SELECTION_OUTLINE_MENU);
					return result.isAllowedToCreate();
				}

				Object targetObject = target.getRelatedObject();
				if (targetObject instanceof IComponent) {
					IComponent targetComp = (IComponent) targetObject;
					// Before and after insert the item as a sibling of the target component, while
					// on and none insert it into one of the target's properties.
					switch (location) {
					case LOCATION_BEFORE:
						result = SemanticModelUtils.addPaletteItemBeforeTargetComponent(targetComp, paletteItem,
								insertionAction);
						break;
					case LOCATION_AFTER:
						result = SemanticModelUtils.addPaletteItemAfterTargetComponent(targetComp, paletteItem,
								insertionAction);
						break;
					case LOCATION_ON:
					case LOCATION_NONE: {
						// The item's first visible component info decides which of the target's
						// properties accept it. Too-generic matches are excluded, and having no
						// match refuses the drop.
						IComponentInfo compInfo = PaletteItemInfoUtil.getFirstVisibleOrFirst(context.getModelInfo(),
								paletteItem);

						List<IProperty> propertyList = SemanticModelUtils.getPropertiesThatAcceptComponentInfo(
								targetComp, compInfo, AllowanceKind.TOO_GENERIC_NOT_ALLOWED);
						if (propertyList == null || propertyList.isEmpty()) {
							return false;
						}

						switch (insertionAction) {
						case CHECK:
							// A check only needs at least one matching property to exist.
							return true;
						case CHECK_AND_ADD:
							// A single matching property receives the item at once. With two
							// candidates, say, a menu opens at the drop point for the user to
							// choose, and true is returned even though the insertion happens later
							// through that menu.
							if (propertyList.size() == 1) {
								result = SemanticModelUtils.addPaletteItemToProperty(propertyList.get(0), paletteItem,
										insertionAction);
							} else {
								// Let the user pick the target property
								TargetPropertiesMenu menu = new TargetPropertiesMenu(context, treeViewer.getControl(),
										propertyList, paletteItem, targetComp);
								menu.show(getCurrentEvent().x, getCurrentEvent().y);
								return true;
							}
							break;
						default:
							throw QMLCorePlugin.error("Unknown InsertionAction: " + insertionAction);
						}

					}
						break;
					default:
						throw QMLCorePlugin.error("Unknown ViewerDropAdapter.LOCATION: " + location);
					}
				} else if (targetObject instanceof IProperty) {
					// A property target accepts the item only when dropped on it or with no
					// location; before or after a property is refused.
					if (location == LOCATION_ON || location == LOCATION_NONE) {
						result = SemanticModelUtils.addPaletteItemToProperty((IProperty) targetObject, paletteItem,
								insertionAction);
					} else {
						return false;
					}
				} else {
					return false;
				}

				// The created object is selected with the outline menu as the selection source,
				// and the result is whether the model allowed creation.
				result.selectCreatedObject(OutlineMenu.SELECTION_OUTLINE_MENU);
				return result.isAllowedToCreate();
			}
		};

		// Only an actual insertion takes write access; a check runs under read-in-sync access.
		if (insertionAction == InsertionAction.CHECK_AND_ADD) {
			return context.writeAccess("Drop component", operation);
		}
		return context.readInSyncAccess(operation);
	}

	/**
	 * Moves the components currently selected in the viewer next to target, within target's owning
	 * array value. Unlike componentDrop, this uses write access for both CHECK and CHECK_AND_ADD.
	 * The Runnable passes its result out through a one-element array, which stays false on
	 * unrecoverable errors, on LOCATION_ON and on LOCATION_NONE.
	 */
	private boolean moveDrop(final IComponent target, final int location, final InsertionAction insertionAction) {
		final IQMLModelContext context = page.getActualContext();
		if (context == null) {
			return false;
		}

		final boolean[] result = new boolean[1];
		context.writeAccess("Create Object", new Runnable() {

			public void run() {
				if (context.hasAnyUnrecoverableError()) {
					return;
				}

				switch (location) {
				case ViewerDropAdapter.LOCATION_ON:
					result[0] = false;
					break;
				case ViewerDropAdapter.LOCATION_BEFORE:
				case ViewerDropAdapter.LOCATION_AFTER:
					// The dragged components are taken from the viewer's selection and passed with
					// the location to moveComponentInfoToArrayValue, which places them before or
					// after target.
					TreeSelection selection = (TreeSelection) getViewer().getSelection();
					result[0] = SemanticModelUISupport.moveComponentInfoToArrayValue(SemanticModelUtils
							.getOwnerArrayValue(target), target, selection.toList(), location, insertionAction);
					break;
				case ViewerDropAdapter.LOCATION_NONE:
					result[0] = false;
					break;
				}
			}
		});

		return result[0];
	}
}
