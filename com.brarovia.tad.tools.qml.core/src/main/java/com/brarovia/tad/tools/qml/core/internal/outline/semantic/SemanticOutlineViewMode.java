/*
 * Shows the document model as a tree of SemanticOutlineNode wrappers over components and
 * properties, with the model's root component as the only top element. The content provider, the
 * label provider and getParent each do their model reads inside context.readAccess. getChildren
 * and getParent must agree: a property gets its own node only when isShown accepts it, the
 * components of a hidden default property are lifted to the owning component, and getParent climbs
 * back along the same path. Nodes are created fresh on every call, and the viewer matches them to
 * earlier ones through node equality by atom. The debug flag, fixed at construction, decides both
 * which properties get nodes and how labels read.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.outline.AbstractOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.IOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineController;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineSearchForViewerFilter;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Shows the components of the document model. The components set to the default property appear
 * right under their owner, those of other properties under a node of the property. The debug mode
 * shows every property of each component, with component IDs, property types and value kinds.
 */
public class SemanticOutlineViewMode extends AbstractOutlineViewMode {

	/**
	 * Each create call returns a new mode with debug off.
	 */
	public static class ComponentsOutlineFactory implements IOutlineViewMode.Factory {

		@Override
		public IOutlineViewMode create(OutlineController controller) {
			return new SemanticOutlineViewMode(controller, false);
		}

		@Override
		public String getName() {
			return "Components";
		}

		@Override
		public String getImagePath() {
			return QMLCorePlugin.IMAGE_OUTLINE_MODE_OBJECTS;
		}
	}

	/**
	 * Each create call returns a new mode with debug on; it shares its icon with the syntax debug
	 * mode.
	 */
	public static class DebugOutlineFactory implements IOutlineViewMode.Factory {

		@Override
		public IOutlineViewMode create(OutlineController controller) {
			return new SemanticOutlineViewMode(controller, true);
		}

		@Override
		public String getName() {
			return "Semantic Debug";
		}

		@Override
		public String getImagePath() {
			return QMLCorePlugin.IMAGE_OUTLINE_MODE_DEBUG;
		}
	}

	/**
	 * With debug on, isShown accepts every property, and labels show component IDs, property types
	 * and value classes instead of display names.
	 */
	private final boolean debug;

	SemanticOutlineViewMode(OutlineController controller, boolean debug) {
		super(controller);
		this.debug = debug;
	}

	@Override
	protected BaseLabelProvider createLabelProvider() {
		return new SemanticLabelProvider();
	}

	@Override
	protected ITreeContentProvider createContentProvider() {
		return new SemanticContentProvider();
	}

	@Override
	protected TextRange getTextRange(Object element) {
		if (element instanceof SemanticOutlineNode) {
			// The range runs from the start to the stop index of the AST element the context maps
			// to the atom; for example start 10 and stop 25 give offset 10 and length 15. No AST
			// element, a negative start index or an element from another mode gives null.
			ASTElement astElement = context.getASTElementFor(((SemanticOutlineNode<?>) element).getRelatedObject());
			if (astElement != null && astElement.getStartCharIndex() >= 0) {
				return TextRange.forOffsetLength(astElement.getStartCharIndex(), astElement.getStopCharIndex() - astElement.getStartCharIndex());
			}
		}
		return null;
	}

	/**
	 * The components held by the property's value, in order.
	 */
	private static List<IComponent> getComponents(IProperty property) {
		IValue value = property.getValue();
		// A single value is wrapped as a one-item list so it goes through the same loop as an
		// array; a null value becomes a list holding null, which the instanceof test drops, so the
		// result is empty. Items that are not component values are left out.
		List<? extends IValue> items = value instanceof IArrayValue ? ((IArrayValue) value).getValueList() : Collections.singletonList(value);
		List<IComponent> components = new ArrayList<IComponent>();
		for (IValue item : items) {
			if (item instanceof IComponentValue) {
				components.add(((IComponentValue) item).getComponent());
			}
		}
		return components;
	}

	private boolean isShown(IProperty property) {
		// Outside debug, a property gets its own node only when it is not the default property and
		// holds at least one component. A default property never gets a node outside debug;
		// getChildren places its components straight under the owner instead.
		return debug || (!property.isDefaultProperty() && !getComponents(property).isEmpty());
	}

	/**
	 * The new node is equal to any earlier node of the same atom, so creating nodes on each call
	 * still keeps the viewer's expansion and selection.
	 */
	private static <T extends IAtom> SemanticOutlineNode<T> node(T atom) {
		return new SemanticOutlineNode<T>(atom);
	}

