/*
 * Gives model code access to the document behind one input file and keeps the last text snapshot
 * taken from it. Each method that touches the document connects to the shared QML document
 * provider and disconnects in a finally block, so the connection never outlives the call.
 * executeOperation wraps a callable in one compound change of the document's undo manager.
 * applyEdits replaces text and then refreshes the stored snapshot through
 * updateLastToActualTextSnapshot, which recoverTextTo can later write back. When there is no input
 * file or the connection fails, most methods return TextSnapshot.EMPTY, "\n" or nothing rather
 * than throwing.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.QMLAPI;
import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLDocumentUndoManager;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLDocumentUndoManagerRegistry;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshotUISupport;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.TextUtilities;

/**
 * Default implementation of IQMLModelContextController
 */
public class DefaultMasterModelController implements IQMLModelContextController {

    private final IInputFile inputFile;

    /**
     * Starts as TextSnapshot.EMPTY and is replaced only by setLastTextSnapshot, directly or
     * through updateLastToActualTextSnapshot.
     */
    private final AtomicReference<TextSnapshot> lastTextSnapshotReference =
            new AtomicReference<>(TextSnapshot.EMPTY);

    private static final String DEFAULT_LINEDELIMITER = "\n";

    protected DefaultMasterModelController(IInputFile inputFile) {
        this.inputFile = inputFile;
    }

    public <V> V executeOperation(String undoDisplayName,
            Callable<V> callable) throws ExecutionException {
        IQMLDocumentProvider documentProvider = 
                QMLCoreAPI.getQMLDocumentProvider();
        try {
            documentProvider.connect(inputFile);
        } catch (CoreException e) {
            throw new ExecutionException(
                    "Cannot connect to input file: " + inputFile, e);
        }
        try {
            IDocument document = documentProvider.getDocument(inputFile);
            // The undo manager registry is connected before the manager is fetched, and the cast
            // assumes the registry hands back a QMLDocumentUndoManager.
            QMLDocumentUndoManagerRegistry.connect(document);
            QMLDocumentUndoManager documentUndoManager = 
                    (QMLDocumentUndoManager) QMLDocumentUndoManagerRegistry
                            .getDocumentUndoManager(document);
            // Every document change made by the callable falls in one compound change, so a single
            // undo reverts the whole operation.
            documentUndoManager.beginCompoundChangeReal();
            try {
                return callable.call();
            } catch (Exception e) {
                // Any exception from the callable, checked or not, is wrapped in
                // ExecutionException; the compound change is still closed.
                throw new ExecutionException("Error while executing operation",
                        e);
            } finally {
                // The compound change is ended before the registry is disconnected, and the
                // provider is disconnected last, reversing the order of setup.
                documentUndoManager.endCompoundChangeReal();
                QMLDocumentUndoManagerRegistry.disconnect(document);
            }
        } finally {
            documentProvider.disconnect(inputFile);
        }
    }

    public IInputFile getInputFile() {
        return inputFile;
    }

    public void assertDisplayThread() {
        SWTUtil.assertDisplayThread();
    }

    public TextSnapshot getLastTextSnapshot() {
        return lastTextSnapshotReference.get();
    }

    public void setLastTextSnapshot(TextSnapshot newLastTextSnapshot) {
        lastTextSnapshotReference.set(newLastTextSnapshot);
    }

    public TextSnapshot updateLastToActualTextSnapshot() {
        // Without an input file, or when the connection fails, EMPTY is returned and the stored
        // snapshot is left as it was.
        if (inputFile == null) {
            return TextSnapshot.EMPTY;
        }
        IQMLDocumentProvider documentProvider = QMLCoreAPI
                .getQMLDocumentProvider();
        try {
            documentProvider.connect(inputFile);
        } catch (CoreException e) {
            return TextSnapshot.EMPTY;
        }
        try {
            IDocument document = documentProvider.getDocument(inputFile);
            IQMLModelContext qmlContext = documentProvider.getQMLModelContext(inputFile);
            // The snapshot pairs the current document text with the caret offset held by the
            // model.
            TextSnapshot actualSnapshot = TextSnapshotUISupport
                    .createTextSnapshot(document, qmlContext.getModel()
                            .getCaretOffset());
            setLastTextSnapshot(actualSnapshot);
            return actualSnapshot;
        } finally {
            documentProvider.disconnect(inputFile);
        }
    }

