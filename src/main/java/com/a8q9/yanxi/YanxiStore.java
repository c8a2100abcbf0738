package com.a8q9.yanxi;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

/** 取 MMKV 实例。
 *
 * 默认实例懒初始化；init() 会把几份旧 SharedPreferences 文件导入同名的 MMKV 实例。 */
public final class YanxiStore {
    private YanxiStore() {}

    private static MMKV mmkv = null;

    /** 应用启动时调一次。多次调用安全。把旧 SharedPreferences 文件逐一导入同名
     *  MMKV 实例；旧 SP 保留不清空（小部件、启动恢复等仍从 SP 读）。 */
    public static void init(Context ctx) {
        // Once mmkv is set, by init() or by get(), migration never runs again in this process.
        // Calling get() before init() skips it.
        if (mmkv != null) return;
        mmkv = MMKV.defaultMMKV();
        // 迁一次旧 SharedPreferences 数据进 MMKV，每个文件对应一个同名 MMKV 实例。
        String[] legacyNames = { "yx_web", "yanxi_call_guide", "yanxi_phone",
                "yanxi_focus", "yanxi_widget" };
        for (String name : legacyNames) {
            try {
                SharedPreferences sp = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
                MMKV m = MMKV.mmkvWithID(name);
                m.importFromSharedPreferences(sp);
            } catch (Throwable ignored) {}
        }
    }

    /** 默认实例（懒初始化）。 */
    public static MMKV get() {
        if (mmkv == null) {
            mmkv = MMKV.defaultMMKV();
        }
        return mmkv;
    }

    /** 按 id 取一个 MMKV 实例。 */
    public static MMKV byId(String id) {
        return MMKV.mmkvWithID(id);
    }
}
