package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * An import: a dotted module name with an optional version, such as "import bb.cascades 1.0", or
 * a quoted path with an alias, such as "import "js/util.js" as Util". It starts at the keyword.
 */
public class ASTQMLImport extends ASTQMLHeaderItem {
	private final ASTElement path;
	private final ASTQMLVersion version;
	private final ASTSimpleName as;

	/**
	 * A module import without position, e.g. ("bb.cascades", "1.0"). version may be null.
	 */
	public ASTQMLImport(String namespace, String version) {
		this(ASTName.create(namespace), version != null ? new ASTQMLVersion(version) : null, null);
	}

	/**
	 * @param path an ASTName for a module or an ASTString for a file; null when missing
	 */
	public ASTQMLImport(ASTElement path, ASTQMLVersion version, ASTSimpleName as) {
		this.path = adopt(path);
		this.version = adopt(version);
		this.as = adopt(as);
	}

	/**
	 * The module name or quoted path, or null.
	 */
	public ASTElement getPath() {
		return path;
	}

	/**
	 * The dotted module name, or the path without its quotes; null when there is no path.
	 */
	public String getPathAsString() {
		if (path instanceof ASTName) {
			return ((ASTName) path).getID();
		}
		return path instanceof ASTString ? ((ASTString) path).getValue() : null;
	}

	public ASTQMLVersion getVersion() {
		return version;
	}

	/**
	 * The alias name after "as", or null.
	 */
	public ASTSimpleName getAs() {
		return as;
	}

	@Override
	public int getType() {
		return QMLParser.QML_IMPORT;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.add(path);
		children.add(version);
		children.add(as);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	String print() {
		StringBuilder sb = new StringBuilder("import"); //$NON-NLS-1$
		if (path != null) {
			sb.append(' ').append(getText(path));
		}
		if (version != null) {
			sb.append(' ').append(getText(version));
		}
		if (as != null) {
			sb.append(" as ").append(getText(as)); //$NON-NLS-1$
		}
		return sb.toString();
	}
}
