/*
 * Drives the YanxiPhone JavaScript bridge of a freshly set-up MainActivity under Robolectric. Each
 * test checks what reaches the system: started and stopped services, launched activities, stored
 * preferences and the last script evaluated in the WebView. A test calls a bridge method, then
 * reads the shadow application's started-service and started-activity queues, so setUp empties
 * both queues first. tearDown stops the screen service and takes the activity through pause, stop
 * and destroy. The screen-capture tests also feed a result back through the activity, which
 * follows the grant path into YanxiScreenService.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** YanxiPhone 桥：悬浮通话球开关、看屏授权与服务启动/停止，以及文件选择结果仍回到 WebView。 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private WebView web;
    private YanxiPhoneBridge phone;
    private ShadowApplication app;

    @Before public void setUp() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        // The WebView is found by its position in the layout, as the first child of the content
        // view's first child, so a change to MainActivity's view tree breaks this lookup.
        web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The bridge is fetched by the name the page uses, so the tests call the same object the
        // page would.
        phone = (YanxiPhoneBridge) shadowOf(web).getJavascriptInterface("YanxiPhone");
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the services and activities that activity setup started, so later polls see only
        // what the test itself caused; each poll removes one entry, which is why the loop body is
        // empty.
        while (app.getNextStartedService() != null) {}
        while (app.getNextStartedActivity() != null) {}
    }

    @After public void tearDown() {
        // Stops the screen service through its static helper before the activity is destroyed,
        // because several tests start that service or set its running flag.
        YanxiScreenService.stop(act);
        ctl.pause().stop().destroy();
    }

    /**
     * This is the preference file the bridge writes to, so reading it shows what the bridge
     * stored.
     */
    private SharedPreferences prefs() { return act.getSharedPreferences("yanxi_phone", Context.MODE_PRIVATE); }

    /** 页面在 WebView 里最后收到的脚本。 */
    private String lastJs() {
        // Idles the main looper first, so scripts that were posted rather than run at once are
        // counted before the last one is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void ballOnStartsServiceAndOffStopsIt() {
        // With overlay permission granted, ball(true) takes the success path.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("{\"ok\":true}", phone.ball(true));
        assertTrue(prefs().getBoolean("ball", false));
        // Because setUp cleared the queue, the ball service must be the first service started.
        assertEquals(YanxiBallService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals("{\"ok\":true}", phone.ball(false));
        assertFalse(prefs().getBoolean("ball", true));
        assertEquals(YanxiBallService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test public void ballWithoutOverlayPermissionOpensItsSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("{\"ok\":false,\"error\":\"no_overlay\"}", phone.ball(true));
        // The check uses contains rather than getBoolean, because without overlay permission the
        // key must not be written at all, not even as false.
        assertFalse(prefs().contains("ball"));
        assertNull(app.getNextStartedService());
        Intent i = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // The settings intent points at this app through a package: URI built from its own package
        // name.
        assertEquals("package:" + act.getPackageName(), i.getDataString());
    }

    /** 点一下球：发出与通话组件相同的 callIntent，打给组件上存的角色。 */
    @Test public void ballTapCallsTheWidgetCharacter() {
        ShadowSettings.setCanDrawOverlays(true);
        // Stores c7 as the widget's call character, which is the value the ball's tap is expected
        // to dial.
        act.getSharedPreferences("yanxi_widget", 0).edit().putString("call_char", "c7").commit();
        YanxiBallService ball = Robolectric.buildService(YanxiBallService.class).create().get();
        // The ball's view comes from the shadow window manager, and the view added last is taken
        // to be the ball.
        java.util.List<android.view.View> v = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(ball.getSystemService(android.view.WindowManager.class))).getViews();
        v.get(v.size() - 1).performClick();
        String sent = app.getNextStartedActivity().toUri(0); // 先取：同请求码的 PendingIntent 共用一个 Intent
        // Comparing URI forms means the action, component and extras all have to match the
        // widget's call intent for c7.
        assertEquals(shadowOf(CallWidgetProvider.callIntent(act, "c7")).getSavedIntent().toUri(0), sent);
    }

    /** screenStart 要系统截屏授权；同意后带 code / data / interval 启动看屏服务。 */
    @Test public void grantedScreenCaptureStartsScreenService() {
        assertEquals("{\"ok\":true}", phone.screenStart(2000));
        // The interval is saved before any grant happens, as this preference check shows.
        assertEquals(2000, prefs().getInt("screen_interval", 0));
        IntentForResult ask = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_SCREEN, ask.requestCode);
        android.media.projection.MediaProjectionManager m = act.getSystemService(android.media.projection.MediaProjectionManager.class);
        // filterEquals compares action, data, type, component and categories but not extras, so
        // only the shape of the request is checked.
        assertTrue(ask.intent.filterEquals(m.createScreenCaptureIntent()));
        Intent grant = new Intent("grant");
        // Answers RESULT_OK with a marker intent; its action "grant" lets the test recognise that
        // intent later as the EXTRA_DATA of the service intent.
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, grant);
        Intent s = app.getNextStartedService();
        assertEquals(YanxiScreenService.class.getName(), s.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, s.getIntExtra(YanxiScreenService.EXTRA_CODE, 0));
        assertEquals("grant", ((Intent) s.getParcelableExtra(YanxiScreenService.EXTRA_DATA)).getAction());
        assertEquals(2000, s.getIntExtra(YanxiScreenService.EXTRA_INTERVAL, 0));
    }

    @Test public void refusedScreenCaptureTellsThePage() {
        phone.screenStart(1500);
        IntentForResult ask = shadowOf(act).getNextStartedActivityForResult();
        // A cancel with null data must start no service, and the page must be told that the screen
        // is off, with an error.
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(app.getNextStartedService());
        String js = lastJs();
        assertTrue(js, js.startsWith("window.yxScreenState && window.yxScreenState("));
        // The payload is a JSON string quoted inside the script, which is why its quotes appear
        // escaped in these checks.
        assertTrue(js, js.contains("\\\"on\\\":false") && js.contains("\\\"error\\\":"));
    }

    /** 没带授权数据就启动服务：失败信息进 lastError（screenState 可读），页面收到 yxScreenState 关。 */
    @Test public void screenServiceWithoutGrantFails() {
        // An empty intent carries no code or data extras, which is exactly the case where no grant
        // was given.
        Robolectric.buildService(YanxiScreenService.class, new Intent()).create().startCommand(0, 1);
        String js = lastJs();
        assertTrue(js, js.startsWith("window.yxScreenState && window.yxScreenState(") && js.contains("\\\"on\\\":false"));
        assertTrue(js, js.contains("没有拿到系统的屏幕授权"));
        // screenState reports the same lastError that was sent to the page, so the failure can
        // still be read afterwards.
        String st = phone.screenState();
        assertTrue(st, st.contains("\"running\":false") && st.contains("\"lastError\":\"没有拿到系统的屏幕授权\""));
    }

    @Test public void screenStopStopsTheService() {
        // Sets the static flag directly to look like a running service without starting one.
        YanxiScreenService.running = true;
        assertEquals("{\"ok\":true}", phone.screenStop());
        assertFalse(YanxiScreenService.running);
        assertEquals(YanxiScreenService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test public void filePickerStillGetsItsResult() {
        Uri[][] got = new Uri[1][];
        // The chooser is called with null params; the callback writes into an array cell because a
        // lambda can only assign through an effectively final local.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        Uri u = Uri.parse("content://x/1");
        // The result goes through the activity's result handling, which also serves screen-capture
        // requests, and the picked URI must still reach the chooser callback.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(u));
        assertArrayEquals(new Uri[]{u}, got[0]);
    }
}
