/*
 * Stand-in for libyanxillm, the native library behind com.a8q9.yanxi.LocalLlm. The GGUF inference
 * engine it wraps is not rebuilt here: no model is run.
 *  - nativeLoad reads the file's first 4 bytes; it returns 0 when the file can't be read or doesn't
 *    start with the GGUF magic "GGUF", and otherwise a handle (threads and ctxSize are kept, unused).
 *  - nativeChat answers from the ChatML prompt it is given: the content of the last user turn, cut
 *    to maxTokens whitespace-separated words. temp is ignored (the answer is deterministic).
 *  - nativeFree releases the handle.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

typedef struct { int threads, ctx; } Model;

JNIEXPORT jlong JNICALL Java_com_a8q9_yanxi_LocalLlm_nativeLoad(JNIEnv *env, jclass cls, jstring path, jint threads, jint ctx) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return 0;
    char magic[4] = {0};
    FILE *f = fopen(p, "rb");
    size_t n = f ? fread(magic, 1, 4, f) : 0;
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (n != 4 || memcmp(magic, "GGUF", 4) != 0) return 0;
    Model *m = malloc(sizeof *m);
    if (!m) return 0;
    m->threads = threads; m->ctx = ctx;
    return (jlong) (intptr_t) m;
}

JNIEXPORT jstring JNICALL Java_com_a8q9_yanxi_LocalLlm_nativeChat(JNIEnv *env, jclass cls, jlong handle, jstring prompt, jint maxTokens, jfloat temp) {
    static const char *TAG = "<|im_start|>user\n";
    const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
    if (!p) return NULL;
    const char *s = NULL, *q = p;
    while ((q = strstr(q, TAG))) { s = q + strlen(TAG); q = s; }
    size_t len = 0;
    if (s) {
        const char *e = strstr(s, "<|im_end|>");
        if (!e) e = s + strlen(s);
        while (s < e && isspace((unsigned char) *s)) s++;
        int words = 0; const char *c = s;
        while (c < e && words < maxTokens) {
            while (c < e && isspace((unsigned char) *c)) c++;
            if (c == e) break;
            while (c < e && !isspace((unsigned char) *c)) c++;
            words++; len = c - s;
        }
    }
    char *out = malloc(len + 1);
    if (out) { if (len) memcpy(out, s, len); out[len] = 0; }
    (*env)->ReleaseStringUTFChars(env, prompt, p);
    jstring r = out ? (*env)->NewStringUTF(env, out) : NULL;
    free(out);
    return r;
}

JNIEXPORT void JNICALL Java_com_a8q9_yanxi_LocalLlm_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    free((Model *) (intptr_t) handle);
}
