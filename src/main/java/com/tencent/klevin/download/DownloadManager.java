/*
 * Keeps one DownloadTask for each url hash in a concurrent map and runs transfers on a fixed pool
 * of three workers. Transfers waiting in the pool's queue are ordered by priority. The public
 * calls only change a task's status or its stopRequest flag. A worker's Transfer polls that flag
 * between reads and ends in COMPLETE, PAUSE, FAILED or a delete. Every status change goes through
 * notifyStatus, which sets the task's status and then tells each listener in turn. Pause and
 * cancel never interrupt a thread; they only set the flag.
 */
package com.tencent.klevin.download;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP on its worker threads and keeps one task per url, for the life of
 * the process. Listeners hear every status change (on the threads DownloadListener2 names); the
 * first is the tasks' notification.
 */
public class DownloadManager {
    private static final String TAG = "KLEVINSDK_download";
    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final DownloadManager INSTANCE = new DownloadManager();

    /**
     * The key is StringUtils.hash(url), giving one entry per url; a finished task's entry is
     * replaced when its url is added again.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a worker iterates them in
     * notifyStatus.
     */
    private final List<DownloadListener2> listeners = new CopyOnWriteArrayList<>();
    /**
     * Hands out taskIds starting at 1; a re-added url keeps its old taskId rather than taking a
     * new one.
     */
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    /**
     * Core and maximum are both 3, so at most three transfers run at once, and the unbounded
     * PriorityBlockingQueue holds the rest in Transfer.compareTo order. Only queued transfers are
     * ordered: a transfer that finds a free core thread starts at once, whatever its priority.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    private DownloadManager() {
        // Added first, so the notification hears each change before any listener added later.
        listeners.add(new DownloadNotification());
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void addListener(DownloadListener2 listener) {
        // The same listener added twice is called twice for each change.
        listeners.add(listener);
    }

    public void removeListener(DownloadListener2 listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the request's download. While a task for the url is still running, that task goes on
     * and the request is dropped; any other earlier task is replaced.
     */
    public void addTask(DownloadRequest request) {
        // Reads the builder's fields directly, because the request holds no copy of its own.
        DownloadRequest.Builder values = request.values;
        String id = StringUtils.hash(values.url);
        DownloadTask old = tasks.get(id);
        // A CREATE, START or PROGRESS task for this url wins. The new request, even with a
        // different file name or options, is dropped without any notice.
        if (old != null && isRunning(old)) {
            return;
        }
        // Defaults: the file name comes from the url, and the folder is the SDK download
        // directory.
        String fileName = values.fileName != null ? values.fileName : StringUtils.getFileName(values.url);
        String savePath = values.savePath != null ? values.savePath : KlevinSdk.getInstance().getDownloadDir().getAbsolutePath();
        // For example, a url first added as taskId 4 that failed and is added again becomes a new
        // DownloadTask that still has taskId 4, so its notification replaces the old one.
        DownloadTask task = new DownloadTask(id, old != null ? old.taskId : nextTaskId.getAndIncrement(), values, fileName, savePath);
        // Replaces any old entry, so the old task object can no longer be found through the map.
        tasks.put(id, task);
        // CREATE is announced on the caller's thread before the work is queued, so listeners
        // always hear it before START.
        notifyStatus(task, DownloadStatus.CREATE);
        workers.execute(new Transfer(task));
    }

    /**
     * The task for the url. Tasks are kept by url alone: the second argument, the file name a
     * caller saves under, finds the same task.
     */
    public DownloadTask getTask(String url, String fileName) {
        // A null url finds nothing instead of reaching hash.
        return url != null ? tasks.get(StringUtils.hash(url)) : null;
    }

    /**
     * The APK task for a package.
     */
    public DownloadTask getDownloadTask(String packageName) {
        // Scans every task in turn; if two tasks share a package, the one the map yields first is
        // returned.
        for (DownloadTask task : tasks.values()) {
            if (packageName != null && packageName.equals(task.packageName)) {
                return task;
            }
        }
        return null;
    }

