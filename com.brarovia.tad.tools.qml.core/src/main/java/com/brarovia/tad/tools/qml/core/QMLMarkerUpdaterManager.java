/*
 * Runs one QMLMarkerUpdater per file indexer and the single daemon thread that performs their
 * marker updates. start wraps the indexers that already exist and listens for indexers being
 * created or destroyed. Each updater queues itself through scheduleMarkersUpdate, and the thread
 * takes updaters one at a time, pauses 50 ms and runs one update. stop unregisters the listener,
 * destroys every updater, then interrupts the thread and waits for it to end.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.QMLAPI;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IFileIndexerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class QMLMarkerUpdaterManager {
    private static final QMLMarkerUpdaterManager INSTANCE = new QMLMarkerUpdaterManager();
    public static QMLMarkerUpdaterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Changed by start and stop under the manager's lock, and also by the indexer manager's
     * listener callbacks.
     */
    private final List<QMLMarkerUpdater> markerUpdaters = new ArrayList<QMLMarkerUpdater>();
    /**
     * Holds at most one entry per updater, because scheduleMarkersUpdate removes any existing
     * entry before adding.
     */
    private final BlockingQueue<QMLMarkerUpdater> changedUpdaters = new LinkedBlockingQueue<QMLMarkerUpdater>();

    private IFileIndexerManager indexerManager;
    private volatile boolean isStarted = false;

    private IFileIndexerManager.ChangeListener indexerManagerListener = new IFileIndexerManager.ChangeListener() {
        public void indexerCreated(IFileIndexer indexer) {
            markerUpdaters.add(new QMLMarkerUpdater(indexer, QMLMarkerUpdaterManager.this));
        }

        public void indexerIsGoingoToBeDestroyed(IFileIndexer indexer) {
            QMLMarkerUpdater markerUpdaterToDestroy = null;
            for (QMLMarkerUpdater markerUpdater : markerUpdaters) {
                // Identity comparison finds the updater created for this exact indexer instance.
                if (markerUpdater.getFileIndexer() == indexer) {
                    markerUpdaterToDestroy = markerUpdater;
                    break;
                }
            }
            if (markerUpdaterToDestroy != null) {
                markerUpdaters.remove(markerUpdaterToDestroy);
                // Destroying the updater removes its indexer listener, so it stops scheduling
                // updates.
                markerUpdaterToDestroy.destroy();
            }
        }
    };


    public synchronized void start() {
        if (!isStarted) {
            QMLMarkerUpdater.log("Starting QMLMarkerUpdaterManager...");
            // A thread runs only once, so each start makes a new one.
            task = new Thread(loop);
            task.setName("QMLMarkerUpdater");
            task.setDaemon(true);
            task.start();
            indexerManager = QMLAPI.getFileIndexerManager();
            Collection<IFileIndexer> indexers = indexerManager.getFileIndexers();
            for (IFileIndexer indexer : indexers) {
                markerUpdaters.add(new QMLMarkerUpdater(indexer, this));
            }
            indexerManager.addChangeListener(indexerManagerListener);
            // Set only after the thread and listeners are in place. From that point
            // scheduleMarkersUpdate accepts requests.
            isStarted = true;
            QMLMarkerUpdater.log("QMLMarkerUpdaterManager is started.");
            
        } else {
            throw QMLCorePlugin.error("QMLMarkerUpdaterManager is already started.");
        }
    }

    /**
     * The lock is held only while state is torn down. Interrupting and joining the thread happen
     * after the lock is released, so other synchronized calls are not blocked while the thread
     * finishes.
     */
    public void stop() {


        synchronized (this) {
            if (!isStarted) {
                throw QMLCorePlugin.error("QMLMarkerUpdaterManager is already stopped.");
            }
            isStarted = false;
            QMLMarkerUpdater.log("Stopping QMLMarkerUpdaterManager...");
            indexerManager.removeChangeListener(indexerManagerListener);
            for (QMLMarkerUpdater updater : markerUpdaters) {
                updater.destroy();
            }
            markerUpdaters.clear();
            QMLMarkerUpdater.log("QMLMarkerUpdaterManager is stopped.");
        }
        QMLMarkerUpdater.log("Interrupting the QMLMarkerUpdater thread...");
        task.interrupt();
        try {
            task.join();
            QMLMarkerUpdater.log("QMLMarkerUpdater thread terminated.");
            
        } catch (InterruptedException e) {
            QMLCorePlugin.warning(e);
        }
    }

    synchronized void scheduleMarkersUpdate(QMLMarkerUpdater qmlMarkerUpdater) {
        if (isStarted) {
            // Remove then add moves the updater to the tail. For example, with queue [A, B],
            // scheduling A again gives [B, A], and scheduling B again leaves [A, B].
            changedUpdaters.remove(qmlMarkerUpdater);
            changedUpdaters.add(qmlMarkerUpdater);
        }
    }

    private Thread task;

    /**
     * take blocks until an updater is queued. The sleep before each update is also a point where
     * an interrupt from stop is noticed.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    while (true) {
                        final QMLMarkerUpdater updater = changedUpdaters.take();
                        Thread.sleep(50);
                        updater.updateMarkers();
                    }
                } catch (InterruptedException e) {
                    QMLMarkerUpdater.log("QMLMarkerUpdater thread interrupted.");
                    break;
                } catch (Exception e) {
                    QMLCorePlugin.warning(e);
                    // A stop while the update waited for the workspace ends in an exception that
                    // has taken the interrupt, so the stopped state ends the thread here.
                    if (!isStarted) {
                        break;
                    }
                }
            }
        }

    };
}
