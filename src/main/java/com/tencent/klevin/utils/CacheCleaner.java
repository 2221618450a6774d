/*
 * Keeps the ad cache directory under size and count limits by deleting its oldest files. The
 * singleton loads the directory's paths, sorted by modification time, when it is first created,
 * and addFile moves a path to the newest end. Both queue trimCache on a single-thread executor,
 * which deletes from the oldest end. All list access is synchronized on the instance, so trimming
 * and adds never interleave.
 */
package com.tencent.klevin.utils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.tencent.klevin.KlevinSdk;

public class CacheCleaner {
    /**
     * Being volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile CacheCleaner instance;
    /**
     * Ordered oldest first: trimCache removes from the head and addFile appends at the tail.
     */
    private final LinkedList<String> cacheFiles = new LinkedList<>();
    private File cacheDir;
    /**
     * A single background thread, so queued trims run one at a time after the queuing call
     * returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Runnable cleanTask = new Runnable() {
        @Override
        public void run() {
            CacheCleaner.this.trimCache();
        }
    };

    private CacheCleaner() {
        this.cacheDir = KlevinSdk.getInstance().getAdCacheDir();
        this.loadCacheFiles();
    }

    public static CacheCleaner getInstance() {
        if (instance == null) {
            synchronized(CacheCleaner.class) {
                if (instance == null) {
                    instance = new CacheCleaner();
                }
            }
        }

        return instance;
    }

    private synchronized void loadCacheFiles() {
        try {
            // If the directory is missing, listFiles returns null and the loop throws; the catch
            // swallows it and no trim is queued.
            for (File f : this.cacheDir.listFiles()) {
                this.cacheFiles.add(f.getAbsolutePath());
            }

            // Oldest files first
            Collections.sort(this.cacheFiles, new Comparator<String>() {
                @Override
                public int compare(String file1, String file2) {
                    File firFile = new File(file1);
                    File secFile = new File(file2);
                    if (firFile.lastModified() < secFile.lastModified()) {
                        return -1;
                    } else {
                        return firFile.lastModified() > secFile.lastModified() ? 1 : 0;
                    }
                }
            });
            this.executor.execute(this.cleanTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized void addFile(String path) {
        // A path added again is moved to the tail, so a reused file becomes the newest; contains
        // and remove each scan the list linearly.
        if (this.cacheFiles.contains(path)) {
            this.cacheFiles.remove(path);
        }

        this.cacheFiles.add(path);
        this.executor.execute(this.cleanTask);
    }

    // Deletes the oldest entries while the cache is above 50 MB or holds more than 50 entries.
    private synchronized void trimCache() {
        try {
            // The limits are 52428800 bytes (50 × 1024 × 1024) summed recursively, and 50
            // top-level entries. Each pass recomputes both. If the list runs empty first,
            // removeFirst throws and the catch ends the trim.
            while(FileUtils.getFileSize(this.cacheDir) > 52428800L || FileUtils.getFileCount(this.cacheDir) > 50) {
                String path = this.cacheFiles.removeFirst();
                FileUtils.deleteFile(new File(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
