package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.Position;

/**
 * Updates the positions of a category so that text typed at either end of a position becomes
 * part of it.
 */
public class InclusivePositionUpdater implements IPositionUpdater {

	private final String category;

	public InclusivePositionUpdater(String category) {
		this.category = category;
	}

	@Override
	public void update(DocumentEvent event) {
		int eventStart = event.getOffset();
		int eventEnd = eventStart + event.getLength();
		int newLength = event.getText() == null ? 0 : event.getText().length();
		int delta = newLength - event.getLength();
		Position[] positions;
		try {
			positions = event.getDocument().getPositions(category);
		} catch (BadPositionCategoryException e) {
			return;
		}
		for (Position position : positions) {
			if (position.isDeleted()) {
				continue;
			}
			int start = position.getOffset();
			int end = start + position.getLength();
			if (start > eventEnd) {
				// after the change
				position.setOffset(start + delta);
			} else if (end < eventStart) {
				// before the change
			} else if (start <= eventStart && eventEnd <= end) {
				// the change lies within the position or touches its ends
				position.setLength(position.getLength() + delta);
			} else if (start < eventStart) {
				// the change replaces the end of the position
				position.setLength(eventStart + newLength - start);
			} else if (eventEnd < end) {
				// the change replaces the start of the position
				position.setOffset(eventStart);
				position.setLength(end - eventEnd + newLength);
			} else {
				// the change replaces the whole position
				position.delete();
			}
		}
	}
}