    public void recoverTextTo(TextSnapshot textSnapshot) {
        if (inputFile == null) {
            return;
        }
        IQMLDocumentProvider documentProvider = QMLCoreAPI
                .getQMLDocumentProvider();
        try {
            documentProvider.connect(inputFile);
        } catch (CoreException e) {
            return;
        }
        try {
            IDocument document = documentProvider.getDocument(inputFile);
            if (document != null) {
                // The whole document text is replaced by the snapshot's text; a null document or
                // failed connection makes this a silent no-op.
                document.set(textSnapshot.getText());
            }
        } finally {
            documentProvider.disconnect(inputFile);
        }
    }

    public IFileIndexer createIndexer() {
        // A file with a project gets that project's indexer; without an input file the static
        // indexer is used.
        if (inputFile != null) {
            return QMLAPI.getFileIndexerManager().getProjectIndexer(
                    inputFile.getProject());
        } else {
            return QMLAPI.getFileIndexerManager().getStaticIndexer();
        }
    }

    public TextSnapshot applyEdits(List<DocumentEdit> documentEdits) {
        if (inputFile == null) {
            return TextSnapshot.EMPTY;
        }
        IQMLDocumentProvider documentProvider = QMLCoreAPI
                .getQMLDocumentProvider();
        try {
            documentProvider.connect(inputFile);
        } catch (CoreException e) {
            return TextSnapshot.EMPTY;
        }
        try {
            IDocumentExtension4 docExt = null;
            DocumentRewriteSession session = null;
            try {

                IDocument document = documentProvider.getDocument(inputFile);
                // A rewrite session is used only when the document supports IDocumentExtension4,
                // and it is stopped in the finally block even if an edit fails.
                docExt = document instanceof IDocumentExtension4 ? (IDocumentExtension4) document
                        : null;
                session = docExt != null ? docExt
                        .startRewriteSession(DocumentRewriteSessionType.UNRESTRICTED)
                        : null;

                // Apply from last to first so earlier offsets stay valid
                for (int i = documentEdits.size() - 1; i >= 0; i--) {
                    // With edits sorted by offset, e.g. one inserting 3 chars at 5 and one at 20,
                    // running the offset-20 edit first keeps 5 correct. If 5 ran first, the text
                    // meant for 20 would sit at 23.
                    DocumentEdit edit = documentEdits.get(i);
                    try {
                        document.replace(edit.getOffset(), edit.getLength(),
                                edit.getText());
                    } catch (BadLocationException e) {
                        // An invalid offset aborts the loop; edits later in the list have already
                        // been applied when this is thrown.
                        throw new IllegalStateException(e);
                    }
                }
            } finally {
                if (session != null) {
                    docExt.stopRewriteSession(session);
                }
            }
            // The stored snapshot is refreshed from the edited text and caret, and that new
            // snapshot is returned.
            return updateLastToActualTextSnapshot();
        } finally {
            documentProvider.disconnect(inputFile);
        }
    }

    public String getDefaultLineDelimiter() {
        if (inputFile == null) {
            return DEFAULT_LINEDELIMITER;
        }
        IQMLDocumentProvider documentProvider = QMLCoreAPI
                .getQMLDocumentProvider();
        try {
            documentProvider.connect(inputFile);
        } catch (CoreException e) {
            return DEFAULT_LINEDELIMITER;
        }
        try {
            IDocument document = documentProvider.getDocument(inputFile);
            // Falls back to "\n" when there is no input file, the connection fails or the document
            // is null.
            return document != null ? TextUtilities
                    .getDefaultLineDelimiter(document) : DEFAULT_LINEDELIMITER;
        } finally {
            documentProvider.disconnect(inputFile);
        }
    }

    public boolean isEditorVisible() {
        QMLEditor editor = QMLEditor.getEditorFor(this);
        if (editor != null) {
            return editor.isEditorVisible();
        }
        // No editor open for this controller counts as not visible.
        return false;
    }
}
