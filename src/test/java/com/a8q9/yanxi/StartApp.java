/*
 * Launches MainActivity with the launcher intent that a home screen sends and prints, rather than
 * asserts, what the activity set up: the loaded URL, the user agent, which of twelve bridge names
 * the WebView exposes, the services started and the permissions requested. The test passes
 * whenever setup completes without throwing.
 */
package com.a8q9.yanxi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** 启动入口（README 的启动命令）：像桌面点图标一样创建 MainActivity，打印它装好的东西。 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        // A name with no registered interface prints a dash instead of a class name.
        for (String name : new String[]{"YanxiCallNative", "YanxiNotifyNative", "YanxiBioNative",
                "YanxiAppNative", "YanxiFocus", "YanxiPhone", "YanxiMediaNative", "YanxiWidgetNative",
                "YanxiPay", "YanxiFusion", "YanxiLM", "YanxiPet"}) {
            Object bridge = shadowOf(web).getJavascriptInterface(name);
            System.out.println("bridge " + name + ": " + (bridge == null ? "-" : bridge.getClass().getSimpleName()));
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each poll removes one intent, so the loop ends once the queue is empty.
        for (Intent s; (s = app.getNextStartedService()) != null; )
            System.out.println("service started: " + s.getComponent().getShortClassName());
        // When no permission request was made, an empty array keeps the loop from reading fields
        // of null.
        for (String p : shadowOf(act).getLastRequestedPermission() == null ? new String[0]
                : shadowOf(act).getLastRequestedPermission().requestedPermissions)
            System.out.println("permission asked: " + p);
    }
}
