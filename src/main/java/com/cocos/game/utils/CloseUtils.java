/*
 * Close helpers for the stream, zip and channel types used by this package. A null argument is
 * ignored. Any exception thrown by close is logged under the tag TryCloseUtils and is not
 * propagated, so these helpers can sit in finally blocks without hiding an earlier error.
 */
package com.cocos.game.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipFile;

final class CloseUtils {

    public static void closeQuietly(InputStream inputStream) {
        if (null != inputStream) {
            try {
                // Catching Exception rather than IOException also swallows runtime errors thrown
                // by close.
                inputStream.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }

    public static void closeQuietly(OutputStream outputStream) {
        if (null != outputStream) {
            try {
                outputStream.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }

    public static void closeQuietly(ZipFile zipFile) {
        if (null != zipFile) {
            try {
                zipFile.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }

    public static void closeQuietly(FileChannel channel) {
        if (null != channel) {
            try {
                channel.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }
}
