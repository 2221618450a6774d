/*
 * A minimal read-only ContentProvider. getUriForFile turns a file path into a URI naming its root
 * folder and relative path, and openFile maps that URI back onto the same folder. Only file
 * opening and MIME type are served; the table methods do nothing.
 */
package com.tencent.klevin.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's own cache and files folders as content://<authority>/cache/... and
 * content://<authority>/files/..., for the playable pages and the APK installer.
 */
public class FileProvider extends ContentProvider {

    /**
     * The content URI of a file under the app's cache or files folder.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = file.getAbsolutePath();
        String cache = context.getCacheDir().getAbsolutePath();
        String root = path.startsWith(cache + "/") ? "cache" : "files";
        String base = root.equals("cache") ? cache : context.getFilesDir().getAbsolutePath();
        // Any path not under cache falls back to files and must lie there; otherwise it throws
        // IllegalArgumentException.
        if (!path.startsWith(base + "/")) {
            throw new IllegalArgumentException("not in the app's cache or files folder: " + path);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + root).appendEncodedPath(Uri.encode(path.substring(base.length() + 1), "/")).build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path.startsWith("/cache/")) {
            return new File(getContext().getCacheDir(), path.substring("/cache/".length()));
        } else if (path.startsWith("/files/")) {
            return new File(getContext().getFilesDir(), path.substring("/files/".length()));
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; every file opens read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The extension is taken from the whole URI string. .apk gets its installer type even if
        // MimeTypeMap lacks it, and any unknown type becomes application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null && "apk".equals(extension)) {
            type = "application/vnd.android.package-archive";
        }
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no table behind this provider: query and insert return null, and delete and
        // update return 0.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
