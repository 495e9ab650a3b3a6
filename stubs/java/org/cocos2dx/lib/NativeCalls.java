/*
 * Stand-in for the Cocos2d-x engine's script side: the native stand-in (stubs/native/cocos2djs.c,
 * libcocos2djs) hands every call it receives from the runtime to record(), which keeps it, in
 * order, as the game would have received it, and prints one console line for it, which the
 * vConsole pulls with VConsole.nativeGetLogs().
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class NativeCalls {

    /** One call into the native side: the native method's name and its arguments, boxed. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private static final List<String> logs = new ArrayList<>();

    /** Called from the native side. */
    static void record(String name, Object[] args) {
        calls.add(new Call(name, args));
        synchronized (logs) {
            logs.add("console.log(\"[engine] " + name + "\")");
        }
    }

    /** Called from the native side: the console lines printed since the last call. */
    static String[] takeLogs() {
        synchronized (logs) {
            String[] lines = logs.toArray(new String[logs.size()]);
            logs.clear();
            return lines;
        }
    }
}
