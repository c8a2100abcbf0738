/*
 * Hosts the app's web front end in one full-screen WebView and connects it to native code in both
 * directions. onCreate builds the view and calls setupWeb, which registers the JavaScript
 * interfaces and the two clients; it then loads a start URL taken from saved state or preferences.
 * On each page start and finish, BRIDGE_JS wraps five of those interfaces into the page globals,
 * and queued work (call events held by CallBus, a pending session id, a pending pet open) is
 * flushed only once pageReady is true. handleUrl keeps own-domain pages, login hosts, cashier
 * hosts and one locked payment gateway inside the WebView and sends other links to the system.
 * Native callers reach the page through the deliver and eval methods, which switch to the UI
 * thread before running script.
 */
package com.a8q9.yanxi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 单 WebView：加载 PWA，注入 YanxiCall / YanxiNotify / YanxiMedia / YanxiWidget / 生物识别等原生桥。
 */
public class MainActivity extends Activity {
    private static final String TAG = "YanxiMain";
    /**
     * Fallback start page whenever a restored URL is rejected, and the prefix of the payment
     * return URL built in sanitizeRestore.
     */
    private static final String HOME = "https://www.site.example/";
    /**
     * Request code for askPermissions; its result makes onRequestPermissionsResult start the guard
     * service again.
     */
    private static final int REQ_PERM = 1001;
    /**
     * onActivityResult sends results with this code to YanxiPhoneBridge.onScreenGrant before any
     * file-chooser handling.
     */
    static final int REQ_SCREEN = 1002; // 屏幕捕获授权（YanxiPhoneBridge.screenStart）
    /**
     * onActivityResult matches this code to pass picked files or a camera shot back to
     * pendingFileCb.
     */
    private static final int REQ_FILE = 1003; // 文件/图片选择器
    /** OAuth 放行窗口时长（15 分钟）。 */
    private static final long OAUTH_FLOW_MS = 15 * 60 * 1000L;
    /** 支付收银台临时使用的桌面 UA。 */
    private static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";
    /** 第三方登录 / 支付相关域名：在 App 内 WebView 中放行，不交给外部浏览器。 */
    private static final String[] OAUTH_HOSTS = {
            "mzfpay.com", "uz6.cn", "suyanw.cn",                 // 支付相关
            "graph.qq.com", "ptlogin2.qq.com",                   // QQ
            "open.weixin.qq.com", "long.weixin.qq.com",          // 微信
            "openapi.alipay.com", "zstatic.net",                 // 支付宝 / 登录源站
            "github.com", "githubusercontent.com",               // GitHub
            "gitee.com",                                         // 码云
            "dingtalk.com",                                      // 钉钉
            "feishu.cn", "larksuite.com",                        // 飞书
            "twitter.com", "x.com", "t.co",                      // X（推特）
            "microsoftonline.com", "microsoft.com", "live.com",  // Microsoft
            "google.com", "gstatic.com", "googleusercontent.com", // Google
            "xiaomi.com", "huawei.com", "hicloud.com",           // 小米/华为
            "douyin.com", "bytedance.com",                       // 抖音
            "baidu.com", "weibo.com", "weibo.cn", "sina.com.cn", // 百度 / 微博
    };
    /** 支付宝收银台域名（App 内打开），与登录域 OAUTH_HOSTS 分开。 */
    private static final String[] ALIPAY_CASHIER_HOSTS = {
            "alipay.com", "alipayobjects.com",
    };

    // ─── 注入：把原生桥暴露成 PWA 约定的全局 ───
    private static final String BRIDGE_JS =
            "(function(){" +
              "var N=window.YanxiCallNative;" +
              "if(N&&!window.YanxiCall){window.YanxiCall={" +
                "available:function(){try{return !!N.available()}catch(e){return false}}," +
                "ring:function(p){try{return JSON.parse(N.ring(JSON.stringify(p||{})))}catch(e){return {ok:false,error:String(e)}}}," +
                "cancel:function(id){try{N.cancel(String(id||''))}catch(e){}}," +
                "takePending:function(){try{var s=N.takePending();return s?JSON.parse(s):null}catch(e){return null}}," +
                // PWA 在应用内接下来电时调用
                "answered:function(){try{N.answeredInApp()}catch(e){}}," +
                "hangup:function(){try{N.hangup()}catch(e){}}," +
                "keepAlive:function(){try{N.keepAlive()}catch(e){}}" +
              "};}" +
              "var Nn=window.YanxiNotifyNative;" +
              "if(Nn){window.YanxiNotify={show:function(o){try{return JSON.parse(Nn.notify(JSON.stringify(o||{})))}catch(e){return {ok:false}}}};}" +
              // 媒体会话桥：播放状态 → 原生；控制动作经 window.yxMediaAction / yxMediaSeek 回传
              "var M=window.YanxiMediaNative;" +
              "if(M){window.YanxiMedia={update:function(o){try{M.update(JSON.stringify(o||{}))}catch(e){}},stop:function(){try{M.stop()}catch(e){}}};}" +
              // Widget 桥：PWA 推送数据刷新桌面小部件
              "var W=window.YanxiWidgetNative;" +
              "if(W){window.YanxiWidget={update:function(o){try{W.update(JSON.stringify(o||{}))}catch(e){}}};}" +
              // 生物识别桥：available 同步；authenticate 异步，结果经 window.__yxBioDone 回传给 Promise 和可选的 cb。
              // 原生调用异常时直接 resolve 失败结果，不卡住 PWA。
              "var B=window.YanxiBioNative;" +
              "if(B){window.WtaBiometric={available:function(){try{var v=B.available();return v==='false'?false:v}catch(e){return false}},authenticate:function(reason,cb){" +
                "return new Promise(function(resolve){" +
                  "window.__yxBioDone=function(r){resolve(r);if(cb){try{cb(r)}catch(e){}}};" +
                  "try{B.authenticate(String(reason||''))}catch(e){resolve({ok:false,error:'error'})}" +
                "})" +
              "}};}" +
              "window.__wta_injected__=true;" +
            "})();";

