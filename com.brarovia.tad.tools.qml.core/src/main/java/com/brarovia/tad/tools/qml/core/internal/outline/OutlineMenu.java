/*
 * Builds and drives the right-click menu of the QML outline tree: an Add cascade of palette
 * components and attached objects, then Move Up, Move Down and Delete. Each time the menu is
 * shown, the show handler reads the model under read access, turns items on or off from the tree
 * selection and rebuilds the Add submenu; hiding the menu turns every item back on. Choosing an
 * item runs the matching change under write access, and getRelatedObject maps each selected tree
 * element to a model atom. The static helpers take a ContextMenuSemanticDelegate instead of this
 * instance's fields, so the enabling, moving, deleting and adding logic works against any
 * implementation of that interface.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.util.AtomAtTextIndexResolver;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentOwner;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.model.PaletteItemInfoUtil;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.AllowanceKind;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionAction;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult;
import com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

@SuppressWarnings("nls")
public class OutlineMenu implements SelectionListener, ContextMenuSemanticDelegate
{

	/**
	 * Key passed to selectCreatedObject after an insertion made from this menu.
	 */
	public static final String SELECTION_OUTLINE_MENU = "outline-menu";

	/**
	 * Suffix added to the label of a component that is not visible in QML scope, both in palette
	 * entries and in attached-objects entries.
	 */
	private static String MISSING_IMPORTS = " (missing import)"; //$NON-NLS-1$

	private final Menu rootMenu;
	private final MenuItem addMenuItem;
	private final MenuItem moveUpMenuItem;
	private final MenuItem moveDownMenuItem;
	private final MenuItem deleteMenuItem;

	/**
	 * Submenu kept for the life of the menu and refilled on each show. An attachedObjects property
	 * target can put a different menu under the Add item for a while, and createAddMenu puts this
	 * one back.
	 */
	private final Menu addMenu;

	private final OutlineController controller;
	private final TreeViewer treeViewer;

	/**
	 * The Add and Attached Objects labels are also read back by isAttachedObject to tell where a
	 * chosen entry came from, so changing either text changes which allowance kind an insertion
	 * uses.
	 */
	private final static String MENU_ITEM_ADD = "Add";
	private static final String MENU_ITEM_ATTACHED_OBJECTS = "Attached Objects";
	/**
	 * Property ID that marks a property as holding attached objects. A component info must declare
	 * it for the Attached Objects submenu to be enabled.
	 */
	private static final String ATTACHED_OBJECTS_ID = "attachedObjects";

	//----------------------------------------------------------------------------
	//
	//   Constructors
	//
	//----------------------------------------------------------------------------
	public OutlineMenu(OutlineController controller, TreeViewer treeViewer)
	{
		this.controller = controller;
		this.treeViewer = treeViewer;

		// Layout is Add cascade, separator, Move Up, Move Down, separator, Delete. Only the three
		// fixed actions register this listener here; the Add entries get it when the submenu is
		// populated.
		rootMenu = new Menu(treeViewer.getControl());

		addMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		addMenuItem.setText(MENU_ITEM_ADD);
		addMenu = new Menu(addMenuItem);
		addMenuItem.setMenu(addMenu);

		new MenuItem(rootMenu, SWT.SEPARATOR);
		moveUpMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		moveUpMenuItem.setText("Move Up");
		moveUpMenuItem.addSelectionListener(this);

		moveDownMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		moveDownMenuItem.setText("Move Down");
		moveDownMenuItem.addSelectionListener(this);

		new MenuItem(rootMenu, SWT.SEPARATOR);
		deleteMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		deleteMenuItem.setText("Delete");

		deleteMenuItem.addSelectionListener(this);

		rootMenu.addMenuListener(new MenuListener()
		{
			public void menuShown(MenuEvent e)
			{
				final IQMLModelContext context = controller.getContext();

				context.readAccess(new Runnable()
				{
					public void run()
					{
						// Selected elements can only be mapped to model atoms when the model has
						// no unrecoverable error and model info exists; otherwise every item is
						// disabled.
						if ((!context.hasAnyUnrecoverableError()) && (context.getModelInfo() != null))
						{
							TreeSelection selection = (TreeSelection)treeViewer.getSelection();

							// Order matters: disableMenuItems may disable Add as a side effect,
							// and Add's state is then overwritten by the result of rebuilding the
							// submenu. The submenu must be emptied first so that stale entries and
							// their listeners are gone.
							disableMenuItems(selection.iterator(), OutlineMenu.this);
							emptyAddMenu();

							boolean enabled = generateAddMenu(selection);

							addMenuItem.setEnabled(enabled);

						}
						else
						{
							setEnabledAllMenuItems(false, OutlineMenu.this);
						}
					}

				});
			}

			// Re-enables every item when the menu closes. disableMenuItems only ever turns Move Up
			// and Move Down off, so this reset is what lets them start enabled on the next show.
			public void menuHidden(MenuEvent e)
			{
				final IQMLModelContext context = controller.getContext();
				context.readAccess(new Runnable()
				{
					public void run()
					{
						if (!context.hasAnyUnrecoverableError())
						{
							setEnabledAllMenuItems(true, OutlineMenu.this);
						}
					}

				});
			}
		});
	}

	/**
	 * Disposes every entry of the Add submenu together with any cascade menu under it, such as
	 * category menus and target-property menus, so each show starts from an empty submenu.
	 */
	private void emptyAddMenu()
	{
		for (MenuItem item : addMenu.getItems())
		{
			Menu menu = item.getMenu();

			if (menu != null)
			{
				menu.dispose();
			}

			item.dispose();
		}
	}

	public void dispose()
	{
		rootMenu.dispose();
	}

	//----------------------------------------------------------------------------
	//
	//   Public Methods
	//
	//----------------------------------------------------------------------------

	public Menu getRootMenu()
	{
		return rootMenu;
	}

	/**
	 * Chooses where new objects would go and returns whether Add should be enabled. No selection
	 * means insertion as root, which is allowed only while the model has no root component.
	 * Exactly one selected AST object or semantic node uses its related atom. Anything else,
	 * including a multiple selection, disables Add.
	 */
	public boolean generateAddMenu(TreeSelection selection)
	{
		IAtom targetObject = null;

		if (selection.size() == 0)
		{
			IModel model = controller.getContext().getModel();

			IComponent rootObject = model.getRootComponent();

			if (rootObject == null)
			{
				// A null target makes createAddMenu check insertion at the document root.
				targetObject = null;
			}
			else
			{
				return false;
			}
		}
		else if (selection.size() == 1)
		{
			Object element = selection.getFirstElement();

			if ((element instanceof ASTQMLObject || element instanceof SemanticOutlineNode))
			{
				targetObject = getRelatedObject(element);
				if (targetObject == null)
				{
					return false;
				}
			}
			else
			{
				return false;
			}

		}
		else
		{
			return false;
		}

		return createAddMenu(targetObject, addMenuItem, controller.getContext(), addMenu, this);
	}

	/**
	 * Fills parentMenu for the given target and returns true when at least one non-separator entry
	 * at its top level is enabled. A component target gets static categories, dynamic categories
	 * and an Attached Objects cascade. A null target checks root insertion. A property target is
	 * checked directly, but an attachedObjects property instead gets a sorted attached-objects
	 * menu of its own under rootMenuItem. Any other atom type yields false.
	 */
	public static boolean createAddMenu(IAtom targetObject, MenuItem rootMenuItem, IQMLModelContext context, Menu parentMenu, SelectionListener listener)
	{
		IModelInfo modelInfo = context.getModelInfo();
		IComponent targetComponent = null;
		IProperty targetProperty = null;

		// An attached objects menu that an earlier show put under the item is replaced below.
		Menu shownMenu = rootMenuItem.getMenu();
		if (shownMenu != null && shownMenu != parentMenu)
		{
			shownMenu.dispose();
		}

		if (targetObject instanceof IComponent)
		{
			targetComponent = (IComponent)targetObject;
		}
		else if (targetObject instanceof IProperty)
		{
			targetProperty = (IProperty)targetObject;
			if (isAttachedObjectsProperty(targetProperty))
			{
				// Here the Add item lists attached-object types directly; the result is null, and
				// the item is disabled, when none are allowed.
				Menu attachedObjectsMenu = generateAttachedObjectsMenu(rootMenuItem, targetObject, false, modelInfo, listener);
				rootMenuItem.setMenu(attachedObjectsMenu);
				return attachedObjectsMenu != null;
			}
		}
		else if (targetObject != null)
		{
			return false;
		}

		// Puts the shared submenu back in case an earlier attachedObjects target replaced it.
		rootMenuItem.setMenu(parentMenu);
		populateMenuWithComponents(parentMenu, targetComponent, targetProperty, false, listener, context);

		// Static categories come first and dynamic ones after this separator, because each
		// populate call keeps only categories whose isDynamic flag matches its argument.
		new MenuItem(parentMenu, SWT.SEPARATOR);

		populateMenuWithComponents(parentMenu, targetComponent, targetProperty, true, listener, context);

		/*
		 * Add the attached objects submenu
		 */
		new MenuItem(parentMenu, SWT.SEPARATOR);

		// This cascade gets no selection listener; only its child entries do. Its data is the
		// label text, unlike palette entries, whose data is an IPaletteItemInfo.
		MenuItem attachedObjectsMenuItem = new MenuItem(parentMenu, SWT.CASCADE);

		attachedObjectsMenuItem.setText(MENU_ITEM_ATTACHED_OBJECTS);
		attachedObjectsMenuItem.setData(MENU_ITEM_ATTACHED_OBJECTS);

		if (targetObject instanceof IComponent)
		{
			IComponent component = (IComponent)targetObject;
			if (component.getComponentInfo().getPropertyInfoOrNullFor(ATTACHED_OBJECTS_ID) != null)
			{
				generateAttachedObjectsMenu(attachedObjectsMenuItem, targetObject, false, modelInfo, listener);
			}
			else
			{
				/*
				 * The component information does not contain the 'attachedObjects' properties.
				 */
				attachedObjectsMenuItem.setEnabled(false);
			}
		}
		else
		{
			attachedObjectsMenuItem.setEnabled(false);
		}

		// Only top-level entries are checked. A category is enabled exactly when one of its items
		// is, so a single allowed palette item in a single category is enough to enable Add.
		for (MenuItem menuItem: parentMenu.getItems())
		{
			if (menuItem.getStyle() != SWT.SEPARATOR)
			{
				if (menuItem.isEnabled())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Populate the context menu with either static components or those defined as dynamic
	 * within the component palette configuration.
	 * @param menuParent	the menu to populate
	 * @param targetComponent	the target parent component (may be null)
	 * @param targetProperty	the target property of parent component (may be null)
	 * @param dynamicComponents	true to use dynamic components false otherwise
	 * @param selectionListener the selection listener when a new component is selected
	 * @param context			the model context
	 */
	private static void populateMenuWithComponents(Menu menuParent, final IComponent targetComponent, final IProperty targetProperty, boolean dynamicComponents, SelectionListener selectionListener, final IQMLModelContext context)
	{
		final IModelInfo modelInfo = context.getModelInfo();
		for (IPaletteCategoryInfo categoryInfo : modelInfo.getPaletteCategoryList())
		{
			// Categories of the other kind are skipped, so the caller invokes this twice to get
			// the static and the dynamic groups.
			if (categoryInfo.isDynamic() != dynamicComponents)
				continue;

			MenuItem categoryMenuItem = new MenuItem(menuParent, SWT.CASCADE);
			categoryMenuItem.setText(categoryInfo.getDisplayName());
			categoryMenuItem.setData(categoryInfo);
			Menu categoryMenu = new Menu(categoryMenuItem);
			categoryMenuItem.setMenu(categoryMenu);
			boolean enabledCategory = false;

			for (IPaletteItemInfo itemInfo : modelInfo.getPaletteItemList(categoryInfo))
			{
				MenuItem itemMenuItem = null;
				// Uses the palette item's first visible component info, falling back to its first
				// one.
				IComponentInfo compInfo = PaletteItemInfoUtil.getFirstVisibleOrFirst(modelInfo, itemInfo);
				boolean enabled = false;

				// The check depends on the target: a property is asked whether it accepts the
				// component info, a missing component means the document root, and a component is
				// asked about the palette item while rejecting overly generic matches. All checks
				// use CHECK, so nothing is inserted while the menu is built. A component target
				// with a null component info stays disabled.
				if (targetProperty != null)
				{
					enabled = SemanticModelUtils.addComponentInfoToProperty(targetProperty, compInfo, InsertionAction.CHECK).
					            isAllowedToCreate();
				}
				else if (targetComponent == null)
				{
					enabled = SemanticModelUtils.addComponentInfoToRoot(context, compInfo, InsertionAction.CHECK).isAllowedToCreate();
				}
				else if (compInfo != null)
				{
					enabled =
						SemanticModelUtils.addPaletteItemToComponent(targetComponent, itemInfo, AllowanceKind.TOO_GENERIC_NOT_ALLOWED,
					   InsertionAction.CHECK).
					   isAllowedToCreate();
					if (enabled)
					{
						List<IProperty> propertyList = SemanticModelUtils.getPropertiesThatAcceptComponentInfo(targetComponent, compInfo,
						   AllowanceKind.
						      TOO_GENERIC_NOT_ALLOWED);

						// When more than one property of the component would accept the type, the
						// entry becomes a cascade whose TargetPropertiesMenu lets the user choose
						// the property; this class's listener is not attached to it.
						if (propertyList.size() > 1)
						{
							itemMenuItem = new MenuItem(categoryMenu, SWT.CASCADE);
							new TargetPropertiesMenu(context, itemMenuItem, propertyList, itemInfo, targetComponent);
						}
					}
				}
				// In every other case, disabled entries included, a plain push item routes
				// selection to the listener, which for this class ends in addToModel.
				if (itemMenuItem == null)
				{
					itemMenuItem = new MenuItem(categoryMenu, SWT.NONE);
					itemMenuItem.addSelectionListener(selectionListener);
				}

				itemMenuItem.setText(itemInfo.getDisplayDesc().getDisplayName());
				itemMenuItem.setData(itemInfo);
				if (enabled)
				{
					enabledCategory = true;
				}
				else if (!modelInfo.isVisibleComponentInfo(compInfo, Scope.QML))
				{
					itemMenuItem.setText(itemMenuItem.getText() + MISSING_IMPORTS);
				}
				itemMenuItem.setEnabled(enabled);
			}
			// A category whose items are all disabled, or that has no items, is disabled as a
			// whole.
			categoryMenuItem.setEnabled(enabledCategory);
		}
	}

	//----------------------------------------------------------------------------
	//
	//   SelectionListener
	//
	//----------------------------------------------------------------------------
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Dispatches on the identity of the clicked item. Each of the three fixed actions runs in its
	 * own write access with its own label, and any other item is treated as an Add entry. The
	 * selection is read once, before write access, and used inside it. Move down passes a list
	 * because it walks the selection backwards.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		if (!(e.getSource() instanceof MenuItem))
		{
			return;
		}

		final TreeSelection selection = (TreeSelection)treeViewer.getSelection();
		final MenuItem menuItem = (MenuItem)e.getSource();
		final IQMLModelContext context = controller.getContext();

		if (menuItem == moveUpMenuItem)
		{
			context.writeAccess("Move Object Up", new Runnable()
			{
				public void run()
				{
					if (!context.hasAnyUnrecoverableError())
					{
						moveObjectsUp(selection.iterator(), OutlineMenu.this);
					}
				}
			});
		}
		else if (menuItem == moveDownMenuItem)
		{
			context.writeAccess("Move Object Down", new Runnable()
			{
				public void run()
				{
					if (!context.hasAnyUnrecoverableError())
					{
						moveObjectsDown(selection.toList(), OutlineMenu.this);
					}
				}
			});
		}
		else if (menuItem == deleteMenuItem)
		{
			context.writeAccess("Delete Object", new Runnable()
			{
				public void run()
				{
					if (!context.hasAnyUnrecoverableError())
					{
						deleteObjects(selection.iterator(), OutlineMenu.this);
					}
				}
			});
		}
		else
		{
			addToModel(e, menuItem, context, this);
		}
	}

	/**
	 * Inserts the type named by the chosen entry under write access. The entry's data is an
	 * IPaletteItemInfo for palette entries or an IComponentInfo for attached-object entries;
	 * anything else raises the plugin error. The palette-item variants of the SemanticModelUtils
	 * calls are used whenever a palette item is known, and the component-info variants otherwise.
	 */
	public static void addToModel(final Object event, final MenuItem menuItem, final IQMLModelContext context, final ContextMenuSemanticDelegate delegate)
	{
		context.writeAccess("Add Object", new Runnable()
		{
			public void run()
			{
				if (context.hasAnyUnrecoverableError())
				{
					return;
				}

				Object data = menuItem.getData();
				IPaletteItemInfo paletteItemInfo;
				IComponentInfo compInfo;

				if (data instanceof IPaletteItemInfo)
				{
					paletteItemInfo = (IPaletteItemInfo)data;
					compInfo = PaletteItemInfoUtil.getFirstVisibleOrFirst(context.getModelInfo(), paletteItemInfo);
				}
				else if (data instanceof IComponentInfo)
				{
					compInfo = (IComponentInfo)data;
					paletteItemInfo = null;
				}
				else
				{
					throw QMLCorePlugin.error("OutlineMenu: attempt to add " + data);
				}

				// Returns without inserting when the resolved component info is not part of the
				// model info.
				if (!context.getModelInfo().hasComponentInfo(compInfo))
				{
					return;
				}

				InsertionResult result;

				// With no selection, only an empty document can receive a root object; once a root
				// exists, nothing happens.
				if (delegate.getSelectionSize() == 0)
				{
					IModel model = context.getModel();
					IComponent rootObject = model.getRootComponent();
					if (rootObject != null)
					{
						return;
					}
					else if (paletteItemInfo == null)
					{
						result = SemanticModelUtils.addComponentInfoToRoot(context, compInfo, InsertionAction.CHECK_AND_ADD);
					}
					else
					{
						result = SemanticModelUtils.addPaletteItemToRoot(context, paletteItemInfo, InsertionAction.CHECK_AND_ADD);
					}
				}
				else
				{
					// Only the first selected element is used; with this class as the delegate,
					// Add is enabled only for a single selection.
					final Object leadElement = delegate.getLeadElement();
					final Object relatedObject = delegate.getRelatedObject(leadElement);

					if (relatedObject instanceof IProperty)
					{
						if (paletteItemInfo == null)
						{
							result =
								SemanticModelUtils.addComponentInfoToProperty((IProperty)relatedObject, compInfo,
								   InsertionAction.CHECK_AND_ADD);
						}
						else
						{
							result =
								SemanticModelUtils.addPaletteItemToProperty((IProperty)relatedObject, paletteItemInfo,
								   InsertionAction.CHECK_AND_ADD);
						}
					}
					else
					{
						if (relatedObject instanceof IComponent)
						{
							// Attached-object entries are inserted with ATTACHED_OBJECTS_ONLY and
							// palette entries with TOO_GENERIC_NOT_ALLOWED, matching the checks
							// that enabled them.
							boolean isAttachedObject = isAttachedObject(menuItem);
							AllowanceKind allowanceKind =
								isAttachedObject ? AllowanceKind.ATTACHED_OBJECTS_ONLY : AllowanceKind.TOO_GENERIC_NOT_ALLOWED;
							if (paletteItemInfo == null)
							{
								result =
									SemanticModelUtils.addComponentInfoToComponent((IComponent)relatedObject, compInfo, allowanceKind,
									   InsertionAction.CHECK_AND_ADD);
							}
							else
							{
								result =
									SemanticModelUtils.addPaletteItemToComponent((IComponent)relatedObject, paletteItemInfo, allowanceKind,
									   InsertionAction.CHECK_AND_ADD);
							}
						}
						else
						{
							// Targets that are neither a property nor a component get no insertion
							// and no post-processing.
							return;
						}
					}
				}
				// The delegate sees the result before the created object is selected under the
				// outline menu key.
				delegate.postProcessInsertionResult(event, result);
				result.selectCreatedObject(SELECTION_OUTLINE_MENU);
			}
		});
	}

	/**
	 * Sets remove, both move items and add to the same value through the delegate.
	 */
	private static void setEnabledAllMenuItems(boolean value, ContextMenuSemanticDelegate delegate)
	{
		delegate.canRemove(value);
		delegate.canReorder(value);
		delegate.canAdd(value);
	}

	/**
	 * Assumes the items start enabled and mostly turns them off. Remove is enabled for any
	 * non-empty selection. An element that is not an AST object or semantic node, has no atom, or
	 * maps to something other than a component disables every item, Add included. A non-default
	 * property, or a component not held in an array value, disables reordering only. Otherwise the
	 * first element of its array cannot move up and the last cannot move down.
	 */
	public static void disableMenuItems(Iterator<?> iterator, ContextMenuSemanticDelegate delegate)
	{
		/*
		 * Nothing is selected
		 */
		if (!iterator.hasNext())
		{
			delegate.canReorder(false);
			delegate.canRemove(false);
			return;
		}

		delegate.canRemove(true);

		/*
		 * Re-ordering disabled if one of the elements is an unknown element, or if a
		 * property which is not the default property, or if an object that is not
		 * inside of array property
		 */
		while (iterator.hasNext())
		{
			Object object = iterator.next();

			if (!(object instanceof ASTQMLObject || object instanceof SemanticOutlineNode))
			{
				setEnabledAllMenuItems(false, delegate);
				return;
			}
			IAtom relatedAtom = delegate.getRelatedObject(object);

			if (relatedAtom == null)
			{
				setEnabledAllMenuItems(false, delegate);
				return;
			}

			/*
			 * Filter out non-default properties
			 */
			if (relatedAtom instanceof IProperty)
			{
				IProperty property = (IProperty)relatedAtom;

				if (!property.isDefaultProperty())
				{
					delegate.canReorder(false);
					return;
				}
				else
				{
					// A default property stands for its owning component, so the component's
					// position in its array decides.
					relatedAtom = property.getOwner();
				}
			}

			/*
			 * Check to note if the object can be re-ordered.
			 */
			if (relatedAtom instanceof IComponent)
			{
				IComponent component = (IComponent)relatedAtom;
				IComponentOwner owner = component.getOwner();
				if (owner instanceof IComponentValue)
				{
					IComponentValue compValue = (IComponentValue)owner;
					IValueOwner valueOwner = compValue.getOwner();

					if (valueOwner instanceof IArrayValue)
					{
						IArrayValue array = (IArrayValue)valueOwner;
						// Example: in an array [A, B, C], selecting A disables only Move Up,
						// selecting C disables only Move Down, and selecting both disables both. A
						// single-element array disables both, because index 0 is also the last
						// index.
						List<IValue> valueList = new ArrayList<IValue>(array.getValueList());
						int index = valueList.indexOf(compValue);

						if (index == 0)
						{
							delegate.canMoveUp(false);
						}
						if (index == valueList.size() - 1)
						{
							delegate.canMoveDown(false);
						}
					}
					else
					{
						delegate.canReorder(false);
						return;
					}
				}
				else
				{
					delegate.canReorder(false);
					return;
				}
			}
			else
			{
				setEnabledAllMenuItems(false, delegate);
				return;
			}
		}
	}

	/**
	 * Moves each selected object one step toward the start of its array by rebuilding the value
	 * list and calling reorder. Walking forward keeps adjacent selections together: for [A, B, C]
	 * with B and C selected, B gives [B, A, C] and then C gives [B, C, A]. An object already at
	 * index 0, or not held in an array value, stays where it is.
	 */
	public static void moveObjectsUp(Iterator<?> iterator, ContextMenuSemanticDelegate delegate)
	{
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			Object value = delegate.getRelatedObject(object);

			if (value != null)
			{
				if (value instanceof IProperty)
				{
					IProperty property = (IProperty)value;

					if (property.isDefaultProperty())
					{
						value = property.getOwner();
					}
				}
				value = ((IAtom)value).getOwner();

				if (value instanceof IComponentValue)
				{
					IComponentValue componentValue = (IComponentValue)value;
					value = componentValue.getOwner();
					if (value instanceof IArrayValue)
					{
						IArrayValue arrayValue = (IArrayValue)value;
						List<IValue> valueList = new ArrayList<IValue>(arrayValue.getValueList());
						int index = valueList.indexOf(componentValue);

						if (index > 0)
						{
							valueList.remove(index);
							valueList.add(index - 1, componentValue);

							arrayValue.reorder(valueList);
						}
					}
				}
			}
		}
	}

	/**
	 * Mirror of moveObjectsUp that walks the selection from last to first, so adjacent selected
	 * objects keep their order. For [A, B, C] with A and B selected, B gives [A, C, B] and then A
	 * gives [C, A, B]. Walking forward would move A past B and then B back past A, leaving the
	 * list unchanged.
	 */
	public static void moveObjectsDown(List<?> selectedList, ContextMenuSemanticDelegate delegate)
	{
		for (int i = selectedList.size() - 1; i >= 0; i--)
		{
			Object object = selectedList.get(i);
			Object value = delegate.getRelatedObject(object);

			if (value != null)
			{
				if (value instanceof IProperty)
				{
					IProperty property = (IProperty)value;

					if (property.isDefaultProperty())
					{
						value = property.getOwner();
					}
				}
				value = ((IAtom)value).getOwner();

				if (value instanceof IComponentValue)
				{
					IComponentValue componentValue = (IComponentValue)value;
					value = componentValue.getOwner();
					if (value instanceof IArrayValue)
					{
						IArrayValue arrayValue = (IArrayValue)value;
						List<IValue> valueList = new ArrayList<IValue>(arrayValue.getValueList());
						int index = valueList.indexOf(componentValue);

						if (index < valueList.size() - 1)
						{
							valueList.remove(index);
							valueList.add(index + 1, componentValue);

							arrayValue.reorder(valueList);
						}
					}
				}
			}
		}
	}

	/**
	 * A non-default property is not removed; it is reset when connected to the model. A default
	 * property deletes its owning component. Components are removed from their parent only while
	 * connected to the model, and others are skipped.
	 */
	public static void deleteObjects(Iterator<?> iterator, ContextMenuSemanticDelegate delegate)
	{
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			Object value = delegate.getRelatedObject(object);

			if (value != null)
			{
				if (value instanceof IProperty)
				{
					IProperty property = (IProperty)value;

					if (property.isDefaultProperty())
					{
						value = property.getOwner();
					}
					else
					{
						if (property.isConnectedToModel())
						{
							property.resetValue();
						}
						continue;
					}
				}

				if (value instanceof IComponent)
				{
					IComponent component = (IComponent)value;

					if (component.isConnectedToModel())
					{
						component.removeFromParent();
					}
				}
			}
		}
	}

	/**
	 * Collects every component info in the model info that the target would accept, sorts them by
	 * first QML name and builds a submenu of them under parentMenuItem. Every entry is enabled and
	 * carries its IComponentInfo as data, which is how isAttachedObject and addToModel recognise
	 * it. With no candidate, the item is disabled and null is returned.
	 */
	private static Menu generateAttachedObjectsMenu(MenuItem parentMenuItem, Object target, boolean dynamic,
	  IModelInfo modelInfo, SelectionListener listener)
	{
		List<IComponentInfo> compInfoList = new ArrayList<IComponentInfo>();

		for (IComponentInfo compInfo : modelInfo.getComponentInfoList())
		{
			boolean isAllowed = false;

			// A property target is checked as a plain insertion into that property; a component
			// target is checked for attached objects only.
			if (target instanceof IProperty)
			{
				InsertionResult result =
					SemanticModelUtils.addComponentInfoToProperty((IProperty)target, compInfo, InsertionAction.CHECK);
				isAllowed = result.isAllowedToCreate();
			}
			else if (target instanceof IComponent)
			{
				InsertionResult result =
					SemanticModelUtils.addComponentInfoToComponent((IComponent)target, compInfo, AllowanceKind.ATTACHED_OBJECTS_ONLY,
					   InsertionAction.CHECK);
				isAllowed = result.isAllowedToCreate();
			}

			if (isAllowed)
			{
				compInfoList.add(compInfo);
			}
		}

		Collections.sort(compInfoList, new Comparator<IComponentInfo>()
		{
			public int compare(IComponentInfo o1, IComponentInfo o2)
			{
				return modelInfo.getFirstQMLNameForComponentInfo(o1).compareTo(modelInfo.getFirstQMLNameForComponentInfo(o2));
			}
		});

		if (compInfoList.size() > 0)
		{
			Menu objectsMenu = new Menu(parentMenuItem);
			parentMenuItem.setMenu(objectsMenu);

			for (IComponentInfo compInfo : compInfoList)
			{
				MenuItem itemMenuItem = new MenuItem(objectsMenu, SWT.NONE);

				if (modelInfo.isVisibleComponentInfo(compInfo, Scope.QML))
				{
					itemMenuItem.setText(compInfo.getDisplayDesc().getDisplayName());
				}
				else
				{
					itemMenuItem.setText(compInfo.getDisplayDesc().getDisplayName() + MISSING_IMPORTS);
				}

				itemMenuItem.setData(compInfo);

				itemMenuItem.addSelectionListener(listener);

				itemMenuItem.setEnabled(true);
			}
			parentMenuItem.setEnabled(true);
			return objectsMenu;
		}
		else
		{
			parentMenuItem.setEnabled(false);
			return null;
		}
	}

	private static boolean isAttachedObjectsProperty(IProperty property)
	{
		// True only when the property's ID is exactly attachedObjects.
		return property.getPropertyInfo().getPropertyID().equals(ATTACHED_OBJECTS_ID);
	}

	/**
	 * Decides from where the chosen item sits. Its data must be an IComponentInfo, which only
	 * attached-objects entries carry, and its menu must hang under an item labelled Add or
	 * Attached Objects. The Add case covers an attachedObjects property target, whose
	 * attached-objects menu sits directly under Add.
	 */
	private static final boolean isAttachedObject(MenuItem menuItem)
	{
		boolean isAttachedObject = false;

		final Menu parentMenu = menuItem.getParent();
		final MenuItem parentMenuItem = parentMenu.getParentItem();
		final String itemText = parentMenuItem.getText();
		final Object data = menuItem.getData();

		if (data instanceof IComponentInfo &&
		  (itemText.equals(MENU_ITEM_ADD) || itemText.equals(MENU_ITEM_ATTACHED_OBJECTS)))
		{
			isAttachedObject = true;
		}
		return isAttachedObject;
	}

  //----------------------------------------------------------------------------
  //
  //	 ContextMenuSemanticDelegate
  //
  //----------------------------------------------------------------------------
	public void canRemove(boolean value)
  {
		deleteMenuItem.setEnabled(value);
  }

	/**
	 * Sets Move Down and Move Up together.
	 */
	public void canReorder(boolean value)
  {
		canMoveDown(value);
		canMoveUp(value);
  }

	public void canMoveDown(boolean value)
  {
		moveDownMenuItem.setEnabled(value);
  }

	public void canMoveUp(boolean value)
  {
		moveUpMenuItem.setEnabled(value);
  }

	public void canAdd(boolean value)
  {
	  addMenuItem.setEnabled(value);
  }

	/**
	 * Maps a tree element to a model atom. Semantic nodes carry their atom, and AST elements are
	 * resolved by their start character index in the document. When that index resolves to the
	 * default property of its owning component, the component is returned instead, so a default
	 * property and its component are handled alike.
	 */
	public IAtom getRelatedObject(Object object)
  {
	  IAtom atom = null;
		if (object instanceof SemanticOutlineNode)
		{
			atom = ((SemanticOutlineNode)object).getRelatedObject();
		}
		else if (object instanceof ASTElement)
		{
			atom = AtomAtTextIndexResolver.resolveAtomAtIndex(controller.getContext(), ((ASTElement)object).getStartCharIndex());

			Component owner = null;

			if (atom instanceof Property)
			{
				owner = ((Property)atom).getOwner();
			}
			if (owner != null && owner.getDefaultProperty() == atom)
			{
				atom = owner;
			}
		}
		return atom;
  }

	/**
	 * Reads the viewer's selection at each call, so the value reflects the selection when the
	 * write access runs.
	 */
	public int getSelectionSize()
  {
	  return ((TreeSelection)treeViewer.getSelection()).size();
  }

	public Object getLeadElement()
  {
	  return ((TreeSelection)treeViewer.getSelection()).getFirstElement();
  }

	public void postProcessInsertionResult(Object event, InsertionResult result)
  {
	  //No post processing for the outline
  }
}
