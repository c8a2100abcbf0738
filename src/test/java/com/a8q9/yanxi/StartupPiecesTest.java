/*
 * Checks startup helpers under Robolectric: the crash handler that MainActivity installs, the
 * permission guide, the audio guard service, the YanxiBus path into the page, and the
 * accessibility service's record of the foreground package. Installing the crash handler changes a
 * process-wide setting, so setUp saves the default uncaught handler and tearDown puts it back.
 * tearDown also resets the static full-screen flag that the guide test switches.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

/** 启动件：本地崩溃记录、通话权限引导、保活服务、页面事件总线、前台应用记录。 */
@RunWith(RobolectricTestRunner.class)
public class StartupPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler saved;

    @Before public void setUp() { saved = Thread.getDefaultUncaughtExceptionHandler(); }
    @After public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        IncomingCallUiTest.FullScreenNm.allowed = false;
    }

    @Test public void crashIsRecordedShownOnceAfterPageLoadAndHandedOn() {
        List<Throwable> earlier = new ArrayList<>();
        // A recording handler installed first plays the part of whatever handler was there before,
        // so the test can see whether the crash is handed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> earlier.add(e));
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();   // 装上 YxCrash
        // A second install must not add another layer, and the assertion below expects the crash
        // to reach the earlier handler exactly once.
        YxCrash.install(app);   // 再装不再套一层
        RuntimeException boom = new RuntimeException("boom");
        // Calls the current default handler directly with a thread named worker, so the report can
        // be checked for that name.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), boom);
        assertEquals(List.of(boom), earlier);

        WebView web = webOf(act);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.site.example/");
        // Advances 1300 ms of main-looper time, which gives a dialog delayed after page load time
        // to appear.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains("worker") && msg.contains("java.lang.RuntimeException: boom"));
        // The dialog record is reset here, so that any dialog shown by the second load would be
        // detected.
        ShadowAlertDialog.reset();
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.site.example/");
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        // A second page load must not show the crash report again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static WebView webOf(Activity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Config(shadows = IncomingCallUiTest.FullScreenNm.class)
    @Test public void guideFollowsPermissionsAndOpensSettings() {
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        nm.setNotificationsEnabled(true);
        ShadowSettings.setCanDrawOverlays(true);
        IncomingCallUiTest.FullScreenNm.allowed = false;
        // needsSetup stays true until notifications, overlay and full-screen permission are all
        // allowed, and each check from here on turns one of them off.
        assertTrue(PermissionGuideActivity.needsSetup(app));
        IncomingCallUiTest.FullScreenNm.allowed = true;
        assertFalse(PermissionGuideActivity.needsSetup(app));
        nm.setNotificationsEnabled(false);
        assertTrue(PermissionGuideActivity.needsSetup(app));
        nm.setNotificationsEnabled(true);
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(PermissionGuideActivity.needsSetup(app));

        ActivityController<PermissionGuideActivity> c = Robolectric.buildActivity(PermissionGuideActivity.class).setup();
        ViewGroup row = rowOf(c.get(), "显示在其它应用之上");
        assertEquals("显示在其它应用之上：未开启", ((TextView) row.getChildAt(0)).getText().toString());
        // The second child of the row is its button, which opens the overlay settings for this
        // package.
        row.getChildAt(1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());

        ShadowSettings.setCanDrawOverlays(true);   // 从设置页回来 → 重新检查
        // Going through pause and then resume makes the guide check again, so the row now reads as
        // enabled.
        c.pause().resume();
        row = rowOf(c.get(), "显示在其它应用之上");
        assertEquals("显示在其它应用之上：已开启", ((TextView) row.getChildAt(0)).getText().toString());
    }

    private static ViewGroup rowOf(Activity a, String name) {
        // Rows sit in a column found at content, first child, first child, and the first child of
        // each row is its label TextView.
        ViewGroup col = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < col.getChildCount(); i++) {
            View v = col.getChildAt(i);
            if (v instanceof ViewGroup && ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString().startsWith(name))
                return (ViewGroup) v;
        }
        throw new AssertionError("no row " + name);
    }

    @Test public void guardServiceGoesForegroundStickyAndOpensMain() {
        ServiceController<AudioGuardService> c = Robolectric.buildService(AudioGuardService.class).create();
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertNotNull(n);
        // The guard notification must carry the ongoing flag, so the user cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The call passes a null intent, which is the case the system uses when it restarts a
        // sticky service.
        assertEquals(Service.START_STICKY, c.get().onStartCommand(null, 0, 1));
    }

    @Test public void busReachesAttachedPageAndDropsAfterDetach() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = webOf(c.get());
        YanxiBus.emit("yxScreenState", new JSONObject().put("on", true));
        ShadowLooper.idleMainLooper();
        // In the expected script the event name guards the call, and the JSON is passed as a
        // quoted string.
        String js = "window.yxScreenState && window.yxScreenState(" + JSONObject.quote("{\"on\":true}") + ")";
        assertEquals(js, shadowOf(web).getLastEvaluatedJavascript());

        c.pause().stop().destroy();
        YanxiBus.emit("yxScreenState", new JSONObject().put("on", false));
        ShadowLooper.idleMainLooper();
        // The last script is unchanged, so the destroyed page received nothing from the second
        // emit.
        assertEquals(js, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void focusServiceKeepsWindowStatePackage() {
        ServiceController<YanxiFocusService> c = Robolectric.buildService(YanxiFocusService.class).create();
        c.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm"));
        c.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.other"));
        // Only the window-state event updates the record, and the package from the click event is
        // ignored.
        assertEquals("com.tencent.mm", YanxiFocusService.foregroundApp);
    }

    private static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent e = new AccessibilityEvent(type);
        e.setPackageName(pkg);
        return e;
    }
}
