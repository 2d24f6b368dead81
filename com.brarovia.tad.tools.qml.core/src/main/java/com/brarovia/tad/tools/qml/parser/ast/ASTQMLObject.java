package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A QML object "Type { members }". It spans from the type name to the closing brace.
 */
public class ASTQMLObject extends ASTExpression {
	private final ASTName objectID;
	private final ASTList<ASTQMLMember> members;

	public ASTQMLObject(ASTName objectID, ASTList<ASTQMLMember> members) {
		this.objectID = adopt(objectID);
		this.members = adopt(members);
	}

	/**
	 * The type name of the object, such as "Rectangle" or "bb.cascades.Page".
	 */
	public ASTName getObjectID() {
		return objectID;
	}

	public ASTList<ASTQMLMember> getMembers() {
		return members;
	}

	/**
	 * The first named value of this object whose whole name is fullName, e.g. "anchors.fill", or
	 * null.
	 */
	public ASTQMLNamedValue getNamedValue(String fullName) {
		for (ASTQMLMember member : members) {
			if (member instanceof ASTQMLNamedValue) {
				ASTName name = ((ASTQMLNamedValue) member).getName();
				if (name != null && fullName.equals(name.getID())) {
					return (ASTQMLNamedValue) member;
				}
			}
		}
		return null;
	}

	@Override
	public int getType() {
		return QMLParser.QML_OBJECT;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(objectID);
		children.add(members);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
