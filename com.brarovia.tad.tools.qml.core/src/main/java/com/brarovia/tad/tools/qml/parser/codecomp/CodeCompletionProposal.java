/*
 * Holds one completion context. Kind and element are fixed when it is built; CodeCompletion, in
 * the same package, then sets the other fields directly, and the getters hand them to the editor.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;

import java.util.List;

/**
 * Completion context filled in by CodeCompletion.
 */
class CodeCompletionProposal implements ICodeCompletionProposal {
	private final Kind kind;
	private final ASTElement element;
	/**
	 * Set only for KEYWORD contexts; unassigned fields keep their defaults of null or false.
	 */
	String keyword;
	/**
	 * Either null or at least two parts, because getParts returns null unless a dot precedes the
	 * caret.
	 */
	String[] parts;
	List<String> names;
	boolean nameOnly;
	boolean proposeObjectIDs;
	String namedValueName;
	ASTName objectName;

	CodeCompletionProposal(Kind kind, ASTElement element) {
		this.kind = kind;
		this.element = element;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public boolean isNameOnly() {
		return nameOnly;
	}

	@Override
	public String[] getQualifiedIDParts() {
		return parts;
	}

	@Override
	public List<String> getExistingNamedValueNameList() {
		return names;
	}

	@Override
	public ASTElement getElement() {
		return element;
	}

	@Override
	public boolean isProposeObjectIDs() {
		return proposeObjectIDs;
	}

	@Override
	public String getNamedValueName() {
		return namedValueName;
	}

	@Override
	public ASTName getObjectName() {
		return objectName;
	}

	@Override
	public String getKeyword() {
		return keyword;
	}
}
