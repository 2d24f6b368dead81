package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A dotted name "a.b.c". Its parts have it as parent but are not walked as children. After a
 * trailing dot, recovery adds a part without position.
 */
public class ASTQualifiedName extends ASTName {
	private final List<ASTSimpleName> parts;

	public ASTQualifiedName(List<ASTSimpleName> parts) {
		this.parts = new ArrayList<ASTSimpleName>(parts);
		for (ASTSimpleName part : parts) {
			adopt(part);
		}
	}

	public LinkedList<ASTSimpleName> getParts() {
		return new LinkedList<ASTSimpleName>(parts);
	}

	public int getPartNum() {
		return parts.size();
	}

	public ASTSimpleName getPart(int index) {
		return parts.get(index);
	}

	public String getPartAsString(int index) {
		return parts.get(index).getID();
	}

	/**
	 * The index of the part at offset: the part that contains it or ends at it, or the part after
	 * the dot that precedes offset. -1 when offset lies before the name.
	 */
	public int getPartIndex(int offset) {
		for (int i = parts.size() - 1; i >= 0; i--) {
			ASTSimpleName part = parts.get(i);
			if (part.getStartCharIndex() >= 0 && offset >= part.getStartCharIndex()) {
				return offset > part.getStopCharIndex() && i + 1 < parts.size() ? i + 1 : i;
			}
		}
		return -1;
	}

	/**
	 * The parts up to index, the last one cut at index. For "a.b|.c" this is {"a", "b"}, for
	 * "a.|" it is {"a", ""}.
	 */
	public String[] getPartsBeforeIndex(int index) {
		int last = getPartIndex(index);
		String[] result = new String[last + 1];
		for (int i = 0; i <= last; i++) {
			ASTSimpleName part = parts.get(i);
			String id = part.getID();
			int start = part.getStartCharIndex();
			result[i] = start >= 0 && index - start < id.length() ? id.substring(0, Math.max(0, index - start)) : id;
		}
		return result;
	}

	@Override
	public String getID() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			sb.append(i > 0 ? "." : "").append(parts.get(i).getID()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}

	@Override
	public boolean isSimple() {
		return false;
	}

	@Override
	public int getType() {
		return QMLParser.QUALIFIED_NAME;
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
