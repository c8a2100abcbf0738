/*
 * Binds the native yanxillm library, which is loaded when the class initialises; nativeLoad
 * returns a handle that nativeChat and nativeFree take.
 */
package com.a8q9.yanxi;

/** 本地模型 JNI 入口（libyanxillm.so） */
final class LocalLlm {
    static native long nativeLoad(String modelPath, int threads, int ctxSize);
    static native String nativeChat(long handle, String prompt, int maxTokens, float temp);
    static native void nativeFree(long handle);
    private LocalLlm() {}
    static {
        System.loadLibrary("yanxillm");
    }
}
