/*
 * Collects text edits (insertions, replacements and removals) against a source string, with
 * character offsets taken from parsed AST elements, and builds the edited text on demand. Callers
 * register deltas through the add methods and then call generate. generate copies the original
 * string and replays the deltas in reverse order of registration. getMessages lists each delta's
 * description in registration order. The constructor's string is never modified, so generate can
 * be called more than once.
 */
package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTExtra;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ReadIterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeltaProcessor {
	private final String text;
	private final List<Delta> deltas;

	public DeltaProcessor(final String text) {
		this.text = text;
		this.deltas = new ArrayList<Delta>();
	}

	public List<String> getMessages() {
		List<String> messages = new ArrayList<String>();
		for (Delta delta : deltas) {
			messages.add(delta.getDescription());
		}
		return messages;
	}

	/**
	 * Applying in reverse keeps offsets valid only if deltas were added in ascending offset order
	 * and their ranges do not overlap.
	 */
	public String generate() {
		StringBuilder sb = new StringBuilder(this.text);
		// Applied last to first so offsets of earlier deltas stay valid
		for (int i = this.deltas.size() - 1; i >= 0; --i) {
			this.deltas.get(i).apply(sb);
		}
		return sb.toString();
	}

	public void addInsertBeforeDelta(final ASTElement element, final String text, final String description) {
		this.addInsertBeforeDelta(element.getStartCharIndex(), text, description);
	}

	/**
	 * Start equals stop, so nothing is removed. For example, offset 5 with "x" turns "abcdefg"
	 * into "abcdexfg".
	 */
	public void addInsertBeforeDelta(final int offset, final String text, final String description) {
		this.deltas.add(new Delta(offset, offset, text, description));
	}

	/**
	 * StringBuilder.replace treats the stop index as exclusive, so the character at
	 * getStopCharIndex is kept.
	 */
	public void addReplaceDelta(final ASTElement element, final String text, final String description) {
		this.deltas.add(new Delta(element.getStartCharIndex(), element.getStopCharIndex(), text, description));
	}

	public void addRemovalDelta(final ASTElement element, final String description) {
		this.addReplaceDelta(element, "", description);
	}

	/**
	 * Scans the gap between this element's stop index and the next sibling's start index, or the
	 * parent's stop index if the element is last. Each match of charToRemove outside the parent's
	 * extras gets its own one-character removal, so a gap holding two matches yields two deltas.
	 * Only list or array parents are handled.
	 */
	public void addRemovalDeltaForOptionalCharAfter(final ASTElement element, final char charToRemove) {
		final int startOffset = element.getStopCharIndex();
		final ASTElement parent = element.getParent();
		final ReadIterable<ASTExtra> extras = parent.getExtras();
		int stopOffset = 0;
		if (parent instanceof ASTList) {
			final ASTList list = (ASTList) parent;
			final int i = list.indexOf(element);
			if (i < (list.size() - 1)) {
				stopOffset = list.get(i + 1).getStartCharIndex();
			}
			else {
				stopOffset = list.getStopCharIndex();
			}
		}
		else {
			if (!(parent instanceof ASTArray)) {
				throw new RuntimeException("Removal of optional char is unsupported on: " + parent);
			}
			final ASTArray array = (ASTArray) parent;
			final int i = array.indexOf((ASTExpression)element);
			if (i < (array.size() - 1)) {
				stopOffset = array.get(i + 1).getStartCharIndex();
			}
			else {
				stopOffset = array.getStopCharIndex();
			}
		}
		final String text = parent.getContext().getText();
		for (int i = startOffset; i < stopOffset; ++i) {
			if (text.charAt(i) == charToRemove) {
				boolean overlappingWithExtra = false;
				// Characters inside an extra are left untouched
				if (extras != null) {
					for (final Iterator<ASTExtra> iterator = extras.iterator(); iterator.hasNext();) {
						final ASTExtra extra = iterator.next();
						// The extra's range is half-open: its start is included and its stop is
						// excluded.
						if (i >= extra.getStartCharIndex() && i < extra.getStopCharIndex()) {
							overlappingWithExtra = true;
							break;
						}
					}
				}
				if (!overlappingWithExtra) {
					this.deltas.add(new Delta(i, i + 1, "", "Removing optional char (" + charToRemove + ") after: " + element));
				}
			}
		}
	}

	/**
	 * A single edit that replaces the half-open range from startOffset to stopOffset with text.
	 */
	private static class Delta
	{
		private final int startOffset;
		private final int stopOffset;
		private final String text;
		private final String description;

		public Delta(final int startOffset, final int stopOffset, final String text, final String description) {
			this.startOffset = startOffset;
			this.stopOffset = stopOffset;
			this.text = text;
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}

		public void apply(final StringBuilder sb) {
			sb.replace(this.startOffset, this.stopOffset, this.text);
		}
	}
}
