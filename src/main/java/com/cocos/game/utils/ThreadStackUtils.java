/*
 * Returns the current stack of a live thread, found by name, as text with one frame per line. It
 * returns null when the name is empty, when no thread matches or when no trace is available.
 */
package com.cocos.game.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

public final class ThreadStackUtils {

    public static String getThreadStackTrace(final String threadName) {
        if (!TextUtils.isEmpty(threadName)) {
            Set<Thread> allThreadsSet = Thread.getAllStackTraces().keySet();
            Thread[] allThreads = allThreadsSet.toArray(new Thread[allThreadsSet.size()]);
            Thread target = null;
            for (Thread thread : allThreads) {
                // The match is exact and case-sensitive. If several threads share the name, the
                // first in the set's iteration order is used.
                if (threadName.equals(thread.getName())) {
                    target = thread;
                    break;
                }
            }
            if (target != null) {
                // The trace is read fresh from the thread, so it can differ from the snapshot
                // taken by getAllStackTraces. An empty trace yields an empty string.
                StackTraceElement[] traces = target.getStackTrace();
                if (traces != null) {
                    StringWriter strWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(strWriter);
                    for (StackTraceElement trace : traces) {
                        printWriter.println(trace);
                    }
                    String trace = strWriter.toString();
                    printWriter.close();
                    try{
                        strWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return trace;
                }
            }
        }
        return null;
    }
}
