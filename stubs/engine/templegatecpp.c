/*
 * Stand-in for the game engine, libtemplegatecpp.so, which is not rebuilt here: it draws nothing and
 * runs no game. It implements every native method of the game's Java classes, prints what it
 * receives on System.out ("engine: ..."), and answers nativeGetWord(id) with line id (from 0) of
 * words.txt in the resource path, which it asks of Bridge.getResPath as the engine does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char resName[256] = "";

static void say(JNIEnv *env, const char *fmt, ...)
{
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, buf));
}

static void sayString(JNIEnv *env, const char *what, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    say(env, "engine: %s %s", what, c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoGLSurfaceView_nativeSetString(JNIEnv *env, jclass c, jstring key, jstring value)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    say(env, "engine: nativeSetString %s %s", k, v);
    if (strcmp(k, "path") == 0) snprintf(resName, sizeof resName, "%s", v);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoGLSurfaceView_nativePause(JNIEnv *env, jclass c)
{
    say(env, "engine: nativePause");
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoGLSurfaceView_nativeResume(JNIEnv *env, jclass c)
{
    say(env, "engine: nativeResume");
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoGLSurfaceView_nativeKeyDown(JNIEnv *env, jclass c, jint key)
{
    say(env, "engine: nativeKeyDown %d", key);
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoGLSurfaceView_nativeKeyUp(JNIEnv *env, jclass c, jint key)
{
    say(env, "engine: nativeKeyUp %d", key);
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoGLSurfaceView_nativeKeyRock(JNIEnv *env, jclass c, jint x, jint y)
{
    say(env, "engine: nativeKeyRock %d %d", x, y);
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_AInputConnection_nativeSetInputString(JNIEnv *env, jclass c, jstring text)
{
    sayString(env, "nativeSetInputString", text);
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoRenderer_nativeResize(JNIEnv *env, jclass c, jint w, jint h)
{
    say(env, "engine: nativeResize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoRenderer_nativeRender(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoRenderer_nativeDone(JNIEnv *env, jclass c)
{
    say(env, "engine: nativeDone");
}

JNIEXPORT void JNICALL Java_com_calnetec_templegate_DemoRenderer_nativeSendRecordData(JNIEnv *env, jclass c, jbyteArray data)
{
    say(env, "engine: nativeSendRecordData %d", data ? (int) (*env)->GetArrayLength(env, data) : -1);
}

JNIEXPORT jstring JNICALL Java_com_calnetec_templegate_DemoRenderer_nativeGetWord(JNIEnv *env, jclass c, jint id)
{
    char line[1024] = "", file[1024] = "";
    jclass bridge = (*env)->FindClass(env, "com/calnetec/templegate/Bridge");
    jmethodID getResPath = (*env)->GetStaticMethodID(env, bridge, "getResPath", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (*env)->CallStaticObjectMethod(env, bridge, getResPath, (*env)->NewStringUTF(env, resName));
    if (path) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        snprintf(file, sizeof file, "%swords.txt", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    FILE *f = fopen(file, "r");
    for (int i = 0; f && fgets(line, sizeof line, f); i++) {
        if (i == id) break;
        line[0] = 0;
    }
    if (f) fclose(f);
    line[strcspn(line, "\r\n")] = 0;
    say(env, "engine: nativeGetWord %d %s", id, line);
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT void JNICALL Java_com_daldavan_tgusa_MainActivity_nativeGoogleIapOrder(JNIEnv *env, jclass c, jstring orgin, jstring sign)
{
    sayString(env, "nativeGoogleIapOrder", orgin);
    sayString(env, "nativeGoogleIapOrder sign", sign);
}
