/*
 * Serves as the semantic info of a property name and also as the filter for proposals for that
 * property's value. Each accept variant turns a candidate, such as an object id or a model atom,
 * into a type. It then asks the type repository how that type matches the property's value type.
 * The result is kept in typeMatch, so getLastTypeMatch reports on the most recent accept call
 * only.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

/**
 * The name of a property binding or declaration. As the proposal filter of its value it accepts
 * what may fit the property type, remembering how well.
 */
public class QMLPropertyInitSemanticInfo extends SemanticInfo implements SemanticAnalyzer.Filter {

	private final QMLSemantics semantics;
	/**
	 * Result of the most recent accept call, shared by all accept variants; null until one has
	 * run.
	 */
	private TypeMatch typeMatch;

	QMLPropertyInitSemanticInfo(QMLSemantics semantics, IAtomInfo atomInfo, ITypeInfo valueType, SemanticInfo parent,
			ResolutionContext context, ASTExpression element, ResolutionContext memberContext) {
		super(Kind.PROPERTY, atomInfo, valueType, parent, context, element, memberContext);
		this.semantics = semantics;
	}

	@Override
	public SemanticAnalyzer.Filter getProposalFilter() {
		return this;
	}

	public boolean accept(String id) {
		QMLSemantics.Annotation annotation = semantics.getNameSemantics(id);
		// An id that names no object passes a null type on to the repository rather than being
		// rejected here.
		return accept(annotation != null ? annotation.getLastPart().getValueType() : null);
	}

	public boolean accept(IPropertyInfo gpInfo, IAtomInfo info, ASTQMLObject qmlObj) {
		// A void invokable yields no value, so it is rejected as NONE without asking the
		// repository.
		if (info instanceof IInvokableInfo && ((IInvokableInfo) info).getReturnTypeInfo().isVoid()) {
			typeMatch = TypeMatch.NONE;
			return false;
		}
		return accept(semantics.getTypeRepository().getTypeForAtomInfo(info));
	}

	public boolean accept(String gpPropertyID, String gpQMLName, IAtomInfo aInfo, ASTQMLObject qmlObj) {
		// The group's id and name play no part here; the atom is judged by its own type alone.
		return accept(null, aInfo, qmlObj);
	}

	public TypeMatch getLastTypeMatch() {
		return typeMatch;
	}

	/**
	 * Unknown types are taken to fit indirectly.
	 */
	private boolean accept(ITypeInfo type) {
		typeMatch = semantics.getTypeRepository().getTypeMatch(getValueType(), type, true, Scope.JAVASCRIPT);
		return typeMatch != TypeMatch.NONE;
	}
}
