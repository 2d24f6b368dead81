package com.brarovia.tad.tools.qml.parser.ast;

import java.util.Collections;

/**
 * A "break" or "continue" statement, with an optional label.
 */
public class ASTBranch extends ASTStatement {

	/**
	 * @param type QMLParser.BREAK or QMLParser.CONTINUE
	 * @param label null when there is none
	 */
	public ASTBranch(int type, ASTSimpleName label) {
		super(type, Collections.singletonList(label), null);
	}
}
