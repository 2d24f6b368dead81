package com.brarovia.tad.tools.qml.parser.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A JavaScript statement. Its type, a QMLParser constant, tells the kind: if, for, while, switch,
 * case, return and so on; its parts are its expressions, blocks and nested statements in source
 * order.
 */
public class ASTStatement extends ASTElement {
	private final int type;
	private final List<ASTElement> parts;
	private final int[] clues;

	/**
	 * @param parts null entries, for missing parts, are dropped
	 * @param clues triples (after, upTo, clue): an offset greater than after and not greater than
	 *            upTo lies in a part whose condition clue is clue; may be null
	 */
	public ASTStatement(int type, List<? extends ASTElement> parts, int[] clues) {
		this.type = type;
		this.parts = new ArrayList<ASTElement>();
		for (ASTElement part : parts) {
			if (part != null) {
				this.parts.add(adopt(part));
			}
		}
		this.clues = clues != null ? clues : new int[0];
	}

	/**
	 * What the caret at offset is in. Bit 0 set: a part that needs a value, such as a condition;
	 * 3: a part that needs an object value (after "in" of for-in, with); 5: a part where a var
	 * declaration may start (for initializer); 0: anywhere else.
	 */
	public int getCondClue(int offset) {
		for (int i = 0; i + 2 < clues.length; i += 3) {
			if (offset > clues[i] && offset <= clues[i + 1]) {
				return clues[i + 2];
			}
		}
		return 0;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	void collectChildren(List<ASTElement> children) {
		children.addAll(parts);
	}

	@Override
	ASTVisitor.State dispatch(ASTVisitor visitor) {
		return visitor.visit(this);
	}
}
