package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

/**
 * The result of the semantic analysis of one QML file.
 */
public interface ISemanticAnalyzes {

	/**
	 * What an AST element resolved to.
	 */
	interface IElementSemantics {

		/**
		 * The model element (component, property, signal, ...) the element refers to, or null.
		 */
		IAtomInfo getModelElementInfo();
	}

	/**
	 * Null when the element was not resolved.
	 */
	IElementSemantics getElementSemantics(ASTElement element);
}
