package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

import java.util.List;

/**
 * One completion context found at the caret. The editor turns it into proposals.
 */
public interface ICodeCompletionProposal {

	enum Kind {
		/** A keyword or operator, given by getKeyword. */
		KEYWORD,
		/** A JavaScript expression or statement. */
		JAVASCRIPT,
		/** An import statement: keyword, module and version, or script path. */
		QML_IMPORT,
		/** The name of a binding in an object body. */
		QML_NAMED_VALUE_NAME,
		/** A URL inside the string value of a property. */
		QML_PROPERTY_VLAUE_URL,
		/** A value of a binding or property that is not an object. */
		QML_NAMED_VALUE_NON_OBJECT_VALUE,
		/** An object, or the id of one, as the value of a binding or property. */
		QML_NAMED_VALUE_OBJECT_VALUE,
		/** The type after "property". */
		QML_PROPERTY_TYPE,
		/** The part after a dot of a dotted name. */
		QUALIFIED_NAME,
		/** An object type: the root object or a child object. */
		QML_ROOT
	}

	Kind getKind();

	/**
	 * True when only the name may be inserted, without any suffix or block.
	 */
	boolean isNameOnly();

	/**
	 * The parts of the dotted name at the caret up to the caret, the last one possibly empty; null
	 * when the name there is not dotted.
	 */
	String[] getQualifiedIDParts();

	/**
	 * The names bound in the object being completed, or null.
	 */
	List<String> getExistingNamedValueNameList();

	/**
	 * The element the context belongs to, or null to use the element at the caret.
	 */
	ASTElement getElement();

	/**
	 * True when object ids are already proposed by another context of the same completion.
	 */
	boolean isProposeObjectIDs();

	/**
	 * The name of the binding or property whose value is completed, e.g. "anchors.fill", or null.
	 */
	String getNamedValueName();

	/**
	 * The type name of the object holding the binding whose value is completed, or null.
	 */
	ASTName getObjectName();

	/**
	 * The keyword of a KEYWORD context.
	 */
	String getKeyword();
}