    public void pauseDownload(String url, String fileName) {
        DownloadTask task = getTask(url, fileName);
        // Only a running task can be paused. The worker sees the flag after its next read, or
        // before it connects if it is still queued, and then reports PAUSE.
        if (task != null && isRunning(task)) {
            task.stopRequest = DownloadStatus.PAUSE;
        }
    }

    /**
     * Continues a paused or failed task; a resumable one from where its file stopped.
     */
    public void resumeDownload(String url, String fileName) {
        DownloadTask task = getTask(url, fileName);
        // Only PAUSE and FAILED tasks restart; a COMPLETE or running task is left alone.
        if (task != null && (task.status == DownloadStatus.PAUSE || task.status == DownloadStatus.FAILED)) {
            // Both the stop flag and the old error are cleared before the task is queued again; a
            // flag left set would stop the new transfer at once.
            task.stopRequest = null;
            task.error = null;
            // Setting CREATE makes the task count as running again, so a second resume before the
            // worker starts does nothing, and pause works.
            notifyStatus(task, DownloadStatus.CREATE);
            workers.execute(new Transfer(task));
        }
    }

    /**
     * Stops the task, deletes its file and forgets it, with a DELETE status.
     */
    public void cancelDownload(String url, String fileName) {
        DownloadTask task = getTask(url, fileName);
        if (task == null) {
            return;
        }
        // A running task is deleted by its own worker once the streams are closed; any other task
        // is deleted here, on the caller's thread.
        if (isRunning(task)) {
            task.stopRequest = DownloadStatus.DELETE;
        } else {
            delete(task);
        }
    }

    /**
     * Drops the matching task from the map without touching its file or telling listeners.
     */
    public void removeTask(int taskId) {
        for (DownloadTask task : tasks.values()) {
            if (task.taskId == taskId) {
                tasks.remove(task.id);
            }
        }
    }

    /**
     * CREATE counts as running because it covers a task still waiting in the queue.
     */
    private static boolean isRunning(DownloadTask task) {
        return task.status == DownloadStatus.CREATE || task.status == DownloadStatus.START
                || task.status == DownloadStatus.PROGRESS;
    }

    private void delete(DownloadTask task) {
        // The result of File.delete is not checked, so a file that was never written is no
        // problem.
        new File(task.savePath, task.fileName).delete();
        // The two-argument remove drops the entry only while it still maps to this task, so a
        // newer task added for the same url survives.
        tasks.remove(task.id, task);
        // DELETE is sent after the removal, so a listener that looks the url up finds nothing.
        notifyStatus(task, DownloadStatus.DELETE);
    }

    private void notifyStatus(DownloadTask task, DownloadStatus status) {
        // The status is set before any listener runs, so every listener also sees the new status
        // on the task itself.
        task.status = status;
        for (DownloadListener2 listener : listeners) {
            // A throwing listener is logged and skipped; the other listeners still hear the
            // change, and a worker's transfer carries on.
            try {
                listener.onDownloadStatusChanged(status, task);
            } catch (Exception e) {
                ARMLog.e(TAG, "listener failed on " + status + ": " + e, e);
            }
        }
    }

    /**
     * One run of a task on a worker: HIGH priority tasks leave the queue first.
     */
    private class Transfer implements Runnable, Comparable<Transfer> {
        private final DownloadTask task;

        Transfer(DownloadTask task) {
            this.task = task;
        }

        @Override
        public int compareTo(Transfer other) {
            // The comparison is reversed so the later enum constant comes first. For this HIGH and
            // other NORMAL, NORMAL.compareTo(HIGH) is negative, so this transfer leaves the queue
            // first. Equal priorities compare as 0, and their order in the queue is not defined.
            return other.task.priority.compareTo(task.priority);
        }

