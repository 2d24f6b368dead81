package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Root of a parsed QML document: the header items (imports) and the root object. It spans the
 * whole text of its context.
 */
public class ASTQML extends ASTElement {
	private final IQMLParserContext context;
	private final ASTList<ASTQMLHeaderItem> headerItems;
	private ASTQMLObject rootObject;

	public ASTQML(IQMLParserContext context) {
		this.context = context;
		this.headerItems = adopt(new ASTList<ASTQMLHeaderItem>(ASTList.Kind.QML_HEADER));
	}

	@Override
	public IQMLParserContext getContext() {
		return context;
	}

	public ASTList<ASTQMLHeaderItem> getHeaderItems() {
		return headerItems;
	}

	/**
	 * The root object, or null when the document has none.
	 */
	public ASTQMLObject getRootObject() {
		return rootObject;
	}

	public void setRootObject(ASTQMLObject rootObject) {
		this.rootObject = adopt(rootObject);
	}

	@Override
	public int getType() {
		return QMLParser.QML;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(headerItems);
		children.add(rootObject);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
