package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * The version of an import, such as "1.0".
 */
public class ASTQMLVersion extends ASTElement {
	private final String version;

	public ASTQMLVersion(String version) {
		this.version = version;
	}

	/**
	 * The number before the dot, or -1 when there is none.
	 */
	public int getMajor() {
		int dot = version.indexOf('.');
		try {
			return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getAsString() {
		return version;
	}

	@Override
	public int getType() {
		return QMLParser.QML_VERSION;
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	String print() {
		return version;
	}
}
