/*
 * Keeps the object ids of one file, together with the expression of each id binding. The first
 * object that adds an id keeps it. Resolving an id gives a REF_ID SemanticInfo that carries the
 * object's type, the value type, the declaration and a context for the object's members.
 * Completion offers the ids in the order they were added, each with a type match against the
 * required type.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.IASTAssistHandler;
import com.brarovia.tad.tools.qml.core.IASTAssistHandler.Relevance;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo.Kind;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The object ids of one file. An id names the first object declaring it.
 */
public class QMLIDContext extends ResolutionContext {

	/**
	 * Insertion order decides the order in which propose offers the ids.
	 */
	private final Map<String, ASTQMLObject> objects = new LinkedHashMap<String, ASTQMLObject>();
	private final Map<String, ASTExpression> declarations = new HashMap<String, ASTExpression>();

	QMLIDContext(QMLSemantics semantics) {
		// Uses mode IDS with an empty name; the context has no parent.
		super(semantics, Mode.IDS, null, null, null, "", null, null); //$NON-NLS-1$
	}

	public ASTQMLObject getObjectOrNullByID(String id) {
		return objects.get(id);
	}

	/**
	 * @param declaration the value of the id binding
	 */
	void add(String id, ASTQMLObject object, ASTExpression declaration) {
		// A duplicate id is ignored. If two objects declare "box", the earlier one keeps it and so
		// does its declaration.
		if (!objects.containsKey(id)) {
			objects.put(id, object);
			declarations.put(id, declaration);
		}
	}

	@Override
	SemanticInfo resolve(String name, ASTExpression part, SemanticInfo parent) {
		return resolveID(name, parent, this);
	}

	/**
	 * The reference to the object of the id, found in the given context; null for an unknown id.
	 */
	SemanticInfo resolveID(String id, SemanticInfo parent, ResolutionContext context) {
		ASTQMLObject object = objects.get(id);
		if (object == null) {
			return null;
		}
		// members covers the object's own declarations as well, while type is its named type
		// without the anonymous layer.
		IBaseComponentInfo members = semantics.getObjectComponent(object);
		IBaseComponentInfo type = getType(object);
		// A value type exists only for a real component; otherwise it is null.
		ITypeInfo valueType = type instanceof IComponentInfo
				? semantics.getTypeRepository().getTypeForComponentInfo((IComponentInfo) type, false) : null;
		// Member lookups after the id go through the object's full component, including its own
		// declared members.
		return new SemanticInfo(Kind.REF_ID, type, valueType, parent, context, declarations.get(id),
				members != null ? forMembers(semantics, members, null, object) : null);
	}

	/**
	 * The component of the object's type name.
	 */
	private IBaseComponentInfo getType(ASTQMLObject object) {
		IBaseComponentInfo info = semantics.getObjectComponent(object);
		// Unwraps an anonymous component to the component it derives from.
		return info instanceof ObjectComponentInfo ? ((ObjectComponentInfo) info).base : info;
	}

	@Override
	void propose(IASTAssistHandler handler, SemanticAnalyzer.Filter filter, boolean inCode) {
		for (Map.Entry<String, ASTQMLObject> entry : objects.entrySet()) {
			if (filter == null || filter.accept(entry.getKey())) {
				IBaseComponentInfo type = getType(entry.getValue());
				// The match the filter set while accepting the id is used first. A match is
				// computed from the required type only when the filter gave none.
				TypeMatch match = filter != null ? filter.getLastTypeMatch() : null;
				ITypeInfo required = handler.getReqType();
				if (match == null && required != null && type instanceof IComponentInfo) {
					ITypeInfo valueType = semantics.getTypeRepository().getTypeForComponentInfo((IComponentInfo) type, false);
					match = semantics.getTypeRepository().getTypeMatch(required, valueType, true, Scope.JAVASCRIPT);
				}
				// When no match is found, null is passed on.
				handler.insertAsWordWithKeywordImage(entry.getKey(), match, Relevance.ID, type);
			}
		}
	}
}
