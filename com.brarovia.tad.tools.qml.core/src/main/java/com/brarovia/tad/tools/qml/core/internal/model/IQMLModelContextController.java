package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionException;

/**
 * Connects a model context to the outside: the document its text lives in, undo and the indexer
 * giving its type information.
 */
public interface IQMLModelContextController {

	/**
	 * Runs the callable as one undo step.
	 */
	<V> V executeOperation(String undoDisplayName, Callable<V> callable) throws ExecutionException;

	IInputFile getInputFile();

	IFileIndexer createIndexer();

	/**
	 * Applies the edits, given in ascending offset order without overlaps and with offsets into
	 * the text before any edit. Returns the snapshot of the new text.
	 */
	TextSnapshot applyEdits(List<DocumentEdit> documentEdits);

	String getDefaultLineDelimiter();
}
