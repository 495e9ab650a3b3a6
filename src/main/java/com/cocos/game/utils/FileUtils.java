/*
 * Small file helpers: making a directory tree with a check afterwards, and copying one file's
 * bytes over another.
 */
package com.cocos.game.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    /** Creates the directory with its parents; throws when it is not a directory afterwards. */
    public static void ensureDirectory(File dir) throws IOException {
        // mkdirs answers false when someone else created the directory first, so isDirectory is
        // checked again before failing; a plain file at dir fails.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create directory: " + dir.getAbsolutePath());
        }
    }

    /** Copies src over dst. */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Copies in 8 KB chunks; the nested finally blocks close the output, then the
                // input, even when a read or write throws.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
