/*
 * Static file helpers for the SDK: named cache subfolders for web and interactive ad content,
 * creating, deleting, reading and writing files, size and entry counts used by cache trimming,
 * lookup of an interactive ad's index.html as a FileProvider URI, and asset reading. Many helpers
 * catch exceptions and signal failure through a false, empty or null return instead of throwing.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.base.log.ARMLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Creates the folder under the app's internal cache dir if it is absent and returns it either
     * way; the mkdirs result is not checked.
     */
    public static File getAdmobWebCacheDir(Context context) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        File webViewCacheDir = new File(cacheDir, "klevinadmobwebcache");
        if (!webViewCacheDir.exists()) {
            webViewCacheDir.mkdirs();
        }

        return webViewCacheDir;
    }

    /**
     * Same pattern as getAdmobWebCacheDir, for a separate database folder.
     */
    public static File getAdmobWebDatabaseDir(Context context) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        File webViewDatabaseDir = new File(cacheDir, "klevinadmobwebdatabase");
        if (!webViewDatabaseDir.exists()) {
            webViewDatabaseDir.mkdirs();
        }

        return webViewDatabaseDir;
    }

    /**
     * Uses mkdir rather than mkdirs, so the folder is created only if the klevin parent already
     * exists.
     */
    public static File getInteractiveCacheDir(Context context) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        File klevinDir = new File(cacheDir, "klevin");
        File interactiveCacheDir = new File(klevinDir, "interactive");
        if (!interactiveCacheDir.exists()) {
            interactiveCacheDir.mkdir();
        }

        return interactiveCacheDir;
    }

    /**
     * Returns true for any existing path without checking that it is a regular file. A failed
     * parent mkdirs is only logged; createNewFile then throws IOException, which is caught and
     * turns into false.
     */
    public static boolean createFile(File file) {
        try {
            if (file.exists()) {
                return true;
            } else {
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                    ARMLog.e("KLEVINSDK_fileUtils", "FileUtils unCompress mkdirs fail . create :" + parentFile.getAbsolutePath());
                }

                return file.createNewFile();
            }
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_fileUtils", "create err:" + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes depth first, removing children before the directory itself. The first failure stops
     * the walk and returns false, and deletions already made stay done. A path that does not exist
     * counts as success.
     */
    public static boolean deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return true;
            }

            if (file.isDirectory()) {
                String[] children = file.list();
                if (children != null) {
                    for (String child : children) {
                        if (!deleteFile(filePath + File.separator + child)) {
                            return false;
                        }
                    }
                }
            }

            return file.delete();
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_fileUtils", "deleteFile err:" + e.getMessage());
            return false;
        }
    }

    /**
     * File-based twin of the String overload, with the same order and results; trimCache calls
     * this one.
     */
    public static boolean deleteFile(File file) {
        try {
            if (!file.exists()) {
                return true;
            } else {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File child : files) {
                            if (!deleteFile(child)) {
                                return false;
                            }
                        }
                    }
                }

                return file.delete();
            }
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_fileUtils", "deleteFile err:" + e.getMessage());
            return false;
        }
    }

    /**
     * True if the path already is a directory. If a regular file sits at the path, mkdirs fails
     * and the result is false.
     */
    public static boolean createDir(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists() && file.isDirectory()) {
                return true;
            } else {
                if (!file.mkdirs()) {
                    ARMLog.e("KLEVINSDK_fileUtils", "FileUtils unCompress mkdir fail . create :" + file.getAbsolutePath());
                    return false;
                }

                return true;
            }
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_fileUtils", "mkdir err:" + e.getMessage());
            return false;
        }
    }

    /**
     * Null or empty paths return false without touching the file system.
     */
    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        } else {
            return new File(filePath).exists();
        }
    }

    /**
     * Every line gets a trailing newline, so a file without a final newline gains one and CRLF
     * endings become LF. A missing file, a directory or a read error return whatever was read so
     * far, possibly empty, but never null.
     */
    public static String readFileToString(File file) {
        StringBuilder text = new StringBuilder();
        if (!file.isDirectory() && file.exists()) {
            InputStream in = null;

            try {
                in = new FileInputStream(file);
                InputStreamReader inReader = new InputStreamReader(in, "utf-8");
                BufferedReader reader = new BufferedReader(inReader);

                for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line);
                    text.append("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return text.toString();
        } else {
            ARMLog.w("KLEVINSDK_fileUtils", "The File doesn't not exist.");
            return text.toString();
        }
    }

    /**
     * With append true the bytes go after the existing content; with false they replace it.
     * createFile runs first, so missing parent directories are made.
     */
    public static boolean writeBytes(byte[] buf, File file, boolean append) {
        OutputStream out = null;

        try {
            if (!createFile(file)) {
                return false;
            }

            out = new BufferedOutputStream(new FileOutputStream(file, append));
            out.write(buf);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Flush and close are tried separately, so a failed flush still closes the stream.
            if (out != null) {
                try {
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The external cache dir is null when shared storage is unavailable, so the internal one is
     * the fallback.
     */
    public static File getCacheDirPreferExternal(Context context) {
        File externalCacheDir = context.getApplicationContext().getExternalCacheDir();
        File internalCacheDir = context.getApplicationContext().getCacheDir();
        return externalCacheDir != null ? externalCacheDir : internalCacheDir;
    }

    /**
     * An empty type name returns the app's top-level external files dir.
     */
    public static File getFilesDirPreferExternal(Context context) {
        File externalFilesDir = context.getApplicationContext().getExternalFilesDir("");
        File internalFilesDir = context.getApplicationContext().getFilesDir();
        return externalFilesDir != null ? externalFilesDir : internalFilesDir;
    }

    /**
     * Sums lengths recursively over every nested file; directory entries add nothing themselves.
     */
    public static long getFileSize(File f) {
        long size = 0L;

        try {
            if (f.isDirectory()) {
                File[] flist = f.listFiles();

                for(int i = 0; i < flist.length; ++i) {
                    size += getFileSize(flist[i]);
                }
            } else {
                size = f.length();
            }
        } catch (Exception e) {
            // ignored, returns the size counted so far
        }

        return size;
    }

    /**
     * Counts only the direct children of a directory, not nested files; a plain file counts as 1
     * and a missing path as 0.
     */
    public static int getFileCount(File f) {
        try {
            if (f != null && f.exists()) {
                return f.isDirectory() ? f.listFiles().length : 1;
            }
        } catch (Exception e) {
            // ignored
        }

        return 0;
    }

    /**
     * Checks cache/klevin/interactive/localId/index.html first, then index.html inside each direct
     * child of that folder in listFiles order, which is unspecified. The first match is returned
     * as a content URI string from FileProvider, whose authority is the package name plus a fixed
     * suffix. Returns an empty string, not null, when nothing is found.
     */
    public static String getInteractiveIndexUri(Context context, String localId) {
        File cacheDir = context.getApplicationContext().getCacheDir();
        File klevinDir = new File(cacheDir, "klevin");
        File interactiveCacheDir = new File(klevinDir, "interactive");
        File indexDir = new File(interactiveCacheDir, localId);
        File indexFile = new File(indexDir, "index.html");
        if (indexFile.exists()) {
            return FileProvider.getUriForFile(context, AppUtils.getPackageName(context) + ".klevin.fileProvider", indexFile).toString();
        } else {
            if (indexDir.exists() && indexDir.isDirectory()) {
                // Look for index.html one level below the ad's own folder
                File[] files = indexDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        File nestedIndexFile = new File(file, "index.html");
                        if (nestedIndexFile.exists()) {
                            return FileProvider.getUriForFile(context, AppUtils.getPackageName(context) + ".klevin.fileProvider", nestedIndexFile).toString();
                        }
                    }
                }

                return "";
            } else {
                return "";
            }
        }
    }

    public static String readAssetUtf8(Context context, String filename) {
        return readAsset(context, filename, "UTF-8");
    }

    /**
     * Sizes the buffer from available() and calls read once, so the result holds what that single
     * read returned. A null context or an I/O error gives null, and so does an empty asset, since
     * len is then 0.
     */
    public static String readAsset(Context context, String filename, String enc) {
        if (context == null) {
            return null;
        } else {
            String result = null;
            InputStream in = null;

            try {
                in = context.getAssets().open(filename);
                byte[] buffer = new byte[in.available()];
                int len = in.read(buffer);
                if (len > 0) {
                    result = new String(buffer, 0, len, enc);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return result;
        }
    }
}
