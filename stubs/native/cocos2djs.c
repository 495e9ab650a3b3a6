/*
 * Stand-in for the Cocos2d-x engine's native library libcocos2djs (served by no registry).
 * It implements the native methods of com.cocos.game.JNI and com.cocos.game.VConsole plainly:
 * each call is handed, with its arguments, to the Java engine stand-in
 * org.cocos2dx.lib.NativeCalls.record(String, Object[]), which keeps it as the game's script
 * would have received it. Beyond that:
 *  - nativeSetAppEnv keeps the game's temp directory (_rt_file_user_temp_path);
 *  - nativeCopyFileToTmp copies a file into that directory and returns the copy's path;
 *  - nativeExit ends the game the way the engine does, through Cocos2dxHelper.endApplication();
 *  - nativeOnRunScript answers that no script ran: there is no script engine here;
 *  - VConsole.nativeGetLogs returns the console lines NativeCalls printed since the last call.
 * build-res.sh builds it with gcc into target/native/libcocos2djs.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char tempDir[4096];


static jobject boxInt(JNIEnv *env, jint v) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, c, m, v);
}

static jobject boxLong(JNIEnv *env, jlong v) {
    jclass c = (*env)->FindClass(env, "java/lang/Long");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", "(J)Ljava/lang/Long;");
    return (*env)->CallStaticObjectMethod(env, c, m, v);
}

static jobject boxFloat(JNIEnv *env, jfloat v) {
    jclass c = (*env)->FindClass(env, "java/lang/Float");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", "(F)Ljava/lang/Float;");
    return (*env)->CallStaticObjectMethod(env, c, m, (jdouble) v);
}

static jobject boxBoolean(JNIEnv *env, jboolean v) {
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", "(Z)Ljava/lang/Boolean;");
    return (*env)->CallStaticObjectMethod(env, c, m, v);
}

/* Hands name and the n arguments in args to NativeCalls.record. */
static void record(JNIEnv *env, const char *name, int n, jobject *args) {
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray array = (*env)->NewObjectArray(env, n, objectClass, NULL);
    int i;
    for (i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, array, i, args[i]);
    }
    jclass calls = (*env)->FindClass(env, "org/cocos2dx/lib/NativeCalls");
    jmethodID m = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, calls, m, (*env)->NewStringUTF(env, name), array);
}

