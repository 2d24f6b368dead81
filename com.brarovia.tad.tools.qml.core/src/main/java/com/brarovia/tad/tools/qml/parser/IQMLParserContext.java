package com.brarovia.tad.tools.qml.parser;

/**
 * Owner of the source text an AST was parsed from. All char indexes of the AST refer to this text.
 */
public interface IQMLParserContext {

	/**
	 * The parsed source text.
	 */
	String getText();

	/**
	 * Fails unless the caller may change the AST and its text.
	 */
	void assertWriteAccess();
}