    /**
     * Created in onCreate and released in onDestroy; the helpers that may run around those points
     * check it for null.
     */
    private WebView web;
    /**
     * Set false in onPageStarted and true in onPageFinished. It gates flushPending, flushSid and
     * openPetIfReady, so nothing is pushed into a half-loaded page.
     */
    private boolean pageReady = false;
    /**
     * Set by handleActionIntent and cleared by openPetIfReady. pendingVoice only takes effect when
     * pendingPet is also set.
     */
    private boolean pendingPet = false, pendingVoice = false;
    /**
     * Session id to open once the page is ready. An empty string means nothing is pending.
     */
    private String pendingSid = "";
    /**
     * The WebView waits on this callback until it gets a value. A new chooser request first
     * answers the old callback with null, and onActivityResult answers and clears it.
     */
    private ValueCallback<Uri[]> pendingFileCb = null;   // 文件/图片选择器回调
    /**
     * Set only when the input asks for capture. It is the result used when the camera returns
     * RESULT_OK without data.
     */
    private Uri cameraOut = null;                        // 拍照输出文件 uri
    /**
     * Fallback for onSaveInstanceState when the WebView has no URL. rememberUrl only ever stores
     * own-domain URLs here.
     */
    private String curUrl = "";                          // 当前页面 URL（只记自己域）
    /**
     * Written by the page callbacks and read by trustedPage. It is volatile so that a read from
     * another thread sees the latest page URL.
     */
    private volatile String pageUrl = "";                // 当前加载中的页面 URL
    /**
     * Preference file and key that rememberUrl writes and startUrl reads on a cold start.
     */
    private static final String PREF_WEB = "yx_web", PREF_LAST_URL = "last_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash hooks are installed first so that failures in the rest of setup are covered.
        YxBugly.install(this); // 崩溃上报
        YxCrash.install(this); // 本地崩溃记录
        // Attached here and again in onResume, and detached in onDestroy.
        YanxiBus.attach(this);
        YanxiTelecom.ensureAccount(this); // 确保通话账户已注册
        setupSystemBars();     // 状态栏/导航栏亮色 + 深色图标
        // White root behind the WebView, matching the white system bars set just above.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Settings, interfaces and clients must be in place before the first loadUrl, or the first
        // page would load without the bridges and URL routing.
        setupWeb();
        startGuard();   // 启动前台保活服务
        // 恢复上次开着的悬浮通话球 / 桌宠
        restoreBall();
        restorePet();
        // Only missing permissions are requested. The answer arrives in
        // onRequestPermissionsResult.
        askPermissions();

