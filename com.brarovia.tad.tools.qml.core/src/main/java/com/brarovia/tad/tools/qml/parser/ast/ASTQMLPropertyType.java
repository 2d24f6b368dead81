package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * The type of a property declaration or signal parameter, such as "int", "alias" or "variant".
 */
public class ASTQMLPropertyType extends ASTExpression {
	private final ASTName typeName;

	public ASTQMLPropertyType(ASTName typeName) {
		this.typeName = adopt(typeName);
	}

	/**
	 * The type name of propertyType, e.g. "alias", or "list" for a list type; null when
	 * propertyType is null.
	 */
	public static ASTName getTypeName(ASTQMLPropertyType propertyType) {
		return propertyType != null ? propertyType.typeName : null;
	}

	@Override
	public int getType() {
		return QMLParser.QML_PROPERTY_TYPE;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(typeName);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
