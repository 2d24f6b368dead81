package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * An identifier. A part that recovery found missing has an empty ID and no position.
 */
public class ASTSimpleName extends ASTName {
	private final String id;

	public ASTSimpleName(String id) {
		this.id = id;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public boolean isSimple() {
		return true;
	}

	@Override
	public int getType() {
		return QMLParser.SIMPLE_NAME;
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
