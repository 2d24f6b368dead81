/*
 * Builds an SWT menu, either stand-alone on a control or cascading from a menu item, with one
 * entry per target property. Choosing an entry adds the given palette item to that property inside
 * a write access on the model context, then selects the created object. show, hide and dispose act
 * on that single menu.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class TargetPropertiesMenu
{
	private final Menu menu;
	
	/**
	 * parent must be a Control or a MenuItem. Anything else, null included, throws
	 * IllegalArgumentException. A null propertyList gives an empty menu.
	 */
	public TargetPropertiesMenu(final IQMLModelContext context, final Object parent, final List<IProperty> propertyList, final IPaletteItemInfo paletteItem,
			final IComponent targetComp)
	{
		// listener for item selection
		SelectionListener selListener = new SelectionListener()
		{
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				Callable<Boolean> operation = new Callable<Boolean>()
				{
					@Override
					public Boolean call()
					{
						// When the model has an unrecoverable error, nothing is inserted and the
						// operation returns false.
						boolean hasError = context.hasAnyUnrecoverableError();
						if(!hasError && event.getSource() instanceof MenuItem)
						{
							MenuItem menuItem = (MenuItem)event.getSource();
							Object itemData = menuItem.getData();
							if(itemData instanceof IProperty)
							{
								final IProperty property = (IProperty)itemData;
								// CHECK_AND_ADD inserts only when allowed. The result's allowed
								// flag becomes the operation's return value.
								SemanticModelUtils.InsertionResult result = SemanticModelUtils.addPaletteItemToProperty(property, paletteItem, SemanticModelUtils.InsertionAction.CHECK_AND_ADD);

								result.selectCreatedObject(OutlineMenu.SELECTION_OUTLINE_MENU);
								return result.isAllowedToCreate();
							}
						}
						return false;
					}
				};
				// The operation runs under the context's write access, labelled "Drop component".
				context.writeAccess("Drop component", operation);
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event)
			{

			}
		};

		// create menu according to the type of parent
		if(parent instanceof Control)
		{
			menu = new Menu((Control)parent);
		}
		else if(parent instanceof MenuItem)
		{
			MenuItem parentMenuItem = (MenuItem)parent;
			menu = new Menu(parentMenuItem);
			// Attaches the new menu as the parent item's submenu, so it opens as a cascade.
			parentMenuItem.setMenu(menu);
		}
		else
		{
			throw new IllegalArgumentException("TargetPropertiesMenu has to have a non null parent");
		}

		// add properties's menu items to menu
		if(propertyList != null)
		{
			for(IProperty property : propertyList)
			{
				MenuItem propertyItem = new MenuItem(menu, SWT.CASCADE);
				propertyItem.setText(property.getPropertyInfo().getDisplayDesc().getDisplayName());
				// The listener reads this back to learn which property was chosen.
				propertyItem.setData(property);
				propertyItem.addSelectionListener(selListener);
			}
		}
	}

	public void show(final int x, final int y)
	{
		menu.setLocation(x, y);
		menu.setVisible(true);
	}

	public void hide(final int x, final int y)
	{
		menu.setVisible(false);
	}

	public void dispose()
	{
		menu.dispose();
	}
}
