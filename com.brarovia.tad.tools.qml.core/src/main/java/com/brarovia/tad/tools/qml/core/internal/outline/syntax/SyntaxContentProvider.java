/*
 * Feeds a JFace tree viewer from the QML syntax tree, reading the model only inside the context's
 * read access. Subclasses decide which nodes count as children by supplying a visitor. getChildren
 * runs that visitor over a node and returns what it collected, and getElements and hasChildren
 * both build on getChildren.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public abstract class SyntaxContentProvider implements ITreeContentProvider {
	private static final Object[] EMPTY_OBJECTS = new Object[0];

	private final IQMLModelContext context;
	private final boolean isRootIncluded;

	public SyntaxContentProvider(IQMLModelContext context, boolean isRootIncluded) {
		this.context = context;
		this.isRootIncluded = isRootIncluded;
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The viewer input is ignored: the roots come from the context's current compilation unit,
		// either that unit alone or, with the flag off, whatever the visitor collects from it.
		return context.readAccess(new Callable<Object[]>() {
			public Object[] call() throws Exception {
				return isRootIncluded ? new Object[] {context.getCompilationUnit()} : getChildren(context.getCompilationUnit());
			}
		});
	}

	@Override
	public Object[] getChildren(final Object parentElement) {
		if (parentElement instanceof ASTElement) {
			final ASTElement inspected = (ASTElement)parentElement;
			
			return context.readAccess(new Callable<Object[]>() {				
				public Object[] call() throws Exception {
					// A new visitor is requested on every call, so collected children never carry
					// over between nodes.
					ArrayVisitor visitor = createVisitor(inspected);
					inspected.accept(visitor);
					return visitor.toArray();
				}
			});
		}
		// Objects that are not syntax nodes are treated as leaves, which also makes hasChildren
		// false for them.
		return EMPTY_OBJECTS;
	}

	@Override
	public Object getParent(final Object element) {
		if (element instanceof ASTElement) {
			final ASTElement e = (ASTElement)element;
			return context.readAccess(new Callable<ASTElement>() {
				@Override
				public ASTElement call() throws Exception {
					return e.getParent();
				}
			});
		}
		// Non-syntax objects report no parent.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the whole child array and tests its length, so the answer matches what
		// getChildren would show.
		if (getChildren(element).length > 0) {			
			return true;
		}
		return false;
	}

	protected abstract ArrayVisitor createVisitor(ASTElement element);
	
	static interface ArrayVisitor extends ASTVisitor {
		public Object[] toArray();
	}
}
