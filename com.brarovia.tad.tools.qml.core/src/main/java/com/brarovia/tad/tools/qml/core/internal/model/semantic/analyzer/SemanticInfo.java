package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

/**
 * What one name, or one part of a dotted name, resolved to.
 */
public class SemanticInfo implements ISemanticAnalyzes.IElementSemantics {

	public enum Kind {
		/** A type name. */
		COMPONENT,
		/** A part of a type name before the type, or the alias of an imported library. */
		NAMESPACE,
		/** The name of a property binding or declaration, including "id". */
		PROPERTY,
		/** The name of a signal handler. */
		SIGNAL_HANDLER,
		ATTACHED_PROPERTY,
		REF_PROPERTY,
		SIGNAL_EMIT,
		INVOKABLE,
		/** A function declared in the file. */
		FUNCTION,
		/** An object id; the element is the id value of the declaring object. */
		REF_ID,
		/** A JavaScript variable or parameter; the element is its declaration, if any. */
		REF_JS_VAR,
		ENUM,
		ENUM_VALUE,
		/** A JavaScript object without type information, e.g. a global or an imported script. */
		JS_OBJECT,
		/** A name that resolved to nothing. */
		UNKNOWN
	}

	private final Kind kind;
	private final IAtomInfo atomInfo;
	private final ITypeInfo valueType;
	private final SemanticInfo parent;
	private final ResolutionContext context;
	private final ASTExpression element;
	private final ResolutionContext memberContext;

	/**
	 * @param context the scope the name was looked up in
	 * @param memberContext the scope of the members of what the name stands for, or null
	 */
	SemanticInfo(Kind kind, IAtomInfo atomInfo, ITypeInfo valueType, SemanticInfo parent, ResolutionContext context,
			ASTExpression element, ResolutionContext memberContext) {
		this.kind = kind;
		this.atomInfo = atomInfo;
		this.valueType = valueType;
		this.parent = parent;
		this.context = context;
		this.element = element;
		this.memberContext = memberContext;
	}

	public Kind getKind() {
		return kind;
	}

	public IAtomInfo getModelElementInfo() {
		return atomInfo;
	}

	/**
	 * The type of the value the name stands for, or null when unknown.
	 */
	public ITypeInfo getValueType() {
		return valueType;
	}

	/**
	 * The preceding part of the name, or for the first part of a binding name the type name of its
	 * object; null at the top.
	 */
	public SemanticInfo getParent() {
		return parent;
	}

	/**
	 * The scope the name was looked up in; its proposals are the alternatives to the name. May be
	 * null after a part without known members.
	 */
	public ResolutionContext getContext() {
		return context;
	}

	/**
	 * The name part, or for REF_ID and REF_JS_VAR the declaration.
	 */
	public ASTExpression getASTElement() {
		return element;
	}

	/**
	 * Restricts the proposals for the value of the name; null accepts all.
	 */
	public SemanticAnalyzer.Filter getProposalFilter() {
		return null;
	}

	ResolutionContext getMemberContext() {
		return memberContext;
	}

	@Override
	public String toString() {
		String name = element != null ? ASTElement.getText(element)
				: atomInfo != null ? atomInfo.getDisplayDesc().getDisplayName() : ""; //$NON-NLS-1$
		return name + ":" + kind; //$NON-NLS-1$
	}
}
