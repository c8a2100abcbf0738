/*
 * Robolectric tests of MainActivity as the app shell. They cover its start URL, the bridges it
 * registers, how its WebViewClient routes links and serves its own files from assets, how taps
 * become page scripts, and the file picker, microphone and back key. The JsLog shadow records
 * every evaluated script so that n() can count how many reached the page. start() builds an
 * activity from an optional intent and saved state, keeps its controller for tearDown, and drains
 * its permission request, so later checks see only what the test caused.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.*;
import android.webkit.WebChromeClient.FileChooserParams;
import android.widget.FrameLayout;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.JsLog.class)
public class MainActivityTest {
    /**
     * The URL loaded when there is no saved state and no remembered own page, and the fallback for
     * foreign or unusable start URLs.
     */
    static final String HOME = "https://www.site.example/";

    /** ShadowWebView keeps only the last script; this keeps every one. */
    @Implements(WebView.class)
    public static class JsLog extends ShadowWebView {
        /**
         * Static and shared by every WebView in a test. clear() empties it before each test so
         * that counts start at zero.
         */
        static final List<String> all = new ArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String js, ValueCallback<String> cb) { all.add(js); super.evaluateJavascript(js, cb); }
    }

    final List<ActivityController<MainActivity>> ctls = new ArrayList<>();
    ActivityController<MainActivity> ctl;
    MainActivity act;
    WebView web;
    WebViewClient client;
    Object got;

    /**
     * consumePending drops any call event an earlier test left behind, so a new activity does not
     * deliver it to the page.
     */
    @Before public void clear() { JsLog.all.clear(); CallBus.consumePending(); }
    /**
     * Every controller is destroyed, not only the last one, because several tests start more than
     * one activity.
     */
    @After public void close() { for (ActivityController<MainActivity> c : ctls) c.destroy(); }

    /** Starts MainActivity as a launcher or notification tap would; answers the URL it loaded. */
    String start(Intent it, Bundle saved) {
        ctl = Robolectric.buildActivity(MainActivity.class, it);
        ctls.add(ctl);
        // setup(saved) hands the bundle to creation, which is how the start-URL tests feed in
        // web_url.
        if (saved == null) ctl.setup(); else ctl.setup(saved);
        act = ctl.get();
        FrameLayout content = act.findViewById(android.R.id.content);
        web = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
        while (shadowOf(act).getNextStartedActivity() != null) ;   // the permission request
        return shadowOf(web).getLastLoadedUrl();
    }

    static WebResourceRequest req(String url) {
        // A dynamic proxy answers getUrl and returns null for every other method. Only the URL is
        // given to the client calls made here.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : null);
    }

    /**
     * true means the app sent the link outside the WebView, and false means the WebView loads it
     * itself.
     */
    boolean go(String url) { return client.shouldOverrideUrlLoading(web, req(url)); }

    static Intent tap(String action, String charId) { return new Intent().putExtra("action", action).putExtra("charId", charId); }

    /**
     * Counts scripts that contain part, not occurrences, across every script evaluated since the
     * test began.
     */
    static int n(String part) { int k = 0; for (String s : JsLog.all) if (s.contains(part)) k++; return k; }

    @Test public void startLoadsHomeRegistersTwelveBridgesAndStartsGuard() {
        assertEquals(HOME, start(null, null));
        // Pairs of JS name and implementing class name, twelve in all, so the loop steps by two.
        String[] b = {"YanxiCallNative", "YanxiCallBridge", "YanxiNotifyNative", "YanxiNotifyBridge",
                "YanxiBioNative", "YanxiBioBridge", "YanxiAppNative", "YanxiAppBridge", "YanxiFocus", "YanxiFocusBridge",
                "YanxiPhone", "YanxiPhoneBridge", "YanxiMediaNative", "YanxiMediaBridge", "YanxiWidgetNative", "YanxiWidgetBridge",
                "YanxiPay", "YanxiPayBridge", "YanxiFusion", "YanxiFusionBridge", "YanxiLM", "YanxiLocalModelBridge", "YanxiPet", "YanxiPetBridge"};
        for (int i = 0; i < b.length; i += 2)
            assertEquals(b[i + 1], shadowOf(web).getJavascriptInterface(b[i]).getClass().getSimpleName());
        // The first started service is expected to be AudioGuardService.
        assertEquals(AudioGuardService.class.getName(),
                shadowOf(act.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void startRestoresBallAndPetAndGuidesCallSetupAtMostEvery12Hours() {
        Context app = RuntimeEnvironment.getApplication();
        // The saved ball and pet switches, plus a saved pet image, make start also start
        // YanxiBallService and YanxiPetService.
        app.getSharedPreferences("yanxi_phone", 0).edit().putBoolean("ball", true).commit();
        app.getSharedPreferences("yanxi_pet", 0).edit().putBoolean("pet_on", true).commit();
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, img);
        // A 4×4 PNG encoded as a data URL is saved as the pet image.
        assertTrue(YanxiPetStore.save(app, "data:image/png;base64," + Base64.encodeToString(img.toByteArray(), Base64.NO_WRAP)));
        start(null, null);
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(act.getApplication()).getNextStartedService()) != null; ) started.add(i.getComponent().getShortClassName());
        assertTrue(started.toString(), started.containsAll(List.of(".AudioGuardService", ".YanxiBallService", ".YanxiPetService")));

        String guide = PermissionGuideActivity.class.getName();   // 没有悬浮窗权限 → 需要引导
        // The guide only appears after the clock moves 1600 ms. A second start within 12 hours
        // shows nothing.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals(guide, shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        start(null, null);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(act).getNextStartedActivity());
        // Moving shown_at back 12 hours and 1 ms makes the guide due again.
        app.getSharedPreferences("yanxi_call_guide", 0).edit()
                .putLong("shown_at", System.currentTimeMillis() - 12 * 3600 * 1000L - 1).commit();
        start(null, null);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals(guide, shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void startUrlTakesSavedStateThenLastOwnPage() {
        start(null, null);
        client.onPageStarted(web, "https://m.site.example/chat?id=1", null);
        client.onPageStarted(web, "https://graph.qq.com/authorize", null);   // foreign: not remembered
        // room/9 reaches only the saved state. A later start without that state returns to the
        // last own page recorded through onPageStarted, not the foreign one.
        web.loadUrl(HOME + "room/9");
        Bundle saved = new Bundle();
        ctl.saveInstanceState(saved);
        assertEquals(HOME + "room/9", start(null, saved));
        assertEquals("https://m.site.example/chat?id=1", start(null, null));
    }

    @Test public void startUrlRewritesPayReturnAndSendsForeignPagesHome() {
        String pay = HOME + "admin/pay.php?", back = pay + "action=appreturn&no=";
        // Each case pairs a saved web_url with the URL that start loads. A pay.php URL with no
        // action or with action=go becomes appreturn for the same no, with the space in B 2
        // encoded as %20. Other actions stay as saved. Foreign hosts, a host that only begins with
        // the own domain, and text that is not a URL all go home.
        String[][] cases = {{pay + "no=A1", back + "A1"}, {pay + "action=go&no=B 2", back + "B%202"},
                {pay + "action=list&no=C3", pay + "action=list&no=C3"},
                {"https://graph.qq.com/x", HOME}, {"https://www.site.example.evil.com/", HOME}, {"no url", HOME}};
        for (String[] c : cases) {
            Bundle saved = new Bundle();
            saved.putString("web_url", c[0]);
            assertEquals(c[0], c[1], start(null, saved));
        }
    }

    @Test public void ownOauthAndCashierLinksStayInApp() {
        start(null, null);
        // Own domains, the listed OAuth and cashier hosts, and about:blank load in the WebView and
        // start nothing.
        for (String u : new String[]{HOME + "chat", "https://m.site.example/x", "https://graph.qq.com/oauth2.0/authorize",
                "https://login.github.com/", "https://mclient.alipay.com/cashier", "about:blank"})
            assertFalse(u, go(u));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test public void otherLinksAndTelGoToTheSystem() {
        start(null, null);
        // Any other link, including a host that only begins with the own domain and a tel: link,
        // goes out as ACTION_VIEW with the exact URL.
        for (String u : new String[]{"https://evil.example/a", "https://notgithub.com/", "https://www.site.example.evil.com/", "tel:10086"}) {
            assertTrue(u, go(u));
            Intent i = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
        }
    }

    @Test public void oauthPhpLetsForeignHostsInUntilAnOwnPageLoads() {
        start(null, null);
        String ext = "https://sso.partner.example/login";
        // Going to oauth.php lets foreign hosts load in the WebView. Pages under oauth.php keep
        // this open, and the first other own page closes it.
        assertFalse(go(HOME + "admin/oauth.php?type=qq"));
        assertFalse(go(ext));
        client.onPageStarted(web, HOME + "admin/oauth.php?cb=1", null);
        assertFalse(go(ext));
        client.onPageStarted(web, HOME + "me", null);
        assertTrue(go(ext));
    }

    @Test public void payGatewayLockedOnlyFromSitePayPage() {
        start(null, null);
        String gw = "https://gw.pay.example/submit";
        assertTrue(go(gw));                                   // from the home page: external
        web.loadUrl(HOME + "admin/pay.php?no=A1");
        assertFalse(go(gw));                                  // lock taken
        // Once the WebView is on the gateway, its subdomains stay in the app while an unrelated
        // host goes out.
        web.loadUrl(gw);
        assertFalse(go("https://m.gw.pay.example/ok"));       // the same gateway, a subdomain
        assertTrue(go("https://other.example/"));
        client.onPageStarted(web, HOME + "me", null);         // back on an own page: lock dropped
        assertTrue(go(gw));
    }

    @Test public void ownStaticFilesAndImagesComeFromAssets() throws Exception {
        start(null, null);
        // The expected bodies are what the test assets hold, so matching them shows the response
        // came from assets with a type taken from the path.
        WebResourceResponse r = client.shouldInterceptRequest(web, req(HOME));
        assertEquals("text/html", r.getMimeType());
        assertEquals("<p>yx</p>", new String(r.getData().readAllBytes(), "UTF-8"));
        r = client.shouldInterceptRequest(web, req("https://m.site.example/img/a.png"));
        assertEquals("image/png", r.getMimeType());
        assertEquals("PNG1", new String(r.getData().readAllBytes(), "UTF-8"));
    }

    @Test public void foreignHostsDotDotAndMissingFilesGoToTheNetwork() {
        start(null, null);
        // null sends the request to the network. The cases are a foreign host, a file name
        // containing .., and an own path with no asset behind it.
        for (String u : new String[]{"https://cdn.other.example/img/a.png", HOME + "img/a..png", HOME + "img/b.png"})
            assertNull(u, client.shouldInterceptRequest(web, req(u)));
    }

    @Test public void callSpaceAndChatTapsReachThePage() {
        // A call tap at start runs yxCallNow. Later taps arriving through onNewIntent map space to
        // charSpaceOpen and chat to yxOpenCharChat, each exactly once.
        start(tap("call", "c1"), null);
        assertEquals(1, n("yxCallNow(\"c1\")"));
        ctl.newIntent(tap("space", "c2"));
        assertEquals(1, n("charSpaceOpen(\"c2\")"));
        ctl.newIntent(tap("chat", "c3"));
        assertEquals(1, n("yxOpenCharChat(\"c3\")"));
    }

    @Test public void petAndSidWaitForThePageThenRunOnce() {
        start(tap("pet", null).putExtra("sid", "s1"), null);
        // Nothing runs before onPageFinished. The first finish runs petOpen and openRoom once
        // each, and a second finish for the same page runs neither again.
        assertEquals(0, n("petOpen()") + n("openRoom"));
        client.onPageFinished(web, HOME);
        assertEquals(1, n("petOpen()"));
        assertEquals(0, n("petVoiceTake"));
        assertEquals(1, n("openRoom(\"s1\")"));
        client.onPageFinished(web, HOME);
        assertEquals(2, n("petOpen()") + n("openRoom"));
        // After a new page starts, a petvoice tap waits for that page to finish. It then runs
        // petOpen, petVoiceTake and openRoom once each, and the earlier pet tap never ran
        // petVoiceTake.
        client.onPageStarted(web, HOME + "x", null);
        ctl.newIntent(tap("petvoice", null).putExtra("sid", "s2"));
        assertEquals(0, n("petVoiceTake") + n("openRoom(\"s2\")"));
        client.onPageFinished(web, HOME + "x");
        assertEquals(2, n("petOpen()"));
        assertEquals(1, n("petVoiceTake()"));
        assertEquals(1, n("openRoom(\"s2\")"));
    }

    /** Opens the picker as an input element would; answers the chooser it started. */
    Intent choose(int mode, boolean capture) {
        // got starts as "unanswered" so that a null sent to the page can be told apart from no
        // answer at all.
        got = "unanswered";
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got = v, new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{".png", "image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        // The chooser is started for a result, and the test answers it through receiveResult.
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    @Test public void filePickerHandsFilesCameraShotOrNullToThePage() {
        start(null, null);
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        Intent ch = choose(FileChooserParams.MODE_OPEN, false);
        assertEquals("image/*", ((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(act).receiveResult(ch, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, (Uri[]) got);

        ch = choose(FileChooserParams.MODE_OPEN_MULTIPLE, false);
        assertTrue(((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A multiple selection comes back as ClipData, and both items reach the page in order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent two = new Intent();
        two.setClipData(clip);
        shadowOf(act).receiveResult(ch, Activity.RESULT_OK, two);
        assertArrayEquals(new Uri[]{a, b}, (Uri[]) got);

        ch = choose(FileChooserParams.MODE_OPEN, true);
        // With capture on, the camera intent is the first initial intent. Its EXTRA_OUTPUT Uri is
        // what the page gets when RESULT_OK comes back with no data.
        Intent cam = (Intent) ch.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri shot = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(act).receiveResult(ch, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{shot}, (Uri[]) got);

        ch = choose(FileChooserParams.MODE_OPEN, true);
        // A cancelled picker still calls back, with null.
        shadowOf(act).receiveResult(ch, Activity.RESULT_CANCELED, null);
        assertNull(got);
    }

    /**
     * The origin the fake permission request reports. A test can switch it to a foreign host.
     */
    String origin = HOME;

    /**
     * Returns what the request was answered with: "deny", "grant " followed by the granted
     * resources, or "unanswered" if neither was called.
     */
    String askMic(String... res) {
        String[] out = {"unanswered"};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return res; }
            @Override public void grant(String[] r) { out[0] = "grant " + String.join(",", r); }
            @Override public void deny() { out[0] = "deny"; }
        });
        return out[0];
    }

    @Test public void pageGetsTheMicrophoneOnlyWithRecordAudio() {
        start(null, null);
        String mic = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // Without RECORD_AUDIO the microphone is denied. With it, audio alone is granted, video
        // alone is denied, and a mixed request is granted audio only. A foreign origin is denied
        // even with the permission.
        assertEquals("deny", askMic(mic));
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("grant " + mic, askMic(mic));
        assertEquals("deny", askMic(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("grant " + mic, askMic(mic, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        origin = "https://graph.qq.com/";
        assertEquals("deny", askMic(mic));
    }

    @Test public void backGoesBackInTheWebViewWhenItCan() {
        start(null, null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history the key is consumed and goBack is called once. Without history, goBack is
        // not called again.
        shadowOf(web).setCanGoBack(true);
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