        Intent it = getIntent();
        // A session id from the launching Intent waits in pendingSid until onPageFinished calls
        // flushSid.
        String sid = it == null ? null : it.getStringExtra("sid");
        if (sid != null) pendingSid = sid;            // 页面就绪后 openRoom
        // 恢复上次自己域的页面，否则回到首页
        web.loadUrl(startUrl(savedInstanceState));
        // 延迟弹出通话权限引导
        web.postDelayed(this::guideCallSetup, 1500L);
        // The pet actions only set flags here and wait for pageReady. The other actions are
        // evaluated straight away.
        handleActionIntent(it);                       // 通知点击的操作（call / space / chat / pet / petvoice）
    }

    /** 启动地址：先取保存的实例状态，再取上次记录的 URL，最后经白名单过滤。 */
    private String startUrl(Bundle st) {
        // Saved instance state comes first, because it records where this task was when it was
        // destroyed.
        String last = "";
        try { if (st != null) last = st.getString("web_url", ""); } catch (Throwable ignore) {}
        // The preference is used on a cold start, when the Bundle is null or holds no URL. If both
        // are empty, the empty string parses to no host and sanitizeRestore returns HOME.
        if (last == null || last.isEmpty()) {
            try { last = getSharedPreferences(PREF_WEB, MODE_PRIVATE).getString(PREF_LAST_URL, ""); } catch (Throwable ignore) {}
        }
        return sanitizeRestore(last);
    }

    /** 启动恢复白名单（仅回到自己域）；支付回跳（带充值单号）改走应用内支付页处理。 */
    private String sanitizeRestore(String raw) {
        try {
            Uri u = Uri.parse(raw == null ? "" : raw);
            String h = u.getHost();
            if (h == null) return HOME;
            h = h.toLowerCase(Locale.ROOT);
            // The suffix check also admits subdomains: "m.<own domain>" passes, while a host that
            // only ends in the same letters without the dot does not.
            if (!(h.equals("www.site.example") || h.endsWith(".site.example"))) return HOME;
            String p = u.getPath() != null ? u.getPath() : "";
            // A restored payment page is rewritten so that it does not reopen the gateway hop.
            // Example: "/admin/pay.php?action=go&no=A1" becomes HOME +
            // "admin/pay.php?action=appreturn&no=A1". Any other action is kept as it was.
            if (p.startsWith("/admin/pay.php")) {
                String no = u.getQueryParameter("no");
                String ac = u.getQueryParameter("action");
                if (no != null && !no.isEmpty() && (ac == null || "go".equals(ac))) {
                    return HOME + "admin/pay.php?action=appreturn&no=" + Uri.encode(no);
                }
            }
            // Other own-domain URLs come back whole, with path and query.
            return u.toString();   // 自己域（不挑路径）
        } catch (Throwable e) { return HOME; }
    }

    /** 记下自己域 URL（供启动恢复）；仅 www.site.example / *.site.example 才记。 */
    private void rememberUrl(String raw) {
        // Called from onPageStarted and onPause. Foreign hosts are ignored, so a login or payment
        // page is never restored on the next start.
        try {
            Uri u = Uri.parse(raw == null ? "" : raw);
            String h = u.getHost();
            if (h == null) return;
            h = h.toLowerCase(Locale.ROOT);
            if (!(h.equals("www.site.example") || h.endsWith(".site.example"))) return;
            curUrl = u.toString();
            // apply writes asynchronously; curUrl is updated at once for onSaveInstanceState.
            getSharedPreferences(PREF_WEB, MODE_PRIVATE).edit().putString(PREF_LAST_URL, curUrl).apply();
        } catch (Throwable ignore) {}
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // The live URL is preferred. A foreign URL saved here is still turned into HOME by
        // sanitizeRestore on restore.
        super.onSaveInstanceState(out);
        try {
            String u = web == null ? "" : web.getUrl();
            if (u == null || u.isEmpty()) u = curUrl;
            out.putString("web_url", u);
        } catch (Throwable ignore) {}
    }

    /** 状态栏 / 导航栏纯白 + 深色系统图标。包在 try 里：异常不影响启动。 */
    private void setupSystemBars() {
        // Any failure leaves the default bars and does not stop onCreate.
        try {
            Window w = getWindow();
            w.setStatusBarColor(0xFFFFFFFF);   // 状态栏：纯白
            w.setNavigationBarColor(0xFFFFFFFF); // 导航栏：纯白
            // The contrast-enforcement setters only exist from Android Q, so they are guarded by
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                w.setStatusBarContrastEnforced(false);   // 关闭系统对比度遮罩
                w.setNavigationBarContrastEnforced(false);
            }
            // 深色状态栏/导航栏图标
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            // From Android R the content is kept out from under the system bars, so the page is
            // not hidden by the white bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) w.setDecorFitsSystemWindows(true); // 内容不叠到系统栏下
        } catch (Throwable ignore) {}
    }

    /** 通话权限尚未就绪时弹出引导页；12 小时内最多弹一次。 */
    private void guideCallSetup() {
        try {
            // Returns at once when the guide reports that nothing is missing.
            if (!PermissionGuideActivity.needsSetup(this)) return;
            android.content.SharedPreferences sp = getSharedPreferences("yanxi_call_guide", MODE_PRIVATE);
            // A missing timestamp reads as 0, so the first check always passes the 12-hour test.
            long last = sp.getLong("shown_at", 0L);
            // Example: shown at 08:00 and checked at 19:00 gives 11 hours, which is under 12, so
            // the guide is skipped.
            if (System.currentTimeMillis() - last < 12 * 60 * 60 * 1000L) return;
            // The time is stored before the launch, so a launch that fails still counts as shown.
            sp.edit().putLong("shown_at", System.currentTimeMillis()).apply();
            startActivity(new Intent(this, PermissionGuideActivity.class));
        } catch (Throwable ignore) {}
    }

    /**
     * Opens this app's details page in system settings. NEW_TASK lets the settings screen start as
     * its own task.
     */
    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable ignore) {}
    }

    private void setupWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page start audio without a tap, which incoming-call sounds need.
        s.setMediaPlaybackRequiresUserGesture(false); // 允许无手势自动播放
        // http subresources are blocked on https pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows off, target=_blank links load in this same WebView and pass
        // through handleUrl.
        s.setSupportMultipleWindows(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        String vn = "1.5.27";
        // The installed versionName replaces the built-in fallback when it can be read.
        try { vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignore) {}
        s.setUserAgentString(s.getUserAgentString() + " YanxiApp/" + vn); // UA 附加 App 标识
        // Must run after the suffix is appended. useDesktopUA does nothing while appUA is empty.
        appUA = s.getUserAgentString();   // 记基准 UA，切换桌面 UA 后可还原
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies let the login and payment pages opened inside this WebView keep
        // their sessions.
        cm.setAcceptThirdPartyCookies(web, true);
        // The five names ending in "Native" are the ones BRIDGE_JS wraps into page globals. The
        // other seven interfaces are reached by the page under their registered names.
        web.addJavascriptInterface(new YanxiCallBridge(this), "YanxiCallNative");
        web.addJavascriptInterface(new YanxiNotifyBridge(this), "YanxiNotifyNative");
        web.addJavascriptInterface(new YanxiBioBridge(this), "YanxiBioNative");
        web.addJavascriptInterface(new YanxiAppBridge(this), "YanxiAppNative");
        web.addJavascriptInterface(new YanxiFocusBridge(this), "YanxiFocus");
        web.addJavascriptInterface(new YanxiPhoneBridge(this), "YanxiPhone");
        web.addJavascriptInterface(new YanxiMediaBridge(this), "YanxiMediaNative");
        web.addJavascriptInterface(new YanxiWidgetBridge(this), "YanxiWidgetNative");
        web.addJavascriptInterface(new YanxiPayBridge(this, web), "YanxiPay");
        web.addJavascriptInterface(new YanxiFusionBridge(this, web), "YanxiFusion");
        web.addJavascriptInterface(new YanxiLocalModelBridge(this, web), "YanxiLM");
        web.addJavascriptInterface(new YanxiPetBridge(this), "YanxiPet");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true cancels the WebView load because handleUrl has already sent the
                // link elsewhere.
                return handleUrl(req.getUrl());
            }
            // Older WebViews only call the string overload, so it routes the same way.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) { return handleUrl(Uri.parse(url)); }

            /** 自己域的静态资源 / 图片优先从 APK assets 直出；本地没有则走网络。 */
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Asset lookup comes first; the image lookup runs only when it returns null, and a
                // null from both lets the request go to the network.
                android.webkit.WebResourceResponse asset = localAsset(req.getUrl());
                if (asset != null) return asset;
                return localImage(req.getUrl());
            }
            // Same lookup for WebViews that call the string overload.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                Uri u = Uri.parse(url);
                android.webkit.WebResourceResponse asset = localAsset(u);
                if (asset != null) return asset;
                return localImage(u);
            }
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap f) {
                // pageReady drops at each new load, so pending deliveries wait for onPageFinished.
                pageReady = false;
                pageUrl = url == null ? "" : url;
                rememberUrl(url);   // 记自己域上下文（启动恢复用）
                // Landing on an own-domain page other than oauth.php closes the login window at
                // once, without waiting 15 minutes.
                try {   // 回到自己域的非 OAuth 页 → 结束 OAuth 放行窗口
                    String host = Uri.parse(url == null ? "" : url).getHost();
                    String path = Uri.parse(url == null ? "" : url).getPath() == null ? "" : Uri.parse(url == null ? "" : url).getPath();
                    if (host != null && (host.equals("www.site.example") || host.endsWith(".site.example")) && !path.startsWith("/admin/oauth.php")) {
                        oauthFlowUntil = 0L;
                    }
                    // 回到自己域的非支付页 → 清掉支付网关上下文
                    if (host != null && (host.equals("www.site.example") || host.endsWith(".site.example")) && !path.startsWith("/admin/pay.php")) {
                        payHost = ""; payFlowUntil = 0L;
                    }
                } catch (Throwable ig) {}
                // 页面开始加载后稍后注入桥，不必等到 onPageFinished
                web.postDelayed(() -> injectBridge(), 120L);
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Set before openPetIfReady, which checks it.
                pageReady = true;
                pageUrl = url == null ? "" : url;
                openPetIfReady();   // 页面就绪后处理待打开的桌宠
                try {   // 回到自己域的非支付页 → 恢复 App UA
                    String host = Uri.parse(url == null ? "" : url).getHost();
                    String path = Uri.parse(url == null ? "" : url).getPath() == null ? "" : Uri.parse(url == null ? "" : url).getPath();
                    // The App UA comes back on any own-domain page except the payment page.
                    if (host != null && (host.equals("www.site.example") || host.endsWith(".site.example")) && !path.startsWith("/admin/pay.php")) {
                        useDesktopUA(false);
                    }
                } catch (Throwable ig) {}
                // Injected again at finish in case the delayed early injection ran before the new
                // document was in place. BRIDGE_JS only defines YanxiCall when it is absent.
                injectBridge();
                // Call events queued in CallBus while the page loaded are sent now, followed by
                // any pending session id.
                flushPending();
                flushSid();
                // 延迟展示上次残留的崩溃信息
                web.postDelayed(() -> { if (!isFinishing()) YxCrash.showIfAny(MainActivity.this); }, 1200L);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // The microphone is granted only when the request includes audio capture, comes
                // from an own-domain origin and the app holds RECORD_AUDIO. A request for
                // microphone plus camera gets the microphone alone; anything else is denied.
                boolean mic = false;
                for (String r : req.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) mic = true;
                // 只给自己域的页面，且只给麦克风（同时请求的摄像头等不放行）
                String oh = req.getOrigin() == null ? null : req.getOrigin().getHost();
                if (oh != null) oh = oh.toLowerCase(Locale.ROOT);
                boolean own = oh != null && (oh.equals("www.site.example") || oh.endsWith(".site.example"));
                if (mic && own && hasPermission(Manifest.permission.RECORD_AUDIO))
                    req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else req.deny();
            }

            /** 文件/图片选择（<input type=file>）：WebView 需实现本回调才能打开选择器。 */
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // The WebView expects each callback to be answered, so an unfinished earlier one
                // gets null before it is replaced.
                try { if (pendingFileCb != null) pendingFileCb.onReceiveValue(null); } catch (Throwable ig) {}
                pendingFileCb = cb; cameraOut = null;
                try {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    String type = "*/*";
                    String[] at = params == null ? null : params.getAcceptTypes();
                    if (at != null) for (String t : at) { if (t != null && t.contains("/")) { type = t; break; } }
                    pick.setType(type);
                    if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    Intent chooser = Intent.createChooser(pick, "选择图片");
                    // input 带 capture 属性时加一个相机候选项
                    if (params != null && params.isCaptureEnabled()) {
                        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // A new timestamped file in the cache dir per request, so an older shot is
                        // not overwritten.
                        java.io.File f = new java.io.File(getCacheDir(), "yx_cam_" + System.currentTimeMillis() + ".jpg");
                        // The authority must match a FileProvider declared for this package. A
                        // mismatch throws and lands in the catch below.
                        cameraOut = androidx.core.content.FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", f);
                        cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraOut);
                        cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cam});
                    }
                    // The result comes back to onActivityResult under REQ_FILE.
                    startActivityForResult(chooser, REQ_FILE);
                    // true tells the WebView that this code will call cb.
                    return true;
                } catch (Throwable e) {
                    Timber.tag(TAG).w(e, "file chooser failed");
                    // Returning false means the chooser was not handled, so the callback is
                    // dropped and the fields are cleared.
                    pendingFileCb = null; cameraOut = null;
                    return false;
                }
            }
        });
    }

    /** 文件/相机选择结果回传给 WebView（没选就回传 null，避免 input 一直挂起）。 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Screen-capture results are passed on and never reach the file logic.
        if (requestCode == REQ_SCREEN) { YanxiPhoneBridge.onScreenGrant(this, resultCode, data); return; }
        if (requestCode != REQ_FILE) return;
        Uri[] results = null;
        try {
            if (resultCode == RESULT_OK) {
                // Several picked items come as clip data and are checked first; one item comes as
                // data; a camera shot comes back with neither and uses cameraOut.
                if (data != null && data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    results = new Uri[n];
                    for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (cameraOut != null) {
                    results = new Uri[]{cameraOut};
                }
            }
        } catch (Throwable ig) {}
        // Always answers, with null on cancel or failure, so the page's input never stays waiting.
        try { if (pendingFileCb != null) pendingFileCb.onReceiveValue(results); } catch (Throwable ig) {}
        pendingFileCb = null; cameraOut = null;
    }

    /** true = 已拦截（交给系统外部处理）；false = 留在 WebView 内加载。 */
    private boolean handleUrl(Uri u) {
        if (u == null) return false;
        String scheme = u.getScheme();
        if (scheme == null) return false;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            String host = u.getHost();
            String path = u.getPath() == null ? "" : u.getPath();
            if (host != null && (host.equals("www.site.example") || host.endsWith(".site.example"))) {
                // 充值收银台 → App 内加载，恢复 App UA
                if (path.startsWith("/admin/pay.php")) useDesktopUA(false);
                // Opens a 15-minute window. Example: entering oauth.php at time t lets any host
                // load in-app until t + 15 min, or until an own-domain page outside oauth.php
                // starts.
                if (path.startsWith("/admin/oauth.php")) oauthFlowUntil = System.currentTimeMillis() + OAUTH_FLOW_MS;
                return false; // 自家域名 → App 内加载
            }
            // 支付宝收银台：App 内打开
            if (isAlipayCashier(host)) { useDesktopUA(false); return false; }
            // While the window is open every host is allowed, so login redirects through unlisted
            // hosts stay in-app.
            if (isOAuthFlow() || isOAuthHost(host)) return false; // OAuth 流程中或 OAuth 域名 → App 内加载
            // 当前支付流程内的支付网关 → App 内加载
            if (isPayGateway(host)) return false;
            // Remaining http(s) links go to the system, and the WebView stays on the current page.
            openExternal(u);                    // 其它 http(s) 外链 → 系统浏览器
            return true;
        }
        // file:/about:/data:/blob:/javascript: 留在 WebView 内加载
        // 其它 scheme（tel:/sms:/mailto: 等）一律交给系统处理
        if ("file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme) ||
            "data".equalsIgnoreCase(scheme) || "blob".equalsIgnoreCase(scheme) ||
            "javascript".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Every other scheme is handed to the system, and a failure only logs.
        openExternal(u);
        return true;
    }

    /** host 是否属于第三方登录/开放平台域名（含子域）。 */
    private boolean isOAuthHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String h : OAUTH_HOSTS) if (host.equals(h) || host.endsWith("." + h)) return true;
        return false;
    }

    /** OAuth 放行窗口截止时间（进入 /admin/oauth.php 时开启）。 */
    private long oauthFlowUntil = 0L;
    /**
     * A value of 0 means closed. The window also ends on its own once the clock passes the
     * deadline.
     */
    private boolean isOAuthFlow() { return oauthFlowUntil > 0L && System.currentTimeMillis() < oauthFlowUntil; }

    /** 当前主窗口是否停在自己域的充值收银台（/admin/pay.php）。 */
    private boolean onSitePayPage() {
        try {
            String u = web == null ? "" : web.getUrl();
            Uri p = Uri.parse(u == null ? "" : u);
            String h = p.getHost();
            String pa = p.getPath() == null ? "" : p.getPath();
            return h != null && (h.equals("www.site.example") || h.endsWith(".site.example")) && pa.startsWith("/admin/pay.php");
        } catch (Throwable e) { return false; }
    }

    // 支付网关放行：从自己域收银台发起的第一次外跳锁定该网关 host，
    // 时间窗内发往该网关（或其子域）的后续跳转一律留在 App 内。
    private String payHost = "";   // 锁定的活跃网关 host
    /**
     * Starts at 0, so nothing is unlocked until isPayGateway sets it.
     */
    private long payFlowUntil;     // 该网关的放行截止时间
    /**
     * Stored by setupWeb after the app suffix is added.
     */
    private String appUA = "";          // App UA 基准（切 UA 前记住，好还原）
    /**
     * Tracks the current UA so that useDesktopUA can skip redundant changes.
     */
    private boolean desktopUA = false;    // 当前是否已切到桌面 UA
    /**
     * Returns true and also changes state: the first outside host requested from the payment page
     * is locked for 15 minutes. Example: from pay.php to "gw.example", the lock is "gw.example",
     * so "m.gw.example" then passes, while "other.example" passes only while the payment page is
     * still shown (and then replaces the lock).
     */
    private boolean isPayGateway(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // 已锁定网关且时间窗未过 → 放行同一网关（含子域）
        if (payFlowUntil > System.currentTimeMillis() && !payHost.isEmpty()
                && (host.equals(payHost) || host.endsWith("." + payHost))) return true;
        // 首次进入：仅当主窗口确在自家收银台页才锁定网关
        if (onSitePayPage()) {
            payHost = host;                                              // 锁定当前活跃网关
            payFlowUntil = System.currentTimeMillis() + OAUTH_FLOW_MS;
            return true;
        }
        return false;
    }

    /** host 是否属于支付宝收银台域名（含子域）。 */
    private boolean isAlipayCashier(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String h : ALIPAY_CASHIER_HOSTS) if (host.equals(h) || host.endsWith("." + h)) return true;
        return false;
    }

    /** 在桌面 UA 与 App UA 之间切换；状态未变时不动。 */
    private void useDesktopUA(boolean on) {
        try {
            // Nothing happens without a stored baseline UA or when the requested mode is already
            // active.
            if (web == null || appUA.isEmpty() || desktopUA == on) return;
            desktopUA = on;
            web.getSettings().setUserAgentString(on ? DESKTOP_UA : appUA);
        } catch (Throwable ig) {}   // UA 切换异常不影响运行
    }

    /** 自己域的静态资源（HTML/JS/CSS/图片/字体）优先从 APK assets/web 读取；读不到返回 null 走网络。 */
    private android.webkit.WebResourceResponse localAsset(Uri u) {
        if (u == null) return null;
        try {
            String host = u.getHost();
            if (host == null) return null;
            if (!(host.equals("www.site.example") || host.endsWith(".site.example"))) return null;
            String path = u.getPath();
            // Paths containing ".." are refused, so lookups stay under assets/web.
            if (path == null || path.contains("..")) return null;
            // The site root maps to the bundled index.html.
            if (path.isEmpty() || "/".equals(path)) path = "/index.html";
            String lower = path.toLowerCase(Locale.ROOT);
            if (!isLocalAsset(lower)) return null;
            // A missing asset throws, and the catch returns null so the request goes to the
            // network.
            InputStream is = getAssets().open("web" + path);
            return new android.webkit.WebResourceResponse(mimeOfAsset(lower), "utf-8", is);
        } catch (Throwable e) { return null; }
    }
    /**
     * Extension whitelist. Anything else, such as server scripts, is never read from assets.
     */
    private boolean isLocalAsset(String lower) {
        return lower.endsWith(".html") || lower.endsWith(".js") || lower.endsWith(".css")
            || lower.endsWith(".json") || lower.endsWith(".webmanifest")
            || lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
            || lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".svg")
            || lower.endsWith(".ico") || lower.endsWith(".avif")
            || lower.endsWith(".woff2") || lower.endsWith(".woff")
            || lower.endsWith(".ttf") || lower.endsWith(".otf");
    }
    /**
     * Text and font types are named here; image extensions fall through to mimeOf.
     */
    private String mimeOfAsset(String lower) {
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".js"))   return "application/javascript";
        if (lower.endsWith(".css"))  return "text/css";
        if (lower.endsWith(".json") || lower.endsWith(".webmanifest")) return "application/json";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff"))  return "font/woff";
        if (lower.endsWith(".ttf"))   return "font/ttf";
        if (lower.endsWith(".otf"))   return "font/otf";
        return mimeOf(lower);
    }

    /** 自己域的图片 → APK assets/web；本地没有则返回 null 走网络。 */
    private android.webkit.WebResourceResponse localImage(Uri u) {
        if (u == null) return null;
        try {
            String host = u.getHost();
            if (host == null) return null;
            if (!(host.equals("www.site.example") || host.endsWith(".site.example"))) return null;
            String path = u.getPath();
            if (path == null || path.contains("..")) return null;
            String lower = path.toLowerCase(Locale.ROOT);
            if (!(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                    || lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".svg")
                    || lower.endsWith(".ico") || lower.endsWith(".avif"))) return null;   // 非图片不碰
            InputStream is = getAssets().open("web" + path);
            return new android.webkit.WebResourceResponse(mimeOf(lower), null, is);
        } catch (Throwable e) { return null; }   // 本地没有 → null，走网络
    }

    /**
     * Unknown extensions and ".png" both fall through to "image/png".
     */
    private String mimeOf(String lower) {
        if (lower.endsWith(".svg"))  return "image/svg+xml";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif"))  return "image/gif";
        if (lower.endsWith(".ico"))  return "image/x-icon";
        if (lower.endsWith(".avif")) return "image/avif";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "image/png";
    }

    /**
     * NEW_TASK lets the handler open outside this task. If no app can handle the link, the failure
     * is logged and nothing else happens.
     */
    private void openExternal(Uri u) {
        try { Intent i = new Intent(Intent.ACTION_VIEW, u); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); }
        catch (Throwable t) { Timber.tag(TAG).w(t, "openExternal failed: " + u); }
    }

    private boolean hasPermission(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** 申请麦克风 + 通知（Android 13+）权限。 */
    private void askPermissions() {
        List<String> need = new ArrayList<>();
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
        // Notification permission is runtime-granted only from Android 13, so older versions skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(Manifest.permission.POST_NOTIFICATIONS))
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        // When nothing is missing no request is made, so onRequestPermissionsResult is not called.
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_PERM);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // The guard service is started again after the user answers, whatever the outcome.
        if (code == REQ_PERM) startGuard();
    }

    /** 启动前台服务 AudioGuardService。 */
    public void startGuard() {
        // Called from onCreate and after the permission answer. A start failure is logged, not
        // thrown.
        try { startForegroundService(new Intent(this, AudioGuardService.class)); }
        catch (Throwable t) { Timber.tag(TAG).w(t, "startGuard failed"); }
    }

    /** 上次开着悬浮通话球 → 冷启动后重新拉起。 */
    private void restoreBall() {
        try {
            android.content.SharedPreferences s = getSharedPreferences("yanxi_phone", MODE_PRIVATE);
            // The "ball" flag in the phone preferences decides whether the floating ball service
            // restarts.
            if (s.getBoolean("ball", false)) YanxiBallService.start(this);
        } catch (Throwable ignore) {}
    }

    /** 桌宠开关为 ON 且有模型 → 冷启动后拉起桌宠服务。 */
    private void restorePet() {
        try {
            // Both the saved on-switch and a stored model are required before the pet service
            // starts.
            if (getSharedPreferences(YanxiPetService.PREFS, MODE_PRIVATE).getBoolean(YanxiPetService.K_ON, false)
                    && YanxiPetStore.has(this))
                YanxiPetService.start(this);
        } catch (Throwable ignore) {}
    }

    private void injectBridge() {
        // Runs BRIDGE_JS on the current page and drops any error.
        try { web.evaluateJavascript(BRIDGE_JS, null); } catch (Throwable ignore) {}
    }

    // ─── 下发（原生 → PWA） ───
    /** “已接听”事件：先存入 CallBus，页面就绪时立即下发，否则等 flushPending。 */
    void deliverAnswered(final String charId, final String name, final String opening) {
        // The event is stored before any UI work. If the page is not ready, onPageFinished or
        // onResume delivers it through flushPending.
        CallBus.setPending("answered", charId, name, opening);
        runOnUiThread(() -> { if (pageReady) flushPending(); });
    }

    /** 通话状态下发（不经 CallBus 留存）：在主线程调 window.yxCallNative(state, '{}')。 */
    void deliverState(final String state) {
        // JSONObject.quote turns the state into a JS string literal, e.g. idle becomes "idle".
        runOnUiThread(() -> evalJs("window.yxCallNative && window.yxCallNative(" + JSONObject.quote(state) + ", '{}')"));
    }

    /** 静音状态下发（不经 CallBus 留存）：payload = {"muted":...}。 */
    void deliverMute(boolean muted) {
        // The payload goes to the page as a string, e.g. muted=true sends '{"muted":true}'.
        final String payload = "{\"muted\":" + muted + "}";
        runOnUiThread(() -> evalJs("window.yxCallNative && window.yxCallNative('mute', " + JSONObject.quote(payload) + ")"));
    }

    /** 本地来电响铃下发：触发 PWA 的 'ring' 事件 {charId,name,opening}。 */
    void deliverLocalRing(final String charId, final String name, final String opening) {
        // Sent immediately and not stored, so a ring sent while the page is loading is not queued.
        runOnUiThread(() -> {
            try {
                JSONObject p = new JSONObject();
                p.put("charId", charId); p.put("name", name); p.put("opening", opening);
                evalJs("window.yxCallNative && window.yxCallNative('ring', " + JSONObject.quote(p.toString()) + ")");
            } catch (Throwable ignore) {}
        });
    }

    private void flushPending() {
        // Returns null when nothing is queued; otherwise index 0 is the type and 1 to 3 are
        // charId, name and opening.
        String[] p = CallBus.consumePending();          // [type, charId, name, opening] | null
        if (p == null) return;
        try {
            // "ring" 原样下发，其余类型一律按 "answered" 下发
            String evt = "ring".equals(p[0]) ? "ring" : "answered";
            JSONObject pl = new JSONObject();
            pl.put("charId", p[1]); pl.put("name", p[2]); pl.put("opening", p[3]);
            evalJs("window.yxCallNative && window.yxCallNative(" + JSONObject.quote(evt)
                + ", " + JSONObject.quote(pl.toString()) + ")");
        } catch (Throwable ignore) {}
    }

    /** evaluateJavascript 的薄封装：须在主线程调用，异常吞掉。 */
    private void evalJs(final String js) {
        // Must run on the UI thread, which is why the package-visible callers wrap it in
        // runOnUiThread.
        try { web.evaluateJavascript(js, null); } catch (Throwable ignore) {}
    }

    /** 生物识别结果回传：切到主线程后调 window.__yxBioDone(json)。 */
    void evalBio(final String payload) {
        // Resolves the Promise that BRIDGE_JS created in WtaBiometric.authenticate.
        runOnUiThread(() -> evalJs("window.__yxBioDone && window.__yxBioDone(" + JSONObject.quote(payload) + ")"));
    }

    /** 手机桥回调：切到主线程后调 window[fnName](json)。 */
    void evalPhone(final String fnName, final String payload) {
        // Example: fnName "onX" and payload "{}" give: window.onX && window.onX("{}").
        runOnUiThread(() -> evalJs("window." + fnName + " && window." + fnName + "(" + JSONObject.quote(payload) + ")"));
    }

    /** 当前页面是否在自己域（www.site.example / *.site.example）。 */
    boolean trustedPage() {
        // Uses pageUrl rather than web.getUrl, because WebView methods belong to the UI thread
        // while this check may be called from elsewhere.
        try {
            String u = pageUrl;
            String h = Uri.parse(u == null ? "" : u).getHost();
            if (h == null) return false;
            h = h.toLowerCase(Locale.ROOT);
            return h.equals("www.site.example") || h.endsWith(".site.example");
        } catch (Throwable e) { return false; }
    }

    /** 媒体控制回传：seek:xxx → window.yxMediaSeek(xxx)，其余 → window.yxMediaAction(cmd)。 */
    void evalMedia(final String cmd) {
        // Example: "seek:12.5" gives window.yxMediaSeek(12.5) with the text after the prefix
        // inserted as is; "play" gives window.yxMediaAction("play").
        runOnUiThread(() -> evalJs(cmd != null && cmd.startsWith("seek:")
            ? "window.yxMediaSeek && window.yxMediaSeek(" + cmd.substring(5) + ")"
            : "window.yxMediaAction && window.yxMediaAction(" + JSONObject.quote(cmd == null ? "" : cmd) + ")"));
    }

    /** 通知点击的操作：call → yxCallNow，space → charSpaceOpen，chat → yxOpenCharChat，pet / petvoice → 打开桌宠。onCreate + onNewIntent 共用。 */
    private void handleActionIntent(Intent it) {
        if (it == null) return;
        String action = it.getStringExtra("action");
        final String charId = it.getStringExtra("charId");
        if (action == null || action.isEmpty()) return;
        // The action is removed from the Intent so the same Intent object, later returned by
        // getIntent, does not run it again.
        it.removeExtra("action");
        // The call, space and chat actions run against whatever page is loaded, and the try in the
        // script drops an undefined function.
        runOnUiThread(() -> {
            if ("call".equals(action)) {
                evalJs("try{yxCallNow(" + JSONObject.quote(charId == null ? "" : charId) + ")}catch(e){}");
            } else if ("space".equals(action)) {
                evalJs("try{if(window.charSpaceOpen)charSpaceOpen(" + JSONObject.quote(charId == null ? "" : charId) + ")}catch(e){}");
            } else if ("chat".equals(action)) {
                evalJs("try{if(window.yxOpenCharChat)yxOpenCharChat(" + JSONObject.quote(charId == null ? "" : charId) + ")}catch(e){}");
            } else if ("pet".equals(action)) {
                pendingPet = true; openPetIfReady();          // 页面就绪后 petOpen
            } else if ("petvoice".equals(action)) {
                pendingPet = true; pendingVoice = true; openPetIfReady();   // 打开桌宠后再起语音
            }
        });
    }

    /** 页面就绪且有待打开的桌宠时调 PWA 的 petOpen；语音版再调 petVoiceTake。 */
    private void openPetIfReady() {
        // Called both when an action arrives and when a page finishes. Whichever happens second
        // performs the open.
        if (!pageReady || !pendingPet) return;
        pendingPet = false;
        evalJs("try{if(window.petOpen)petOpen()}catch(e){}");       // PWA 未定义 petOpen 时静默跳过
        if (pendingVoice) { pendingVoice = false; evalJs("try{if(window.petVoiceTake)petVoiceTake()}catch(e){}"); }
    }

    /** 页面就绪后把待开的 sid 送进 PWA 打开该会话；一次性取走清空。 */
    private void flushSid() {
        // Waits for pageReady. Clearing pendingSid before evaluating means each sid is sent at
        // most once.
        if (!pageReady || pendingSid == null || pendingSid.isEmpty()) return;
        final String sid = pendingSid;
        pendingSid = ""; // 一次性清空
        evalJs("try{openRoom(" + JSONObject.quote(sid) + ")}catch(e){}");
    }

    @Override protected void onNewIntent(Intent it) {
        // setIntent makes later getIntent calls return this newer Intent.
        super.onNewIntent(it); setIntent(it);
        String sid = it == null ? null : it.getStringExtra("sid");
        // Opens at once if the page is ready; otherwise onPageFinished sends it.
        if (sid != null && !sid.isEmpty()) { pendingSid = sid; flushSid(); }
        handleActionIntent(it);                          // 热启动时的通知操作
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-attached on every resume, so the buses point at this instance after it returns to the
        // foreground.
        YanxiBus.attach(this);
        CallBus.attach(this);
        // Call events queued while the activity was paused are sent on return.
        if (pageReady) flushPending();
        // 从外部回到 OAuth / 支付宝收银台页时唤醒页面
        resumeOAuthPoll();
    }

    @Override protected void onPause() {
        super.onPause();
        // 离开前记住当前自己域页，重建后可恢复
        try {
            String u = web == null ? "" : web.getUrl();
            // Saves the page left behind on pause; rememberUrl keeps only own-domain URLs.
            if (u != null && !u.isEmpty()) rememberUrl(u);
        } catch (Throwable ignore) {}
    }

    /** 当前页在 OAuth 域或支付宝收银台时：恢复 WebView timers 并派发 focus / visibilitychange。 */
    private void resumeOAuthPoll() {
        // Applies only when the shown page is on a login or cashier host.
        try {
            String u = web == null ? null : web.getUrl();
            if (u == null) return;
            String host = Uri.parse(u).getHost();
            if (!isOAuthHost(host) && !isAlipayCashier(host)) return;
            // resumeTimers is process-wide for WebViews, restarting JS timers that may have paused
            // while another app was in front.
            web.resumeTimers();
            // Synthetic focus and visibility events let page code that polls on those events
            // notice the return.
            evalJs("try{window.dispatchEvent(new Event('focus'));document.dispatchEvent(new Event('visibilitychange'));}catch(e){}");
        } catch (Throwable ignore) {}
    }

    @Override protected void onDestroy() {
        // The buses are detached before destroy so they stop calling into a WebView that is being
        // torn down.
        CallBus.detach(this);
        YanxiBus.detach(this);
        if (web != null) web.destroy();   // 释放 WebView 及其持有本页的各个桥
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int k, KeyEvent e) {
        // Back goes through WebView history first; only with no history does the default handling
        // close the activity.
        if (k == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(k, e);
    }
}
