/*
 * Wraps one Component in a value slot; collecting or disconnecting the value passes straight
 * through to that component and, through its properties, to the objects nested in it.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;

import java.util.List;

/**
 * A value holding one object; it is the owner of the object's component.
 */
public class ComponentValue extends Value implements IComponentValue {

	private final Component component;

	ComponentValue(MasterModel model, IValueOwner owner, IComponentInfo componentInfo) {
		super(model, owner);
		// Passing this makes the value the component's owner, which Component.removeFromParent
		// checks to find the enclosing array or property.
		component = new Component(model, this, componentInfo);
	}

	public Component getComponent() {
		return component;
	}

	@Override
	void collect(List<Component> components) {
		component.collect(components);
	}

	@Override
	void disconnect() {
		component.disconnect();
	}
}