        @Override
        public void run() {
            // A pause or cancel requested while the transfer waited in the queue ends it before
            // any connection is made.
            if (task.stopRequest != null) {
                stop();
                return;
            }
            File file = new File(task.savePath, task.fileName);
            HttpURLConnection connection = null;
            try {
                // Creates the save folder if needed; if it still cannot be created, opening the
                // file later throws an IOException and the task fails.
                file.getParentFile().mkdirs();
                // Only a resumable task reuses a partial file. For example, 4000 bytes on disk
                // give done 4000 and a Range header asking for bytes from 4000 on.
                long done = task.resumable && file.isFile() ? file.length() : 0;
                connection = (HttpURLConnection) new URL(task.url).openConnection();
                // Ten seconds for the connect and for each read; a stalled read ends in a timeout
                // IOException, so FAILED with code -1.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (task.webp) {
                    connection.setRequestProperty("Accept", "image/webp,*/*");
                }
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                // 416 counts as complete only when a range was requested; without one it falls
                // through to the failure branch below.
                if (code == 416 && done > 0) {
                    // the file on disk is already whole: nothing lies past its end
                    complete(done);
                    return;
                }
                // Any status other than 200 or 206 fails, with the HTTP status as its code, for
                // example 404.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    fail(code, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                // A 200 means the server sent the whole file despite any Range, so the count
                // restarts and the file is overwritten below instead of appended to.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                }
                long length = connection.getContentLengthLong();
                // For a 206, Content-Length covers only the rest: 4000 bytes on disk plus 6000
                // sent gives totalSize 10000. An unknown length leaves -1.
                task.totalSize = length < 0 ? -1 : done + length;
                // START goes out once the response is accepted, before the first byte is read.
                notifyStatus(task, DownloadStatus.START);
                InputStream in = connection.getInputStream();
                // Appends only when continuing a partial file, and truncates otherwise.
                OutputStream out = new FileOutputStream(file, done > 0);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Each chunk is written before the flag is checked, so a paused file holds
                        // every byte received and a resume can continue from its length.
                        if (task.stopRequest != null) {
                            break;
                        }
                        // For example, 5000 of 10000 bytes gives 50; with an unknown size the
                        // computed progress is always 0.
                        int progress = task.totalSize > 0 ? (int) (done * 100 / task.totalSize) : 0;
                        // PROGRESS is sent only when the whole percent changes, so a run sends at
                        // most about a hundred, however many buffers it reads.
                        if (progress != task.progress) {
                            task.progress = progress;
                            notifyStatus(task, DownloadStatus.PROGRESS);
                        }
                    }
                } finally {
                    // Both streams are closed before stop or complete runs, so a delete in stop
                    // finds a file no longer being written.
                    out.close();
                    in.close();
                }
                // Checked again here because the flag, not the end of the data, may have ended the
                // loop.
                if (task.stopRequest != null) {
                    stop();
                    return;
                }
                // done is the byte count actually on disk, and it becomes totalSize even when
                // Content-Length was unknown.
                complete(done);
            } catch (IOException e) {
                // Network, timeout and file errors all fail with code -1 and the exception's text.
                fail(-1, e.toString());
            } finally {
                // Runs on every path, the early returns included.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void complete(long size) {
            // Replaces the estimated size with the real one, which DownloadTask.isValid then
            // compares against.
            task.totalSize = size;
            task.progress = 100;
            notifyStatus(task, DownloadStatus.COMPLETE);
        }

        private void stop() {
            // DELETE removes the file and the entry. PAUSE keeps the partial file, and the flag
            // stays set until resumeDownload clears it.
            if (task.stopRequest == DownloadStatus.DELETE) {
                delete(task);
            } else {
                notifyStatus(task, DownloadStatus.PAUSE);
            }
        }

        private void fail(int code, String message) {
            // Logs the failure and stores the error on the task for listeners before reporting
            // FAILED; resumeDownload can retry the task later.
            ARMLog.e(TAG, "download failed: " + task.url + " " + message);
            task.error = new DownloadError(code, message);
            notifyStatus(task, DownloadStatus.FAILED);
        }
    }
}
