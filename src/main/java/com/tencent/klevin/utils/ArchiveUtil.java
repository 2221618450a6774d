/*
 * Checks a downloaded zip against its expected md5. Only on a match does it unpack the zip over a
 * freshly emptied folder.
 */
package com.tencent.klevin.utils;

import com.tencent.klevin.KlevinSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a playable creative's zip into FileUtils.getInteractiveCacheDir/<zip name minus extension>,
 * where InteractiveActivity finds its index.html.
 */
public class ArchiveUtil {

    /**
     * Throws when the zip's md5 is not the given one, or the zip cannot be read or written out.
     */
    public static void unzip(String zipPath, String md5) throws IOException {
        File zip = new File(zipPath);
        String actual = Md5Util.getFileMd5(zip);
        // The comparison ignores case because Md5Util gives lower-case hex. A null result from an
        // unreadable file counts as a mismatch, so nothing is unpacked.
        if (actual == null || !actual.equalsIgnoreCase(md5)) {
            throw new IOException("md5 mismatch: " + zipPath);
        }
        String name = zip.getName();
        int dot = name.lastIndexOf('.');
        File dir = new File(FileUtils.getInteractiveCacheDir(KlevinSdk.getInstance().getContext()),
                dot > 0 ? name.substring(0, dot) : name);
        // Deleting first keeps files from an earlier unpack under the same name from lingering.
        FileUtils.deleteFile(dir);
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[16 * 1024];
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created here because a file entry may come before, or without, its
                // directory entry.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // read returns -1 at the end of the current entry, not of the whole zip, so
                    // each file gets only its own bytes.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
