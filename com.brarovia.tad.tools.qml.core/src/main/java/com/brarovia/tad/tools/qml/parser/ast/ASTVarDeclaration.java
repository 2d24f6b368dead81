/*
 * Node for a var statement with one or more variables; the fragments go to the statement base as
 * its children under the VAR_DECLARATION type, and a copy is kept here.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A declaration "var a = 1, b".
 */
public class ASTVarDeclaration extends ASTStatement {
	private final List<ASTVarDeclarationFragment> variables;

	public ASTVarDeclaration(List<ASTVarDeclarationFragment> variables) {
		super(QMLParser.VAR_DECLARATION, variables, null);
		this.variables = new ArrayList<ASTVarDeclarationFragment>(variables);
	}

	public List<ASTVarDeclarationFragment> getVariables() {
		// Callers get a read-only view, so the copy stays as it was built.
		return Collections.unmodifiableList(variables);
	}
}
