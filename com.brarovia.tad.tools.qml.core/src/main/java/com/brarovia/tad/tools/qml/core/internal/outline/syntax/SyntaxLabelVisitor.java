package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

/**
 * Builds the outline label of the element it is accepted on: "bb.cascades 1.0" for an import,
 * "Button (okButton)" for an object with an id, the name of a member set, "property int count",
 * "signal clicked(int x)" and "update(a, b)" for a function. Other elements are labelled with their
 * text.
 */
public class SyntaxLabelVisitor extends ASTVisitor.Adapter {

	private final StringBuilder label = new StringBuilder();

	public String getLabel() {
		return label.toString();
	}

	@Override
	public State visit(ASTElement element) {
		if (label.length() == 0) {
			label.append(element);
		}
		return State.ABORT;
	}

	@Override
	public State visit(ASTQMLImport element) {
		label.append(element.getPath() != null ? ASTElement.getText(element.getPath()) : "?");
		if (element.getVersion() != null) {
			label.append(' ').append(ASTElement.getText(element.getVersion()));
		}
		if (element.getAs() != null) {
			label.append(" as ").append(element.getAs().getID());
		}
		return State.ABORT;
	}

	@Override
	public State visit(ASTQMLObject element) {
		label.append(element.getObjectID() != null ? element.getObjectID().getID() : "?");
		ASTQMLNamedValue id = element.getNamedValue("id");
		if (id != null && id.getValue() != null) {
			label.append(" (").append(ASTElement.getText(id.getValue())).append(')');
		}
		return State.ABORT;
	}

	@Override
	public State visit(ASTQMLNamedValue element) {
		// An unnamed member is labelled as its object
		if (element.isDefault()) {
			return State.CONTINUE;
		}
		label.append(element.getName().getID());
		return State.ABORT;
	}

	@Override
	public State visit(ASTQMLProperty element) {
		label.append("property ");
		if (element.getPropertyType() != null) {
			label.append(ASTElement.getText(element.getPropertyType())).append(' ');
		}
		label.append(element.getPropertyName() != null ? element.getPropertyName().getID() : "?");
		return State.ABORT;
	}

	@Override
	public State visit(ASTQMLSignal element) {
		label.append("signal ").append(element.getName() != null ? element.getName().getID() : "?");
		return State.CONTINUE;
	}

	@Override
	public State visit(ASTQMLFunction element) {
		label.append(element.getName() != null ? element.getName().getID() : "?");
		return State.CONTINUE;
	}

	@Override
	public State visit(ASTSimpleName element) {
		// The name of a signal or function, already in the label
		return label.length() == 0 ? visit((ASTElement) element) : State.SKIP;
	}

	@Override
	public State visit(ASTList<?> element) {
		// The parameters of a signal or function
		if (label.length() > 0 && element.getKind() == ASTList.Kind.PARAMETERS) {
			label.append(ASTElement.getText(element).replaceAll("\\s+", " "));
		}
		return visit((ASTElement) element);
	}
}
