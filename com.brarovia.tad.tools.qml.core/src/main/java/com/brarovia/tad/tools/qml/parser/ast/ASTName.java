package com.brarovia.tad.tools.qml.parser.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple or dotted name.
 */
public abstract class ASTName extends ASTExpression {

	/**
	 * The whole name, e.g. "anchors.fill".
	 */
	public abstract String getID();

	public abstract boolean isSimple();

	public String getAsString() {
		return getID();
	}

	/**
	 * A name without position for a dotted string.
	 */
	static ASTName create(String dotted) {
		if (dotted.indexOf('.') < 0) {
			return new ASTSimpleName(dotted);
		}
		List<ASTSimpleName> parts = new ArrayList<ASTSimpleName>();
		for (String part : dotted.split("\\.", -1)) { //$NON-NLS-1$
			parts.add(new ASTSimpleName(part));
		}
		return new ASTQualifiedName(parts);
	}

	@Override
	String print() {
		return getID();
	}
}
