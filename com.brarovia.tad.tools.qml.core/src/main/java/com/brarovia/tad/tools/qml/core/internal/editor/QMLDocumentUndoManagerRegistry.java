package com.brarovia.tad.tools.qml.core.internal.editor;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.text.IDocument;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * Shares one {@link QMLDocumentUndoManager} per document among its clients. Documents and managers
 * are held weakly: a manager lives as long as someone uses it, so a client that never disconnects
 * keeps no document alive.
 */
public final class QMLDocumentUndoManagerRegistry {

	private static final class Record {
		private WeakReference<QMLDocumentUndoManager> undoManager;
		private int count;
	}

	private static final Map<IDocument, Record> records = new WeakHashMap<IDocument, Record>();

	private QMLDocumentUndoManagerRegistry() {
	}

	public static synchronized void connect(IDocument document) {
		Record record = records.get(document);
		if (record == null) {
			record = new Record();
			records.put(document, record);
		}
		record.count++;
	}

	/**
	 * The manager is dropped when its last client disconnects.
	 */
	public static synchronized void disconnect(IDocument document) {
		Record record = records.get(document);
		if (record != null && --record.count == 0) {
			records.remove(document);
		}
	}

	/**
	 * The shared manager of the document, or null when nobody is connected to it.
	 */
	public static synchronized IDocumentUndoManager getDocumentUndoManager(IDocument document) {
		Record record = records.get(document);
		if (record == null) {
			return null;
		}
		QMLDocumentUndoManager undoManager = record.undoManager != null ? record.undoManager.get() : null;
		if (undoManager == null) {
			undoManager = new QMLDocumentUndoManager(document);
			record.undoManager = new WeakReference<QMLDocumentUndoManager>(undoManager);
		}
		return undoManager;
	}
}
