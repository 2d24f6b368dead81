/*
 * Supplies outline icons and text for QML syntax nodes. Icons are picked by node type. Text comes
 * from a label visitor or, in debug mode, from the node's ID, its string form and, for
 * expressions, the semantic annotation and resolved value type. Text is built under the context's
 * read access, and the filter label reuses it, so filtering matches what is displayed.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineSearchForViewerFilter;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;

import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SyntaxLabelProvider extends LabelProvider implements OutlineSearchForViewerFilter.IFilterableLabelProvider {
	private final IQMLModelContext context;
	private final boolean renderAsDebug;

	public SyntaxLabelProvider(IQMLModelContext context, boolean renderAsDebug) {
		this.context = context;
		this.renderAsDebug = renderAsDebug;
	}
	
	@Override
	public Image getImage(Object element) {
		// The first matching type test decides the icon. Properties and named values share one
		// icon, and any other node falls back to the base image.
		if (element instanceof ASTQMLImport) {
			return QMLCorePlugin.getImage("icons/outline-import.png");
		}
		else if (element instanceof ASTQMLObject) {
			return QMLCorePlugin.getImage("icons/outline-object.png");
		}
		else if (element instanceof ASTQMLProperty) {
			return QMLCorePlugin.getImage("icons/outline-property.png");
		}
		else if (element instanceof ASTQMLFunction) {
			return QMLCorePlugin.getImage("icons/outline-function.png");
		}
		else if (element instanceof ASTQMLNamedValue) {
			return QMLCorePlugin.getImage("icons/outline-property.png");
		}
		else if (element instanceof ASTQMLSignal) {
			return QMLCorePlugin.getImage("icons/outline-signal.png");
		}
		
		return super.getImage(element);
	}

	@Override
	public String getText(Object element) {
		// Objects that are not syntax nodes get the base label without touching the model.
		if (element instanceof ASTElement == false) {
			return super.getText(element);
		}
		return context.readAccess(new Callable<String>() {
			@Override
			public String call() {
				if (renderAsDebug) {
					ASTElement astElem = (ASTElement)element;
					
					// The debug label starts with the unique ID, a space, then the node's own
					// string form.
					StringBuilder sb = new StringBuilder(astElem.getUniqueID().toString());
					sb.append(" ");
					sb.append(astElem.toString());
					if (astElem instanceof ASTExpression) {
						QMLSemantics semantics = (QMLSemantics)context.getSemanticAnalyzes();
						QMLSemantics.Annotation annotation;
						// Semantic analysis may be missing, or may not annotate this expression.
						// In either case the label stays at the ID and string form.
						if (semantics != null && (annotation = semantics.getNameSemantics((ASTExpression)astElem)) != null) {
							sb.append(" {");
							sb.append(annotation.toString());
							sb.append("} ");
							
							// Only the value type of the annotation's last part is shown, as its
							// display name, a dash, then its string form. A missing part or type
							// adds nothing after the braces.
							SemanticInfo semanticInfo = annotation.getLastPart();
							if (semanticInfo != null) {
								ITypeInfo valueType = semanticInfo.getValueType();
								if (valueType != null) {
									sb.append(valueType.getDisplayName(null));
									sb.append("-");
									sb.append(valueType.toString());
								}
							}
						}
					}
					return sb.toString();
				}
				else {
					SyntaxLabelVisitor visitor = new SyntaxLabelVisitor();
					// The visitor gathers the label while walking the node. This read access runs
					// nested inside the outer one already being held.
					context.readAccess(new Runnable() {
						@Override
						public void run() {
							((ASTElement)element).accept(visitor);						
						}					
					});
					return visitor.getLabel();
				}
			}
		});		
		
	}

	@Override
	public String getFilterableLabel(Object object) {
		// Delegating to getText means filtering in debug mode matches against the debug text.
		return getText(object);
	}
}
