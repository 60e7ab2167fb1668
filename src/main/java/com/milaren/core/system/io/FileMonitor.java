package com.milaren.core.system.io;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a set of files at a fixed interval and tells the {@link FileListener}s about every file
 * that was created, deleted or modified since the previous poll. Polls on a daemon timer thread.
 * Listeners may add or remove files and listeners from within {@link FileListener#fileChanged(File)}.
 */
public class FileMonitor {
    private static final Logger logger = LoggerFactory.getLogger(FileMonitor.class);

    private static final long ABSENT = -1;

    private final Timer timer = new Timer("FileMonitor", true);

    // file -> last modification time seen, or ABSENT
    private final Map<File, Long> files = new HashMap<>();

    private final List<FileListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param pollingIntervalMillis time between two polls
     */
    public FileMonitor(long pollingIntervalMillis) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                poll();
            }
        }, pollingIntervalMillis, pollingIntervalMillis);
    }

    /**
     * Starts watching the file; its current state (modification time or absence) is the reference.
     */
    public void addFile(File file) {
        synchronized (files) {
            files.putIfAbsent(file, lastModified(file));
        }
    }

    public void removeFile(File file) {
        synchronized (files) {
            files.remove(file);
        }
    }

    public void addListener(FileListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FileListener listener) {
        listeners.remove(listener);
    }

    private static long lastModified(File file) {
        return file.exists() ? file.lastModified() : ABSENT;
    }

    private void poll() {
        List<File> changed = new ArrayList<>();
        synchronized (files) {
            for (Map.Entry<File, Long> entry : files.entrySet()) {
                long modified = lastModified(entry.getKey());
                if (modified != entry.getValue()) {
                    entry.setValue(modified);
                    changed.add(entry.getKey());
                }
            }
        }
        for (File file : changed) {
            for (FileListener listener : listeners) {
                try {
                    listener.fileChanged(file);
                } catch (RuntimeException e) {
                    logger.error("FileListener failed on " + file, e);
                }
            }
        }
    }
}
