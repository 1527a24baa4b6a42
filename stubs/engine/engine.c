/*
 * STAND-IN for the game's native engine (libgame.so) and its two companion libraries
 * (liboacroute.so, libmaintenance_notice.so), which are not rebuilt here. It gives a JNI body to
 * every native method the Java side declares. It stands on its login screen, can always be
 * interrupted and has no billing flow active; every other call does nothing. When OAC_ENGINE_LOG
 * names a file, each call appends one line to it: the method's name and its arguments.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logcall(const char *format, ...) {
    const char *path = getenv("OAC_ENGINE_LOG");
    if (path == NULL || *path == 0) return;
    FILE *file = fopen(path, "a");
    if (file == NULL) return;
    va_list args;
    va_start(args, format);
    vfprintf(file, format, args);
    va_end(args);
    fputc('\n', file);
    fclose(file);
}

#define FN(cls, name) JNICALL Java_com_quarinix_oac_##cls##_##name

/* Game */
JNIEXPORT void FN(Game, setDataPath)(JNIEnv *env, jclass c, jstring path) {
    const char *value = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    logcall("setDataPath %s", value ? value : "null");
    if (value) (*env)->ReleaseStringUTFChars(env, path, value);
}
JNIEXPORT void FN(Game, nativeInit)(JNIEnv *env, jclass c) { logcall("Game.nativeInit"); }
JNIEXPORT void FN(Game, nativeTouchPressed)(JNIEnv *env, jobject o, jint x, jint y, jint id) { logcall("nativeTouchPressed %d %d %d", x, y, id); }
JNIEXPORT void FN(Game, nativeTouchMoved)(JNIEnv *env, jobject o, jint x, jint y, jint id) { logcall("nativeTouchMoved %d %d %d", x, y, id); }
JNIEXPORT void FN(Game, nativeTouchReleased)(JNIEnv *env, jobject o, jint x, jint y, jint id) { logcall("nativeTouchReleased %d %d %d", x, y, id); }
JNIEXPORT void FN(Game, nativeTouchPadPressed)(JNIEnv *env, jobject o, jint x, jint y, jint id) { logcall("nativeTouchPadPressed %d %d %d", x, y, id); }
JNIEXPORT void FN(Game, nativeTouchPadMoved)(JNIEnv *env, jobject o, jint x, jint y, jint id) { logcall("nativeTouchPadMoved %d %d %d", x, y, id); }
JNIEXPORT void FN(Game, nativeTouchPadReleased)(JNIEnv *env, jobject o, jint x, jint y, jint id) { logcall("nativeTouchPadReleased %d %d %d", x, y, id); }
JNIEXPORT jboolean FN(Game, processTouchpadAsPointer)(JNIEnv *env, jclass c, jint type, jobject root, jboolean intervals) {
    logcall("processTouchpadAsPointer %d %d", type, intervals);
    return JNI_FALSE;
}
JNIEXPORT void FN(Game, nativeAccelerometer)(JNIEnv *env, jobject o, jfloat x, jfloat y, jfloat z) { logcall("nativeAccelerometer %.2f %.2f %.2f", x, y, z); }
JNIEXPORT void FN(Game, nativeSetOnKeyDown)(JNIEnv *env, jclass c, jint key) { logcall("nativeSetOnKeyDown %d", key); }
JNIEXPORT void FN(Game, nativeSetOnKeyUp)(JNIEnv *env, jclass c, jint key) { logcall("nativeSetOnKeyUp %d", key); }
JNIEXPORT jint FN(Game, nativeIsActiveInAppBilling)(JNIEnv *env, jobject o) { logcall("nativeIsActiveInAppBilling"); return 0; }
JNIEXPORT void FN(Game, nativeResetActiveInAppBilling)(JNIEnv *env, jobject o) { logcall("nativeResetActiveInAppBilling"); }
JNIEXPORT jint FN(Game, nativeCanInterrupt)(JNIEnv *env, jobject o) { logcall("nativeCanInterrupt"); return 1; }
JNIEXPORT void FN(Game, nativeEnd)(JNIEnv *env, jobject o) { logcall("nativeEnd"); }
JNIEXPORT void FN(Game, nativeOrientation)(JNIEnv *env, jobject o, jfloat a, jfloat b, jfloat c) { logcall("nativeOrientation %.2f %.2f %.2f", a, b, c); }
JNIEXPORT void FN(Game, nativeSetOrientation)(JNIEnv *env, jobject o, jboolean b) { logcall("nativeSetOrientation %d", b); }

/* GameRenderer */
JNIEXPORT void FN(GameRenderer, nativeSetLostContext)(JNIEnv *env, jclass c) { logcall("nativeSetLostContext"); }
JNIEXPORT void FN(GameRenderer, nativeDestroy)(JNIEnv *env, jclass c) { logcall("nativeDestroy"); }
JNIEXPORT void FN(GameRenderer, nativeInit)(JNIEnv *env, jobject o) { logcall("GameRenderer.nativeInit"); }
JNIEXPORT void FN(GameRenderer, nativeStart)(JNIEnv *env, jclass c, jint mode, jint w, jint h, jint lang) { logcall("nativeStart %d %d %d %d", mode, w, h, lang); }
JNIEXPORT void FN(GameRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { logcall("nativeResize %d %d", w, h); }
JNIEXPORT void FN(GameRenderer, nativeRender)(JNIEnv *env, jclass c) { logcall("nativeRender"); }
JNIEXPORT void FN(GameRenderer, onKeyboardFinish)(JNIEnv *env, jclass c) { logcall("onKeyboardFinish"); }

/* GameGLSurfaceView */
JNIEXPORT void FN(GameGLSurfaceView, nativeResume)(JNIEnv *env, jobject o) { logcall("nativeResume"); }
JNIEXPORT void FN(GameGLSurfaceView, nativePause)(JNIEnv *env, jobject o) { logcall("nativePause"); }

/* GLUtils.Device */
JNIEXPORT void FN(GLUtils_Device, nativeInit)(JNIEnv *env, jclass c) { logcall("Device.nativeInit"); }

/* RouteUi and MaintenanceNotice: the engine stands on its login screen. */
JNIEXPORT jboolean FN(RouteUi, nativeLoginVisible)(JNIEnv *env, jclass c) { logcall("nativeLoginVisible"); return JNI_TRUE; }
JNIEXPORT jboolean FN(MaintenanceNotice, nativeIsLoginVisible)(JNIEnv *env, jclass c) { logcall("nativeIsLoginVisible"); return JNI_TRUE; }
