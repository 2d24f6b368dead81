package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentOwner;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A QML object of the document, bound to its AST object. It has one property per property of its
 * component info. Binding a new AST keeps the properties and the values that still hold objects of
 * the same component, so outline nodes and callers keep working across edits.
 */
public class Component implements IComponent {

	private final MasterModel model;
	private final IComponentOwner owner;
	private final IComponentInfo componentInfo;
	private final List<Property> properties;
	private Property defaultProperty;
	private ASTQMLObject element;
	private String instanceID;
	private boolean connected = true;

	public Component(MasterModel model, IComponentOwner owner, IComponentInfo componentInfo) {
		this.model = model;
		this.owner = owner;
		this.componentInfo = componentInfo;
		IPropertyInfo defaultInfo = componentInfo.getDefaultPropertyInfo();
		List<? extends IPropertyInfo> infos = componentInfo.getPropertyInfoList();
		properties = new ArrayList<Property>(infos.size());
		for (IPropertyInfo info : infos) {
			Property property = new Property(model, this, info,
					defaultInfo != null && defaultInfo.getPropertyID().equals(info.getPropertyID()));
			if (property.isDefaultProperty()) {
				defaultProperty = property;
			}
			properties.add(property);
		}
	}

	/**
	 * The component of an object as written, or null when it is unknown.
	 */
	public static IComponentInfo resolve(MasterModel model, ASTQMLObject object) {
		IModelInfo modelInfo = model.getModelInfo();
		ASTName name = object.getObjectID();
		IBaseComponentInfo info = modelInfo != null && name != null ? modelInfo.getComponentInfoOrNullForQMLName(name.getID())
				: null;
		return info instanceof IComponentInfo ? (IComponentInfo) info : null;
	}

	/**
	 * Binds the component and its properties to the object.
	 */
	public void bind(ASTQMLObject object) {
		element = object;
		instanceID = null;
		Map<Property, List<ASTQMLNamedValue>> bound = new HashMap<Property, List<ASTQMLNamedValue>>();
		for (ASTQMLMember member : object.getMembers()) {
			if (!(member instanceof ASTQMLNamedValue)) {
				continue;
			}
			ASTQMLNamedValue namedValue = (ASTQMLNamedValue) member;
			Property property = null;
			if (namedValue.isDefault()) {
				if (namedValue.getValue() instanceof ASTQMLObject
						&& resolve(model, (ASTQMLObject) namedValue.getValue()) != null) {
					property = defaultProperty;
				}
			} else if ("id".equals(namedValue.getName().getID())) { //$NON-NLS-1$
				ASTExpression id = namedValue.getValue();
				instanceID = id instanceof ASTName ? ((ASTName) id).getID()
						: id instanceof ASTString ? ((ASTString) id).getValue() : null;
			} else {
				property = getPropertyForName(namedValue.getName().getID());
			}
			if (property != null) {
				if (!bound.containsKey(property)) {
					bound.put(property, new ArrayList<ASTQMLNamedValue>());
				}
				bound.get(property).add(namedValue);
			}
		}
		for (Property property : properties) {
			List<ASTQMLNamedValue> namedValues = bound.get(property);
			property.bind(namedValues != null ? namedValues : Collections.<ASTQMLNamedValue>emptyList());
		}
	}

	private Property getPropertyForName(String name) {
		for (Property property : properties) {
			if (name.equals(property.getPropertyInfo().getQMLName())) {
				return property;
			}
		}
		return (Property) getPropertyFor(name);
	}

	/**
	 * Adds this component and the components nested in it to the list.
	 */
	public void collect(List<Component> components) {
		components.add(this);
		for (Property property : properties) {
			property.collect(components);
		}
	}

	/**
	 * Marks this component and its nested components as removed from the model.
	 */
	public void disconnect() {
		connected = false;
		for (Property property : properties) {
			property.clearValue();
		}
	}

	public IComponentInfo getComponentInfo() {
		return componentInfo;
	}

	public List<IProperty> getPropertyList() {
		return Collections.<IProperty>unmodifiableList(properties);
	}

	public IProperty getPropertyFor(String propertyID) {
		for (Property property : properties) {
			if (propertyID.equals(property.getPropertyInfo().getPropertyID())) {
				return property;
			}
		}
		return null;
	}

	/**
	 * Null when the component has no default property.
	 */
	public Property getDefaultProperty() {
		return defaultProperty;
	}

	public IComponentOwner getOwner() {
		return owner;
	}

	public IModel getModel() {
		return model;
	}

	public boolean isConnectedToModel() {
		return connected;
	}

	public ASTQMLObject getASTElement() {
		return element;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public boolean isCustomComponent() {
		return componentInfo.isCustomComponent();
	}

	public String getCustomName() {
		return element != null && element.getObjectID() != null ? element.getObjectID().getID()
				: model.getModelInfo().getFirstQMLNameForComponentInfo(componentInfo);
	}

	public TextRange getTextRange() {
		return element != null ? TextRange.forOffsetLength(element.getStartCharIndex(),
				element.getStopCharIndex() - element.getStartCharIndex()) : null;
	}

	public void removeFromParent() {
		model.assertWriteAccess();
		List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
		if (owner instanceof ComponentValue) {
			ComponentValue value = (ComponentValue) owner;
			if (!(value.getOwner() instanceof ArrayValue)) {
				((Property) value.getOwner()).resetValue();
				return;
			}
			edits.add(((ArrayValue) value.getOwner()).remove(value));
		} else if (element != null) {
			edits.add(getRemoveEdit(model.getText(), element));
		}
		disconnect();
		model.applyModelEdits(edits);
	}

	/**
	 * The text of a new empty object of the component.
	 */
	static String getNewObjectText(MasterModel model, IComponentInfo componentInfo) {
		return model.getModelInfo().getFirstQMLNameForComponentInfo(componentInfo) + " {\n}"; //$NON-NLS-1$
	}

	/**
	 * The edit inserting a member as the last one of the list, on its own line before the closing
	 * brace.
	 */
	public static DocumentEdit getInsertMemberEdit(String text, ASTList<?> members, String member) {
		int brace = members.getStopCharIndex() - 1;
		int lineStart = text.lastIndexOf('\n', brace - 1) + 1;
		if (ASTUtils.onlyWhiteSpaces(text.substring(lineStart, brace))) {
			return new DocumentEdit(lineStart, 0, member + "\n"); //$NON-NLS-1$
		}
		return new DocumentEdit(brace, 0, "\n" + member + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The edit removing the element with the blanks and ';' after it; with its whole line when
	 * nothing else is on it.
	 */
	static DocumentEdit getRemoveEdit(String text, ASTElement element) {
		int start = element.getStartCharIndex();
		int stop = element.getStopCharIndex();
		int lineStart = start;
		while (lineStart > 0 && (text.charAt(lineStart - 1) == ' ' || text.charAt(lineStart - 1) == '\t')) {
			lineStart--;
		}
		while (stop < text.length() && " \t;".indexOf(text.charAt(stop)) >= 0) { //$NON-NLS-1$
			stop++;
		}
		if ((lineStart == 0 || text.charAt(lineStart - 1) == '\n')
				&& (stop == text.length() || text.charAt(stop) == '\n' || text.charAt(stop) == '\r')) {
			start = lineStart;
			stop += text.startsWith("\r\n", stop) ? 2 : stop < text.length() ? 1 : 0; //$NON-NLS-1$
		}
		return new DocumentEdit(start, stop - start, ""); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return getCustomName();
	}
}
