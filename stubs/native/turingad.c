/*
 * Stand-in for the native library turingad, which can't be had: a plain JNI library with only the
 * two native methods the Java code calls, and no encryption. a packs the request map into
 * "key=value" lines (request bytes under key 1); b unpacks an answer in the same form into the
 * array it gets, key 102 as an Integer and the others as Strings. An answer line that is not
 * "number=value" sets error code -1 under key 0, where ParamUtils reads it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static void put(JNIEnv *env, jobject array, jint key, jobject value) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, array), "put", "(ILjava/lang/Object;)V");
    (*env)->CallVoidMethod(env, array, m, key, value);
}

static jobject box(JNIEnv *env, jint value) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

static void append(char **buf, size_t *len, size_t *cap, JNIEnv *env, jstring s) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    size_t n = strlen(chars);
    if (*len + n + 2 > *cap) {
        *cap = (*len + n + 2) * 2;
        *buf = realloc(*buf, *cap);
    }
    memcpy(*buf + *len, chars, n);
    *len += n;
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT jobject JNICALL Java_com_tencent_turingfd_sdk_ams_ad_TuringDIDService_00024aa_a(
        JNIEnv *env, jclass cls, jobject out, jobject context, jobject map, jint feature) {
    if (out == NULL || map == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "request map");
        return NULL;
    }
    jclass mapc = (*env)->FindClass(env, "java/util/Map");
    jclass entryc = (*env)->FindClass(env, "java/util/Map$Entry");
    jclass iterc = (*env)->FindClass(env, "java/util/Iterator");
    jobject set = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mapc, "entrySet", "()Ljava/util/Set;"));
    jobject it = (*env)->CallObjectMethod(env, set,
            (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Set"), "iterator", "()Ljava/util/Iterator;"));
    jmethodID hasNext = (*env)->GetMethodID(env, iterc, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, iterc, "next", "()Ljava/lang/Object;");
    jmethodID getKey = (*env)->GetMethodID(env, entryc, "getKey", "()Ljava/lang/Object;");
    jmethodID getValue = (*env)->GetMethodID(env, entryc, "getValue", "()Ljava/lang/Object;");
    size_t len = 0, cap = 256;
    char *buf = malloc(cap);
    while ((*env)->CallBooleanMethod(env, it, hasNext)) {
        jobject entry = (*env)->CallObjectMethod(env, it, next);
        jstring key = (*env)->CallObjectMethod(env, entry, getKey);
        jstring value = (*env)->CallObjectMethod(env, entry, getValue);
        append(&buf, &len, &cap, env, key);
        buf[len++] = '=';
        append(&buf, &len, &cap, env, value);
        buf[len++] = '\n';
        (*env)->DeleteLocalRef(env, entry);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) buf);
    free(buf);
    put(env, out, 1, bytes);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_tencent_turingfd_sdk_ams_ad_TuringDIDService_00024aa_b(
        JNIEnv *env, jclass cls, jobject out, jbyteArray answer) {
    if (out == NULL || answer == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "answer");
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, answer);
    char *text = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, answer, 0, n, (jbyte *) text);
    text[n] = '\0';
    char *line = text;
    while (*line) {
        char *end = strchr(line, '\n');
        if (end) *end = '\0';
        char *eq = strchr(line, '=');
        size_t keylen = eq ? (size_t) (eq - line) : 0;
        if (*line && (keylen == 0 || strspn(line, "0123456789") != keylen)) {
            put(env, out, 0, box(env, -1));
            break;
        }
        if (*line) {
            jint key = atoi(line);
            jobject value = key == 102 ? box(env, atoi(eq + 1)) : (jobject) (*env)->NewStringUTF(env, eq + 1);
            put(env, out, key, value);
            (*env)->DeleteLocalRef(env, value);
        }
        if (!end) break;
        line = end + 1;
    }
    free(text);
    return out;
}
