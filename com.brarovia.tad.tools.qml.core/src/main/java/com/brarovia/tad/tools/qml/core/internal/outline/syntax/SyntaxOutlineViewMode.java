/*
 * Shows the parsed AST itself: the tree elements are the ASTElement objects, and the content
 * provider collects an element's children with a visitor it creates for that element. The debug
 * flag chooses ChildrenVisitor, which collects each element directly below the inspected one, or
 * MembersVisitor, which keeps only imports, objects, properties, signals, functions and named
 * members and looks through lists, arrays and unnamed members. Each visit's returned State steers
 * the walk: CONTINUE enters an element, and SKIP leaves what lies below it uncollected.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.outline.AbstractOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.IOutlineViewMode;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineController;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Shows the AST. The objects and members mode shows the imports, the objects and their members,
 * with the objects set to a member beneath it; the debug mode shows every element, from the root.
 */
public class SyntaxOutlineViewMode extends AbstractOutlineViewMode {

	public static class ObjectsAndPropertiesSyntaxOutlineFactory implements IOutlineViewMode.Factory {

		@Override
		public IOutlineViewMode create(OutlineController controller) {
			return new SyntaxOutlineViewMode(controller, false);
		}

		@Override
		public String getName() {
			return "Objects and Members";
		}

		@Override
		public String getImagePath() {
			return QMLCorePlugin.IMAGE_OUTLINE_MODE_OBJECTS_MEMBERS;
		}
	}

	/**
	 * This mode shares its icon with the semantic debug mode.
	 */
	public static class DebugSyntaxOutlineFactory implements IOutlineViewMode.Factory {

		@Override
		public IOutlineViewMode create(OutlineController controller) {
			return new SyntaxOutlineViewMode(controller, true);
		}

		@Override
		public String getName() {
			return "Syntax Debug";
		}

		@Override
		public String getImagePath() {
			return QMLCorePlugin.IMAGE_OUTLINE_MODE_DEBUG;
		}
	}

	/**
	 * The same flag goes to both providers and, through createVisitor, chooses which visitor
	 * collects the children.
	 */
	private final boolean debug;

	SyntaxOutlineViewMode(OutlineController controller, boolean debug) {
		super(controller);
		this.debug = debug;
	}

	@Override
	protected BaseLabelProvider createLabelProvider() {
		return new SyntaxLabelProvider(context, debug);
	}

	@Override
	protected ITreeContentProvider createContentProvider() {
		return new SyntaxContentProvider(context, debug) {
			@Override
			protected ArrayVisitor createVisitor(ASTElement element) {
				// Each element gets a new visitor because a visitor keeps the element it inspects
				// and its own child list.
				return debug ? new ChildrenVisitor(element) : new MembersVisitor(element);
			}
		};
	}

	@Override
	protected TextRange getTextRange(Object element) {
		// Elements that are not AST elements, or that have a negative start index, give null;
		// otherwise start 4 and stop 20, for example, give offset 4 and length 16.
		if (element instanceof ASTElement && ((ASTElement) element).getStartCharIndex() >= 0) {
			ASTElement astElement = (ASTElement) element;
			return TextRange.forOffsetLength(astElement.getStartCharIndex(), astElement.getStopCharIndex() - astElement.getStartCharIndex());
		}
		return null;
	}

	/**
	 * Collects every child and extra of the inspected element.
	 */
	private static class ChildrenVisitor extends ASTVisitor.Adapter implements SyntaxContentProvider.ArrayVisitor {

		final ASTElement inspected;
		/**
		 * Children are kept in the order the visitor reaches them.
		 */
		final List<ASTElement> children = new ArrayList<ASTElement>();

		ChildrenVisitor(ASTElement inspected) {
			this.inspected = inspected;
		}

		@Override
		public State visit(ASTElement element) {
			// The inspected element is entered, and every element reached inside it is one of its
			// children.
			return element == inspected ? State.CONTINUE : add(element);
		}

		State add(ASTElement element) {
			children.add(element);
			// SKIP stops the walk from entering the child, so grandchildren are not collected as
			// well.
			return State.SKIP;
		}

		@Override
		public Object[] toArray() {
			return children.toArray();
		}
	}

	/**
	 * Collects the imports, objects and members under the inspected element. Lists, arrays and
	 * unnamed members are looked through; the id member is left out, as the object's label shows
	 * it.
	 */
	private static class MembersVisitor extends ChildrenVisitor {

		MembersVisitor(ASTElement inspected) {
			super(inspected);
		}

		@Override
		public State visit(ASTElement element) {
			// Elements of any other kind are neither collected nor entered, so nothing inside them
			// appears.
			return element == inspected ? State.CONTINUE : State.SKIP;
		}

		@Override
		public State visit(ASTList<?> element) {
			// Lists and arrays are entered without a node of their own, so their objects show as
			// children of the enclosing element.
			return State.CONTINUE;
		}

		@Override
		public State visit(ASTArray element) {
			return State.CONTINUE;
		}

		@Override
		public State visit(ASTQMLNamedValue element) {
			// The inspected member is entered to list what it holds; an unnamed member is entered
			// so its object shows directly under the owner.
			if (element == inspected || element.isDefault()) {
				return State.CONTINUE;
			}
			// The id member is left out, as the object's label already shows it.
			return "id".equals(element.getName().getID()) ? State.SKIP : add(element);
		}

		@Override
		public State visit(ASTQMLImport element) {
			return visitMember(element);
		}

		@Override
		public State visit(ASTQMLObject element) {
			return visitMember(element);
		}

		@Override
		public State visit(ASTQMLProperty element) {
			return visitMember(element);
		}

		@Override
		public State visit(ASTQMLSignal element) {
			return visitMember(element);
		}

		@Override
		public State visit(ASTQMLFunction element) {
			return visitMember(element);
		}

		private State visitMember(ASTElement element) {
			// The inspected member is entered; any other member is collected without entering it.
			return element == inspected ? State.CONTINUE : add(element);
		}
	}
}
