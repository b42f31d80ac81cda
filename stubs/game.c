/*
 * Stand-in for the native game engine (libgame), which is not part of this repository.
 * It exports every native method of biz.gallelor.game.Native and only reports what it receives:
 * each call writes one line, its name and its arguments, to standard error and, when GAME_LOG
 * names a file, appends the same line there. Byte arrays are written as text, null as null,
 * other arrays by their values.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    FILE *out;
    char *text;
    size_t size;
} Line;

static void begin(Line *line, const char *name) {
    line->out = open_memstream(&line->text, &line->size);
    fputs(name, line->out);
}

static void end(Line *line) {
    fputc('\n', line->out);
    fclose(line->out);
    fputs(line->text, stderr);
    const char *path = getenv("GAME_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        fputs(line->text, log);
        fclose(log);
    }
    free(line->text);
}

static void number(Line *line, double value) {
    fprintf(line->out, " %g", value);
}

static void text(Line *line, JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    fputs(chars, line->out);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void string(Line *line, JNIEnv *env, jstring value) {
    fputc(' ', line->out);
    if (value)
        text(line, env, value);
    else
        fputs("null", line->out);
}

static void bytes(Line *line, JNIEnv *env, jbyteArray value) {
    if (!value) {
        fputs(" null", line->out);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    jbyte *data = (*env)->GetByteArrayElements(env, value, NULL);
    fputc(' ', line->out);
    fwrite(data, 1, length, line->out);
    (*env)->ReleaseByteArrayElements(env, value, data, JNI_ABORT);
}

static jstring describe(JNIEnv *env, jobject value) {
    jclass type = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, type, "toString", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, type);
    return value ? (*env)->CallObjectMethod(env, value, toString) : NULL;
}

static void object(Line *line, JNIEnv *env, jobject value) {
    jstring description = describe(env, value);
    string(line, env, description);
    (*env)->DeleteLocalRef(env, description);
}

/* Writes a number array as [a,b,...]. */
#define NUMBERS(name, arrayType, type, get, release, format) \
static void name(Line *line, JNIEnv *env, arrayType value) { \
    if (!value) { \
        fputs(" null", line->out); \
        return; \
    } \
    jsize length = (*env)->GetArrayLength(env, value); \
    type *data = (*env)->get(env, value, NULL); \
    fputs(" [", line->out); \
    for (jsize i = 0; i < length; i++) \
        fprintf(line->out, i ? "," format : format, data[i]); \
    fputc(']', line->out); \
    (*env)->release(env, value, data, JNI_ABORT); \
}

NUMBERS(ints, jintArray, jint, GetIntArrayElements, ReleaseIntArrayElements, "%d")
NUMBERS(floats, jfloatArray, jfloat, GetFloatArrayElements, ReleaseFloatArrayElements, "%g")

static void objects(Line *line, JNIEnv *env, jobjectArray value) {
    if (!value) {
        fputs(" null", line->out);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    fputs(" [", line->out);
    for (jsize i = 0; i < length; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, value, i);
        jstring description = describe(env, item);
        if (i)
            fputc(',', line->out);
        if (description)
            text(line, env, description);
        else
            fputs("null", line->out);
        (*env)->DeleteLocalRef(env, description);
        (*env)->DeleteLocalRef(env, item);
    }
    fputc(']', line->out);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_biz_gallelor_game_Native_##name

NATIVE(void, init)(JNIEnv *env, jclass c, jstring apk, jstring storage) {
    Line line;
    begin(&line, "init");
    string(&line, env, apk);
    string(&line, env, storage);
    end(&line);
}

static void plain(const char *name) {
    Line line;
    begin(&line, name);
    end(&line);
}

static void count(const char *name, int value) {
    Line line;
    begin(&line, name);
    number(&line, value);
    end(&line);
}

NATIVE(void, signinCB)(JNIEnv *env, jclass c, jint result) { count("signinCB", result); }
NATIVE(void, videoCB)(JNIEnv *env, jclass c, jint display) { count("videoCB", display); }
NATIVE(void, render)(JNIEnv *env, jclass c) { plain("render"); }
NATIVE(void, resume)(JNIEnv *env, jclass c) { plain("resume"); }
NATIVE(void, pause)(JNIEnv *env, jclass c) { plain("pause"); }
NATIVE(void, free)(JNIEnv *env, jclass c) { plain("free"); }
NATIVE(void, keyBack)(JNIEnv *env, jclass c) { plain("keyBack"); }
NATIVE(void, windowFocusChanged)(JNIEnv *env, jclass c, jint hasFocus) { count("windowFocusChanged", hasFocus); }

NATIVE(void, key)(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y) {
    Line line;
    begin(&line, "key");
    number(&line, action);
    number(&line, x);
    number(&line, y);
    end(&line);
}

NATIVE(void, keyMulti)(JNIEnv *env, jclass c, jint action, jint n, jintArray index, jfloatArray x, jfloatArray y) {
    Line line;
    begin(&line, "keyMulti");
    number(&line, action);
    number(&line, n);
    ints(&line, env, index);
    floats(&line, env, x);
    floats(&line, env, y);
    end(&line);
}

NATIVE(void, resize)(JNIEnv *env, jclass c, jint width, jint height) {
    Line line;
    begin(&line, "resize");
    number(&line, width);
    number(&line, height);
    end(&line);
}

NATIVE(void, cloudCB)(JNIEnv *env, jclass c, jint mode, jbyteArray data) {
    Line line;
    begin(&line, "cloudCB");
    number(&line, mode);
    bytes(&line, env, data);
    end(&line);
}

NATIVE(jstring, id)(JNIEnv *env, jclass c) {
    plain("id");
    return (*env)->NewStringUTF(env, "");
}

NATIVE(jboolean, purchaseCB)(JNIEnv *env, jclass c, jint state, jstring productId, jstring token, jobject purchase) {
    Line line;
    begin(&line, "purchaseCB");
    number(&line, state);
    string(&line, env, productId);
    string(&line, env, token);
    object(&line, env, purchase);
    end(&line);
    return state == 0;
}

NATIVE(jstring, purchaseCheck)(JNIEnv *env, jclass c, jstring productId, jstring token) {
    Line line;
    begin(&line, "purchaseCheck");
    string(&line, env, productId);
    string(&line, env, token);
    end(&line);
    return (*env)->NewStringUTF(env, "");
}

NATIVE(void, searchCB)(JNIEnv *env, jclass c, jbyteArray data, jobjectArray args) {
    Line line;
    begin(&line, "searchCB");
    bytes(&line, env, data);
    objects(&line, env, args);
    end(&line);
}

NATIVE(void, nativeXMLParserCB)(JNIEnv *env, jclass c, jint type, jbyteArray name, jbyteArray text) {
    Line line;
    begin(&line, "nativeXMLParserCB");
    number(&line, type);
    bytes(&line, env, name);
    bytes(&line, env, text);
    end(&line);
}
