package com.norvarel.open.qbase.videoplayer.cache;

import android.content.Context;

import java.io.File;

/**
 * Where the video player keeps its cache: a folder in the app's cache directory.
 */
public class VideoCacheUtil {
    private static final String DIR_NAME = "video_cache";

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), DIR_NAME);
    }
}
