/*
 * Starts Bugly crash reporting once per process, with channel, version name and ANR trace capture,
 * using the app's debuggable flag as the SDK debug switch.
 */
package com.a8q9.yanxi;

import android.content.pm.PackageManager;

import com.tencent.bugly.crashreport.CrashReport;

/** 腾讯 Bugly 崩溃监控初始化。 */
public final class YxBugly {
    // Bugly App ID
    private static final String APP_ID = "YOUR_BUGLY_APP_ID";
    // 渠道
    private static final String CHANNEL = "a8q9";

    /**
     * Set only after init succeeds, so a failed attempt is retried on the next install call; the
     * synchronized method guards it.
     */
    private static boolean installed = false;

    private YxBugly() {}

    /** 初始化崩溃监控。幂等，可重复调（内部只 init 一次）。 */
    public static synchronized void install(android.content.Context ctx) {
        if (installed) return;
        try {
            android.content.Context app = ctx.getApplicationContext();
            // 用 ApplicationInfo.FLAG_DEBUGGABLE 判断：debug 构建为 true，release 为 false。
            boolean dbg = (app.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            CrashReport.UserStrategy s = new CrashReport.UserStrategy(app);
            s.setAppChannel(CHANNEL);
            s.setAppVersion(versionName(app));
            s.setEnableCatchAnrTrace(true);     // ANR 也收
            CrashReport.initCrashReport(app, APP_ID, dbg, s);
            installed = true;
        } catch (Throwable ignored) {
            // 初始化失败不影响 app 启动。
        }
    }

    private static String versionName(android.content.Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version is reported as "?" when the package lookup fails.
            return "?";
        }
    }
}
