package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The model of one open QML file: its text, AST, semantic model, type information and problems.
 * There is one context per file, so contexts are compared by identity.
 * <p>
 * Everything is read inside readAccess or readInSyncAccess and changed inside writeAccess; the
 * access methods may be called from any thread and nest. readAccess sees the last analysed
 * state, readInSyncAccess first brings the model in line with the current text. Each writeAccess
 * is one undo step. Exceptions thrown by a Callable come back as RuntimeExceptions.
 */
public interface IQMLModelContext extends IQMLParserContext {

	void readAccess(Runnable runnable);

	<T> T readAccess(Callable<T> callable);

	void readInSyncAccess(Runnable runnable);

	<T> T readInSyncAccess(Callable<T> callable);

	void writeAccess(String undoLabel, Runnable runnable);

	<T> T writeAccess(String undoLabel, Callable<T> callable);

	IModel getModel();

	/**
	 * Null until the text has been parsed.
	 */
	ASTQML getCompilationUnit();

	/**
	 * The AST root of the model.
	 */
	ASTElement getASTElementFor(IModel model);

	/**
	 * The AST element a component or property was built from, or null.
	 */
	ASTElement getASTElementFor(IAtom atom);

	/**
	 * Null without model info; then nothing is resolved.
	 */
	IModelInfo getModelInfo();

	/**
	 * May be null.
	 */
	ISemanticAnalyzes getSemanticAnalyzes();

	IIndexerSnapshot getSnapshot();

	IInputFile getInputFile();

	int getCaretPosition();

	/**
	 * True when the text cannot be turned into a model; the outline then refuses every edit.
	 */
	boolean hasAnyUnrecoverableError();

	List<ASTParserError> getParserErrorList();

	/**
	 * Read-only.
	 */
	List<ISemanticAnnotation> getSemanticAnnotationList();

	/**
	 * Takes in AST edits made under writeAccess: the text is updated from the AST and the model
	 * analysed again.
	 */
	void updateAfterASTChanges();

	/**
	 * Analyses the model again against the indexer's current snapshot. Called outside any access.
	 */
	void updateFromIndexer();

	/**
	 * Formats the range, or the whole text when range is null. Called under writeAccess.
	 */
	void formatTextRange(TextRange range);

	/**
	 * Registers the listener, replacing an earlier registration. It gets an event, through its
	 * own ModelNotifier, after each change touching one of the flags.
	 */
	void setListener(IModelListener listener, IFlag[] flags);

	void removeListener(IModelListener listener);

	/**
	 * Set by every change.
	 */
	IFlag getAnyFlag();

	IFlag getTextFlag();

	IFlag getSemanticAnnotationListFlag();

	/**
	 * Starts logging the parts of the model read by this thread. Returns the identity to pass to
	 * stopFlagLogger.
	 */
	Object startFlagLogger();

	/**
	 * Stops the logger and returns the flags of everything read since it started.
	 */
	IFlag[] stopFlagLogger(Object identity);
}