/* ---- com.cocos.game.JNI ---- */

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeSetClassLoaderFrom(JNIEnv *env, jclass cls, jobject loader) {
    jobject args[] = {loader};
    record(env, "nativeSetClassLoaderFrom", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeSetAppEnv(JNIEnv *env, jclass cls, jobjectArray strings) {
    jsize n = (*env)->GetArrayLength(env, strings);
    jsize i;
    /* The arguments are key/value pairs. */
    for (i = 0; i + 1 < n; i += 2) {
        jstring key = (jstring) (*env)->GetObjectArrayElement(env, strings, i);
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, strings, i + 1);
        if (key == NULL || value == NULL) {
            continue;
        }
        const char *k = (*env)->GetStringUTFChars(env, key, NULL);
        if (strcmp(k, "_rt_file_user_temp_path") == 0) {
            const char *v = (*env)->GetStringUTFChars(env, value, NULL);
            snprintf(tempDir, sizeof(tempDir), "%s", v);
            (*env)->ReleaseStringUTFChars(env, value, v);
        }
        (*env)->ReleaseStringUTFChars(env, key, k);
    }
    jobject args[] = {strings};
    record(env, "nativeSetAppEnv", 1, args);
}

JNIEXPORT jstring JNICALL Java_com_cocos_game_JNI_nativeCopyFileToTmp(JNIEnv *env, jclass cls, jstring absFilePath) {
    jobject args[] = {absFilePath};
    record(env, "nativeCopyFileToTmp", 1, args);

    const char *src = (*env)->GetStringUTFChars(env, absFilePath, NULL);
    const char *base = strrchr(src, '/');
    char dst[4096 + 256];
    snprintf(dst, sizeof(dst), "%s/%s", tempDir, base != NULL ? base + 1 : src);

    jstring result = NULL;
    FILE *in = fopen(src, "rb");
    if (in != NULL) {
        FILE *out = fopen(dst, "wb");
        if (out != NULL) {
            char buffer[8192];
            size_t count;
            int ok = 1;
            while ((count = fread(buffer, 1, sizeof(buffer), in)) > 0) {
                if (fwrite(buffer, 1, count, out) != count) {
                    ok = 0;
                    break;
                }
            }
            if (fclose(out) != 0) {
                ok = 0;
            }
            if (ok && !ferror(in)) {
                result = (*env)->NewStringUTF(env, dst);
            }
        }
        fclose(in);
    }
    (*env)->ReleaseStringUTFChars(env, absFilePath, src);
    return result;
}

/*
 * Each core the app installs is loaded from its own path, so one JVM that runs the app several
 * times holds several copies of this library, and links each native method to whichever copy it
 * finds first. The two methods that share tempDir are bound to the copy just loaded: the engine
 * that runs next.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    JNINativeMethod methods[] = {
        {"nativeSetAppEnv", "([Ljava/lang/String;)V", (void *) Java_com_cocos_game_JNI_nativeSetAppEnv},
        {"nativeCopyFileToTmp", "(Ljava/lang/String;)Ljava/lang/String;",
                (void *) Java_com_cocos_game_JNI_nativeCopyFileToTmp},
    };
    jclass jni = (*env)->FindClass(env, "com/cocos/game/JNI");
    if (jni == NULL || (*env)->RegisterNatives(env, jni, methods, 2) != 0) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeExit(JNIEnv *env, jclass cls) {
    record(env, "nativeExit", 0, NULL);
    jclass helper = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxHelper");
    jmethodID m = (*env)->GetStaticMethodID(env, helper, "endApplication", "()V");
    (*env)->CallStaticVoidMethod(env, helper, m);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeStartThreadForJavaStackTrace(JNIEnv *env, jclass cls) {
    record(env, "nativeStartThreadForJavaStackTrace", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnAudioInterrupted(JNIEnv *env, jclass cls) {
    record(env, "nativeOnAudioInterrupted", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnAudioInterruptedEnd(JNIEnv *env, jclass cls) {
    record(env, "nativeOnAudioInterruptedEnd", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnGetUserInfo(JNIEnv *env, jclass cls, jint errorCode, jstring message) {
    jobject args[] = {boxInt(env, errorCode), message};
    record(env, "nativeOnGetUserInfo", 2, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnAuthorize(JNIEnv *env, jclass cls, jstring name, jstring message, jstring extra) {
    jobject args[] = {name, message, extra};
    record(env, "nativeOnAuthorize", 3, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnOpenSetting(JNIEnv *env, jclass cls, jint code, jstring message) {
    jobject args[] = {boxInt(env, code), message};
    record(env, "nativeOnOpenSetting", 2, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnGetSetting(JNIEnv *env, jclass cls, jint code, jstring message) {
    jobject args[] = {boxInt(env, code), message};
    record(env, "nativeOnGetSetting", 2, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnGetLocation(JNIEnv *env, jclass cls, jstring location) {
    jobject args[] = {location};
    record(env, "nativeOnGetLocation", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnNetworkStatusChange(JNIEnv *env, jclass cls, jstring networkType) {
    jobject args[] = {networkType};
    record(env, "nativeOnNetworkStatusChange", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnGetClipboardData(JNIEnv *env, jclass cls, jstring text) {
    jobject args[] = {text};
    record(env, "nativeOnGetClipboardData", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnCompassChangeData(JNIEnv *env, jclass cls, jfloat data) {
    jobject args[] = {boxFloat(env, data)};
    record(env, "nativeOnCompassChangeData", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnAccelerometer(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    jobject args[] = {boxFloat(env, x), boxFloat(env, y), boxFloat(env, z)};
    record(env, "nativeOnAccelerometer", 3, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnGetApiVersionComplete(JNIEnv *env, jclass cls, jstring apiName, jint version) {
    jobject args[] = {apiName, boxInt(env, version)};
    record(env, "nativeOnGetApiVersionComplete", 2, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnChooseImageComplete(JNIEnv *env, jclass cls, jstring result) {
    jobject args[] = {result};
    record(env, "nativeOnChooseImageComplete", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnSaveImageComplete(JNIEnv *env, jclass cls, jboolean result) {
    jobject args[] = {boxBoolean(env, result)};
    record(env, "nativeOnSaveImageComplete", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnPreviewImageComplete(JNIEnv *env, jclass cls, jboolean success) {
    jobject args[] = {boxBoolean(env, success)};
    record(env, "nativeOnPreviewImageComplete", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnLoadSubpackageComplete(JNIEnv *env, jclass cls, jstring name, jstring message) {
    jobject args[] = {name, message};
    record(env, "nativeOnLoadSubpackageComplete", 2, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnLoadSubpackageProgressUpdate(JNIEnv *env, jclass cls, jlong progress, jlong total) {
    jobject args[] = {boxLong(env, progress), boxLong(env, total)};
    record(env, "nativeOnLoadSubpackageProgressUpdate", 2, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeExecuteAudioEngineStreamPreparedCallback(JNIEnv *env, jclass cls,
        jint id, jboolean result, jboolean user, jfloat duration, jint audioId, jstring path) {
    jobject args[] = {boxInt(env, id), boxBoolean(env, result), boxBoolean(env, user), boxFloat(env, duration),
                      boxInt(env, audioId), path};
    record(env, "nativeExecuteAudioEngineStreamPreparedCallback", 6, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeExecuteAudioEngineStreamCallback(JNIEnv *env, jclass cls, jint id, jint index) {
    jobject args[] = {boxInt(env, id), boxInt(env, index)};
    record(env, "nativeExecuteAudioEngineStreamCallback", 2, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeExecuteAudioEngineStreamErrorCallback(JNIEnv *env, jclass cls,
        jint id, jint what, jint extra, jstring detailMsg) {
    jobject args[] = {boxInt(env, id), boxInt(env, what), boxInt(env, extra), detailMsg};
    record(env, "nativeExecuteAudioEngineStreamErrorCallback", 4, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnUpdateEditBoxText(JNIEnv *env, jclass cls, jboolean editing) {
    jobject args[] = {boxBoolean(env, editing)};
    record(env, "nativeOnUpdateEditBoxText", 1, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnCallCustomCommandComplete(JNIEnv *env, jclass cls,
        jobject data, jint callbackId, jboolean result, jstring message) {
    jobject args[] = {data, boxInt(env, callbackId), boxBoolean(env, result), message};
    record(env, "nativeOnCallCustomCommandComplete", 4, args);
}

JNIEXPORT void JNICALL Java_com_cocos_game_JNI_nativeOnRunScript(JNIEnv *env, jclass cls, jstring script, jobject listener) {
    jobject args[] = {script, listener};
    record(env, "nativeOnRunScript", 2, args);
    /* No script engine runs here, so the script's listener is told it failed. */
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "_onJniRunScriptComplete",
            "(Ljava/lang/Object;ZLjava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, m, listener, JNI_FALSE, NULL, NULL,
            (*env)->NewStringUTF(env, "no script engine in the engine stand-in"));
}

/* ---- com.cocos.game.VConsole ---- */

JNIEXPORT void JNICALL Java_com_cocos_game_VConsole_nativeOnSetEnableVConsole(JNIEnv *env, jclass cls) {
    record(env, "nativeOnSetEnableVConsole", 0, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_cocos_game_VConsole_nativeGetLogs(JNIEnv *env, jclass cls) {
    jclass calls = (*env)->FindClass(env, "org/cocos2dx/lib/NativeCalls");
    jmethodID m = (*env)->GetStaticMethodID(env, calls, "takeLogs", "()[Ljava/lang/String;");
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, calls, m);
}
