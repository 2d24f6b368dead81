package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.RecognitionException;

/**
 * A parse error, attached to the element whose parse it broke. It covers the skipped or offending
 * text, or is empty where a token is missing.
 */
public class ASTError extends ASTExtra {
	private final RecognitionException error;

	public ASTError(RecognitionException error) {
		this.error = error;
	}

	public RecognitionException getError() {
		return error;
	}

	@Override
	public int getType() {
		return QMLParser.ERROR;
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
