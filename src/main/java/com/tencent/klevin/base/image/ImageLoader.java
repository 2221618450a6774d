/*
 * A single shared loader turns load() into a Request whose into() reads a file or downloads a URL
 * on a two-thread pool, decodes it, applies the optional corner transform and posts the bitmap to
 * the main thread to set on the view. Any exception on the way is logged and, when a listener is
 * given, posted to it on the main thread; the view is then left unchanged. Nothing is cached, so
 * each into() reads the source again.
 */
package com.tencent.klevin.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.CornerTransform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：在工作线程读文件或下载 http(s) 图片，处理后在主线程设置到 ImageView。
 * 不做缓存：调用方都要求 NO_CACHE 与 NO_STORE。
 */
public class ImageLoader {

    private static final String TAG = "KLEVINSDK_imageLoader";
    /**
     * One instance, so every request shares its pool.
     */
    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * Two workers; further requests wait in the pool's unbounded queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader get() {
        return INSTANCE;
    }

    /**
     * A null file marks the source as a URL to fetch.
     */
    public Request load(String url) {
        return new Request(url, null);
    }

    /**
     * The path is kept only for log and error messages; the file itself is what gets read.
     */
    public Request load(File file) {
        return new Request(file.getAbsolutePath(), file);
    }

    /**
     * Its fields are read by the worker when the task runs, so set them before into().
     */
    public class Request {

        private final String source;
        private final File file;
        private CornerTransform transform;
        /**
         * The decoder treats this as a preference, not a guarantee.
         */
        private Bitmap.Config config = Bitmap.Config.ARGB_8888;

        Request(String source, File file) {
            this.source = source;
            this.file = file;
        }

        public Request transform(CornerTransform transform) {
            this.transform = transform;
            return this;
        }

        /**
         * The loader keeps no cache, so NO_CACHE and NO_STORE always hold.
         */
        public Request cachePolicy(CacheControl policy, CacheControl... more) {
            // Returns the request unchanged, whatever policies are passed.
            return this;
        }

        public Request config(Bitmap.Config config) {
            this.config = config;
            return this;
        }

        public void into(ImageView view) {
            into(view, null);
        }

        /**
         * Returns at once; the work runs on the pool.
         */
        public void into(final ImageView view, final ImageLoadListener listener) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = decode();
                        if (transform != null) {
                            // The transform also runs on the worker, so it must not touch views.
                            bitmap = transform.transform(bitmap);
                        }
                        final Bitmap result = bitmap;
                        // Views may only be changed on the main thread, so the result is posted
                        // there.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                show(view, result, listener);
                            }
                        });
                    } catch (final Exception e) {
                        ARMLog.e(TAG, "load image fail: " + source, e);
                        // Without a listener the failure is only logged.
                        if (listener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(e);
                                }
                            });
                        }
                    }
                }
            });
        }

        private void show(ImageView view, Bitmap bitmap, ImageLoadListener listener) {
            view.setImageBitmap(bitmap);
            // Told only after the bitmap is on the view.
            if (listener != null) {
                listener.onSuccess();
            }
        }

        private Bitmap decode() throws Exception {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            // The whole source is read into memory before decoding.
            byte[] data = file != null ? read(new FileInputStream(file)) : fetch();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // The decoder returns null for bytes it cannot read; throwing here turns that into the
            // listener's onError.
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }
            return bitmap;
        }

        private byte[] fetch() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Only 200 is accepted; e.g. 204 or 404 throws with the status in the message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + source);
                }
                return read(connection.getInputStream());
            } finally {
                // Disconnected even when the status check throws.
                connection.disconnect();
            }
        }

        private byte[] read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                // Closes the stream even when reading fails, for both file and network sources.
                in.close();
            }
        }
    }
}