	private final class SemanticContentProvider implements ITreeContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input element is ignored; the tree is empty when the model has no root
			// component.
			return context.readAccess(new Callable<Object[]>() {
				@Override
				public Object[] call() {
					IComponent root = context.getModel().getRootComponent();
					return root != null ? new Object[] { node(root) } : new Object[0];
				}
			});
		}

		@Override
		public Object[] getChildren(final Object parentElement) {
			return context.readAccess(new Callable<Object[]>() {
				@Override
				public Object[] call() {
					List<Object> children = new ArrayList<Object>();
					// The parent is cast without a check, so only nodes of this mode may be passed
					// in.
					IAtom atom = ((SemanticOutlineNode<?>) parentElement).getRelatedObject();
					if (atom instanceof IProperty) {
						for (IComponent component : getComponents((IProperty) atom)) {
							children.add(node(component));
						}
					} else {
						// Children keep the order of the property list and, within a property, the
						// order of its value. A hidden default property adds its components here;
						// any other hidden property adds nothing.
						for (IProperty property : ((IComponent) atom).getPropertyList()) {
							if (isShown(property)) {
								children.add(node(property));
							} else if (property.isDefaultProperty()) {
								for (IComponent component : getComponents(property)) {
									children.add(node(component));
								}
							}
						}
					}
					return children.toArray();
				}
			});
		}

		@Override
		public Object getParent(final Object element) {
			// An element of the other view mode, still selected while the providers change, has
			// no parent here.
			if (!(element instanceof SemanticOutlineNode<?>)) {
				return null;
			}
			return context.readAccess(new Callable<Object>() {
				@Override
				public Object call() {
					IAtom atom = ((SemanticOutlineNode<?>) element).getRelatedObject();
					Object owner = atom.getOwner();
					// Values can hold values, such as an array of component values, so the loop
					// climbs past every value until it reaches a property, a component or null.
					while (owner instanceof IValue) {
						owner = ((IValue) owner).getOwner();
					}
					// A property node's parent is its owning component. A component that is not
					// held by a property, such as the root, gets its owner's node when that is a
					// component, and otherwise null.
					if (atom instanceof IProperty || !(owner instanceof IProperty)) {
						return owner instanceof IComponent ? node((IComponent) owner) : null;
					}
					IProperty property = (IProperty) owner;
					// This mirrors getChildren: a component in a shown property sits under the
					// property node, and one in a hidden default property sits directly under that
					// property's owner.
					return isShown(property) ? node(property) : node(property.getOwner());
				}
			});
		}

		@Override
		public boolean hasChildren(Object element) {
			// The whole child list is built just to count it, with its own read access, so this
			// costs as much as getChildren.
			return getChildren(element).length > 0;
		}
	}

	private final class SemanticLabelProvider extends LabelProvider implements OutlineSearchForViewerFilter.IFilterableLabelProvider {

		@Override
		public Image getImage(final Object element) {
			if (!(element instanceof SemanticOutlineNode)) {
				// An element of the previous mode, relabelled while the providers are swapped
				return null;
			}
			return context.readAccess(new Callable<Image>() {
				@Override
				public Image call() {
					IAtom atom = ((SemanticOutlineNode<?>) element).getRelatedObject();
					if (atom instanceof IProperty) {
						// Array-based properties and single-value properties get different icons.
						return QMLCorePlugin.getImage(((IProperty) atom).isArrayValueBased() ? QMLCorePlugin.IMAGE_OUTLINE_ARRAY
								: QMLCorePlugin.IMAGE_OUTLINE_PROPERTY);
					}
					// The component's small image comes from its display description; when there
					// is none, the generic object icon is used.
					Image image = SWTUtil.getSmallImage(((IComponent) atom).getComponentInfo().getDisplayDesc());
					return image != null ? image : QMLCorePlugin.getImage(QMLCorePlugin.IMAGE_OUTLINE_OBJECT);
				}
			});
		}

		@Override
		public String getText(final Object element) {
			if (!(element instanceof SemanticOutlineNode)) {
				return super.getText(element);
			}
			return context.readAccess(new Callable<String>() {
				@Override
				public String call() {
					IAtom atom = ((SemanticOutlineNode<?>) element).getRelatedObject();
					StringBuilder sb = new StringBuilder();
					if (atom instanceof IProperty) {
						// Debug labels read as "<propertyID> : <type> [default] = <value class>"
						IProperty property = (IProperty) atom;
						// Outside debug a property reads as its display name alone.
						if (!debug) {
							return property.getPropertyInfo().getDisplayDesc().getDisplayName();
						}
						sb.append(property.getPropertyInfo().getPropertyID()).append(" : ")
								.append(property.getPropertyInfo().getTypeInfo().getDisplayName(null));
						if (property.isDefaultProperty()) {
							sb.append(" [default]");
						}
						if (property.getValue() != null) {
							sb.append(" = ").append(property.getValue().getClass().getSimpleName());
						}
						return sb.toString();
					}
					// "<name> (<id>)"; debug labels use the component ID as the name
					IComponent component = (IComponent) atom;
					// Debug labels use the component ID. Otherwise a custom component shows its
					// custom name and any other component its display name; an instance ID, when
					// present, is appended in parentheses, for example "Button (okButton)".
					sb.append(debug ? component.getComponentInfo().getComponentID() : component.isCustomComponent() ? component
							.getCustomName() : component.getComponentInfo().getDisplayDesc().getDisplayName());
					if (component.getInstanceID() != null) {
						sb.append(" (").append(component.getInstanceID()).append(")");
					}
					return sb.toString();
				}
			});
		}

		@Override
		public String getFilterableLabel(Object object) {
			// The filter matches the text the user sees, including the instance ID and, in debug,
			// the type and value class.
			return getText(object);
		}
	}
}
