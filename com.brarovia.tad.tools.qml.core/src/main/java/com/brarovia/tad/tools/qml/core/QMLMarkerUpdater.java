/*
 * Keeps the QML problem markers and QML accessibility problem markers of one indexer's project in
 * step with what that indexer reports. The indexer listener wraps each change in an IndexerData,
 * queues it and asks the manager to schedule this updater. The manager's worker thread later calls
 * updateMarkers, which takes one queued entry and processes it in three passes. The first pass
 * reparses dirty, indexed QML component files and merges their parser errors and semantic
 * annotations with the indexer's annotations. The second pass handles files that have only indexer
 * annotations, and the third clears markers on the remaining changed files. Each marker write
 * compares wanted marker descriptions with the existing markers, so unchanged markers are left
 * alone.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLCoreOptions;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public final class QMLMarkerUpdater {
    private final IFileIndexer indexer;
    private final QMLMarkerUpdaterManager manager;
    /**
     * Filled by indexer listener callbacks and drained by the manager's worker thread. Every
     * access synchronizes on the queue itself.
     */
    private final Queue<IndexerData> indexerDatas = new LinkedList<IndexerData>();
    /**
     * Written inside the readInSyncAccess runnable and read right after it for the same file, so
     * the results can leave the anonymous class. The values are overwritten for each file.
     */
    private List<ASTParserError> parserErrors;
    private List<ISemanticAnnotation> annotations;

    private IFileIndexer.IndexerListener indexerListener = new IFileIndexer.IndexerListener() {
        public void contentChanged(IIndexerSnapshot currentSnapshot, Collection<IResource> changedFiles, boolean isNewSnapshot) {
            QMLMarkerUpdater.log("Content is changed, project: " + indexer.getProject() + ", is new:"
                    + isNewSnapshot + ", changed files:" + changedFiles);
            markersChanged(new IndexerData(currentSnapshot, changedFiles, isNewSnapshot));
        }
    };

    public QMLMarkerUpdater(IFileIndexer indexer, QMLMarkerUpdaterManager manager) {
        this.indexer = indexer;
        this.manager = manager;
        // Registration happens in the constructor and is undone only by destroy.
        indexer.addIndexerListener(indexerListener);
    }

    /**
     * Called by {@link QMLMarkerUpdaterManager#task} thread
     */
    void updateMarkers() {
        // Takes at most one queued entry per call. The lock is released before processing, so the
        // listener can keep queueing while markers are written.
        IndexerData data = null;
        synchronized (indexerDatas) {
            data = indexerDatas.poll();
        }

        if (data != null) {
            processIndexerData(data);
        }
    }

    IFileIndexer getFileIndexer() {
        return indexer;
    }

    synchronized void destroy() {
        indexer.removeIndexerListener(indexerListener);
    }

    /**
     * Called from the indexer listener
     */
    private void markersChanged(IndexerData data) {
        synchronized (indexerDatas) {
            // A new snapshot makes every QML file dirty, so older pending entries are dropped. For
            // example, a queue of two change sets becomes just the new snapshot.
            if (data.isNewSnapshot()) {
                indexerDatas.clear();
            }
            indexerDatas.add(data);
        }
        // Scheduling happens outside the queue lock. The manager keeps at most one pending entry
        // per updater.
        manager.scheduleMarkersUpdate(this);
    }

    /**
     * Immutable
     */
    private static class IndexerData {

        private IIndexerSnapshot snapshot;
        private Collection<IResource> changedFiles;
        private boolean newSnapshot;

        public IndexerData(IIndexerSnapshot snapshot, Collection<IResource> changedFiles, boolean newSnapshot) {
            this.snapshot = snapshot;
            this.changedFiles = changedFiles;
            this.newSnapshot = newSnapshot;
        }

        /**
         * A new snapshot marks all of the snapshot's QML files dirty. A plain change marks only
         * the reported files.
         */
        public Collection<? extends IResource> getDirtyFiles() {
            if (newSnapshot) {
                return snapshot.getQMLFiles();
            } else {
                return changedFiles;
            }
        }

        /**
         * The copy is a mutable set, so processIndexerData can remove handled files without
         * touching the listener's collection.
         */
        public Set<IResource> cloneChangedFiles() {
            return new HashSet<IResource>(changedFiles);
        }

        public IIndexerSnapshot getSnapshot() {
            return snapshot;
        }

        public boolean isNewSnapshot() {
            return newSnapshot;
        }
    }

    private void processIndexerData(IndexerData indexerData) {
        Collection<? extends IResource> resources = indexerData.getDirtyFiles();
        final IProject project = indexer.getProject();

        log("Processing indexer data, project:" + project + ", files: " + resources);

        // Tracks the changed files that have not yet received markers. Each pass removes the files
        // it handles, and whatever is left has its markers cleared at the end.
        Set<IResource> needsUpdate = indexerData.cloneChangedFiles();

        final IIndexerSnapshot snapshot = indexerData.getSnapshot();

        // The snapshot's map is copied, so retainAll and the later remove calls change only this
        // working copy.
        Map<IFile, List<ISemanticAnnotation>> indexerAnnotations = new HashMap<IFile, List<ISemanticAnnotation>>(snapshot.getAnnotations());
        // Only the dirty files are updated; the others keep their markers.
        indexerAnnotations.keySet().retainAll(resources);


        final UIAResolver resolver = snapshot.getUIAResolver();
        for (IResource resource : resources) {
            if (resource.getType() == IResource.FILE) {
                final IFile file = (IFile) resource;
                // Only existing QML component files that are indexed assets are reparsed here.
                // Other dirty files fall through to the later passes.
                if (FileIndexerUtil.isQMLComponentFile(file) && file.exists()) {
                    if (FileIndexerUtil.isIndexedAsset(file, project, resolver)) {

                        final IQMLDocumentProvider provider = QMLCoreAPI.getQMLDocumentProvider();

                        try {
                            // Every connect is paired with the disconnect in the finally block.
                            // That disconnect also runs on the continue below and when a
                            // CoreException is rethrown.
                            provider.connect(file);
                            final IQMLModelContext context = provider.getQMLModelContext(file);

                            // With no model context, the file is skipped in this pass. Its indexer
                            // annotations stay in the map, so the second pass still writes them.
                            if (context == null) {
                                continue;
                            } else {
                                context.updateFromIndexer();
                                context.readInSyncAccess(new Runnable() {
                                    public void run() {
                                        parserErrors = context.getParserErrorList();
                                        annotations = context.getSemanticAnnotationList();
                                        // Removing the entry stops the second pass from writing
                                        // this file's annotations again.
                                        List<ISemanticAnnotation> indexerFileAnnotations = indexerAnnotations.remove(file);
                                        if (indexerFileAnnotations != null && !indexerFileAnnotations.isEmpty()) {


                                            if (annotations != null && !annotations.isEmpty()) {

                                                // New entries are added to a copy so the context's
                                                // own list is not modified. Indexer annotations
                                                // already present by equals are not duplicated.
                                                annotations = new ArrayList<ISemanticAnnotation>(annotations);

                                                for (ISemanticAnnotation ann : indexerFileAnnotations) {
                                                    if (!annotations.contains(ann)) {
                                                        annotations.add(ann);
                                                    }
                                                }
                                            } else {
                                                // If the context has no annotations, the indexer's
                                                // list is used as is.
                                                annotations = indexerFileAnnotations;
                                            }
                                        }

                                    }
                                });

                                // The document is needed so that parser error offsets can be
                                // turned into line and column numbers.
                                IDocument document = provider.getDocument(file);
                                updateMarkers(file, document, parserErrors, annotations);
                                // Removing the file keeps the final pass from clearing the markers
                                // just written.
                                needsUpdate.remove(file);
                            }

                        } catch (CoreException e) {
                            // Rethrowing ends this run. The manager loop catches the exception and
                            // logs it.
                            throw QMLCorePlugin.error(e);
                        } finally {
                            provider.disconnect(file);
                        }
                    }
                }
            }
        }

        //Process indexer annotations of files not handled above
        for (Map.Entry<IFile, List<ISemanticAnnotation>> entry : indexerAnnotations.entrySet()) {
            IFile file = entry.getKey();
            // No document and no parser errors are passed, so existing markers that do not match
            // these annotations, including earlier parser error markers, are deleted.
            updateMarkers(file, null, null, entry.getValue());
            needsUpdate.remove(file);
        }

        //Clear markers of the remaining changed files
        for (IResource resource : needsUpdate) {
            if (resource.getType() == IResource.FILE) {
                IFile file = (IFile) resource;
                if (file.exists()) {
                    // With every list null, all QML problem and accessibility markers on the file
                    // are deleted.
                    updateMarkers(file, null, null, null);
                }
            }

        }

    }

    /**
     * Builds a MarkerDesc for each wanted problem and compares it with descriptions of the file's
     * existing markers of both types. A match is removed from the existing set and left alone, a
     * new description creates a marker, and any existing marker left over is deleted. For example,
     * existing {A, B} and wanted {B, C} creates C, deletes A and keeps B.
     */
    private void updateMarkers(final IFile file, final IDocument document, final List<ASTParserError> parserErrors, final List<ISemanticAnnotation> semanticAnnotations) {
        WorkspaceModifyOperation markerUpdater = new WorkspaceModifyOperation() {
            protected void execute(IProgressMonitor iProgressMonitor) throws CoreException, InvocationTargetException, InterruptedException {
                // The file may be deleted between scheduling and execution. In that case no
                // markers are touched.
                if (!file.exists()) return;
                Set<MarkerDesc> existingMarkerSet = new HashSet<MarkerDesc>();
                for (IMarker marker : file.findMarkers(QMLCorePlugin.ID_MARKER_QML_PROBLEM, true, IResource.DEPTH_INFINITE)) {
                    existingMarkerSet.add(new MarkerDesc(marker));
                }

                for (IMarker marker : file.findMarkers(QMLCorePlugin.ID_MARKER_QML_ACCESSIBILITY_PROBLEM, true, IResource.DEPTH_INFINITE)) {
                    existingMarkerSet.add(new MarkerDesc(marker));
                }

                //Process errors
                if (parserErrors != null) {
                    for (ASTParserError error : parserErrors) {
                        MarkerDesc marker = new MarkerDesc(document, error);
                        if (!existingMarkerSet.remove(marker)) {
                            marker.createNewMarker(file);
                        }
                    }
                }

                //Process semantic annotations
                if (semanticAnnotations != null) {
                    for (ISemanticAnnotation annotation : semanticAnnotations) {
                        // INFO annotations never become markers. Any existing INFO marker
                        // therefore ends up in the leftover set and is deleted.
                        if (annotation.getKind() == ISemanticAnnotation.Kind.ERROR
                                || annotation.getKind() == ISemanticAnnotation.Kind.WARNING) {
                            MarkerDesc marker = new MarkerDesc(annotation);
                            if (!existingMarkerSet.remove(marker)) {
                                marker.createNewMarker(file);
                            }

                        }

                    }
                }

                //Delete markers not found
                for (MarkerDesc marker : existingMarkerSet) {
                    marker.removeExistingMarker();
                }

            }
        };

        try {
            // Runs execute as a workspace modify operation with no progress monitor.
            markerUpdater.run(null);
        } catch (InvocationTargetException e) {
            throw QMLCorePlugin.error(e);
        } catch (InterruptedException e) {
            throw QMLCorePlugin.error(e);
        }

    }

    /**
     * A value copy of a marker's attributes, built either from a parser error, a semantic
     * annotation or an existing marker. existingMarker is left out of equals and hashCode, so a
     * description read from the workspace matches a freshly built one with the same attributes.
     */
    private static final class MarkerDesc {
        private final int severity;
        private final int priority;
        private final String message;
        private final int lineNumber;
        private final String location;
        private final int charStart;
        private final int charEnd;
        private final IMarker existingMarker;
        private final String markerType;

        public MarkerDesc(IDocument doc, ASTParserError error) {
            this.markerType = QMLCorePlugin.ID_MARKER_QML_PROBLEM;
            this.severity = IMarker.SEVERITY_ERROR;
            this.priority = IMarker.PRIORITY_HIGH;
            this.message = error.getMessage();
            this.charStart = error.getStartOffset();
            this.charEnd = error.getEndOffset();
            int lineNumber = 1, columnNumber = 1;
            try {
                lineNumber = doc.getLineOfOffset(charStart);
                int lineStart = doc.getLineOffset(lineNumber);
                columnNumber = charStart - lineStart + 1;
                lineNumber += 1;
            } catch (BadLocationException e) {
                QMLCorePlugin.warning(e);
            }
            this.lineNumber = lineNumber;
            this.location = "line " + lineNumber + ":" + columnNumber;
            this.existingMarker = null;
        }


        public MarkerDesc(ISemanticAnnotation annotation) {
            // problem id 11 marks accessibility problems
            this.markerType = annotation.getProblemId() == 11
                    ? QMLCorePlugin.ID_MARKER_QML_ACCESSIBILITY_PROBLEM
                    : QMLCorePlugin.ID_MARKER_QML_PROBLEM;
            
            ISemanticAnnotation.Kind kind = annotation.getKind();
            // Any kind other than INFO, WARNING or ERROR throws.
            switch (kind) {
                case INFO:
                    this.severity = IMarker.SEVERITY_INFO;
                    break;
                case WARNING:
                    this.severity = IMarker.SEVERITY_WARNING;
                    break;
                case ERROR:
                    this.severity = IMarker.SEVERITY_ERROR;
                    break;

                default:
                    throw QMLCorePlugin.error("Unknown semantic annotation kind: " + kind);
            }
            this.priority = IMarker.PRIORITY_NORMAL;
            this.message = annotation.getMessage();
            int line = annotation.getLine();
            int column = annotation.getColumn();
            if (line >= 0) {
                this.lineNumber = line;
                this.location = "line " + line
                        + (column >= 0 ? ":" + column : "");
            } else {
                this.lineNumber = -1;
                this.location = null;
            }

            this.charStart = annotation.getStartOffset();
            this.charEnd = annotation.getStopOffset();
            this.existingMarker = null;

        }


        /**
         * Missing attributes default to -1 or null, the same values the other constructors use for
         * absent data. Because createNewMarker does not write those values, a marker read back
         * compares equal to the description it was created from.
         */
        public MarkerDesc(IMarker marker) throws CoreException {
            this.markerType = marker.getType();
            this.severity = marker.getAttribute(IMarker.SEVERITY, -1);
            this.priority = marker.getAttribute(IMarker.PRIORITY, -1);
            this.message = marker.getAttribute(IMarker.MESSAGE, null);

            this.lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
            this.location = marker.getAttribute(IMarker.LOCATION, null);
            this.charStart = marker.getAttribute(IMarker.CHAR_START, -1);
            this.charEnd = marker.getAttribute(IMarker.CHAR_END, -1);
            this.existingMarker = marker;
        }

        /**
         * The line number and location are written only when present. The character range is
         * always written.
         */
        public void createNewMarker(IResource resource) throws CoreException {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(IMarker.SEVERITY, severity);
            map.put(IMarker.PRIORITY, priority);
            map.put(IMarker.MESSAGE, message);
            //min line = 0
            if (lineNumber >= 0) {
                map.put(IMarker.LINE_NUMBER, lineNumber);
            }

            if (location != null) {
                map.put(IMarker.LOCATION, location);
            }
            map.put(IMarker.CHAR_START, charStart);
            map.put(IMarker.CHAR_END, charEnd);

            final IMarker marker = resource.createMarker(markerType);
            marker.setAttributes(map);

        }

        /**
         * Only valid on descriptions built from an IMarker, since the other constructors leave
         * existingMarker null.
         */
        public void removeExistingMarker() throws CoreException {
            existingMarker.delete();
        }

        /**
         * Compares every attribute except existingMarker. This is what lets
         * existingMarkerSet.remove match wanted markers against stored ones.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MarkerDesc that = (MarkerDesc) o;

            if (charEnd != that.charEnd) return false;
            if (charStart != that.charStart) return false;
            if (lineNumber != that.lineNumber) return false;
            if (priority != that.priority) return false;
            if (severity != that.severity) return false;
            if (location != null ? !location.equals(that.location) : that.location != null) return false;
            if (message != null ? !message.equals(that.message) : that.message != null) return false;
            if (!markerType.equals(that.markerType)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = severity;
            result = 31 * result + priority;
            result = 31 * result + (message != null ? message.hashCode() : 0);
            result = 31 * result + lineNumber;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            result = 31 * result + charStart;
            result = 31 * result + charEnd;
            result = 31 * result + markerType.hashCode();
            return result;
        }
    }

    static void log(String msg) {
        // Logging is controlled by a core option flag.
        if (QMLCoreOptions.OPTION_MARKER_UPDATER_LOG_ENABLED) {
            QMLCorePlugin.note("[QMLMarkerUpdater]" + msg);
        }
    }
}
