/*
 * Wraps the fusion auth SDK for a WebView page: the page calls init with a token and scheme, then
 * login, and the outcome comes back as a call to window.__yxFusionResult, with progress text sent
 * through window.__yxFusionStage. init, login, cancel and the timeouts post their work to the
 * main-thread Handler instead of acting on the calling thread. The reported flag lets each attempt
 * end in at most one result: fail and onVerifySuccess set it, and init and startScene clear it.
 * Two delayed runnables report a failure when the SDK stays silent: initTimeout 20 s after init
 * and sceneTimeout 60 s after the authorization page opens.
 */
package com.a8q9.yanxi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alicom.fusion.auth.AlicomFusionAuthCallBack;
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack;
import com.alicom.fusion.auth.AlicomFusionBusiness;
import com.alicom.fusion.auth.HalfWayVerifyResult;
import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView;

import org.json.JSONObject;

import timber.log.Timber;

// 一键登录桥（阿里云 fusion auth SDK 的 Java 包装）。
// 这里只负责：拿 token → 申请鉴权 → 拉起授权页 → 通过 JS 把结果回传网页。
public class YanxiFusionBridge {

    private static final String TAG = "YanxiFusion";
    private static final String TEMPLATE = "100001";

    private final Activity act;
    private final WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private AlicomFusionBusiness biz;
    private boolean inited = false;     // 已 initWithToken
    private boolean verified = false;   // SDK token 鉴权已通过，可拉起授权页
    /**
     * Starts true, so fail, the timeouts and any SDK callback send nothing before the first init;
     * init and startScene reset it to false.
     */
    private boolean reported = true;
    private boolean pendingLogin = false; // 网页点了一键登录但鉴权还没成功，等鉴权成功后再自动拉起
    private String scheme = "";         // initWithToken 用的 scheme

    YanxiFusionBridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    /**
     * Lets the page check that the bridge object is injected; it always returns true.
     */
    @JavascriptInterface
    public boolean available() { return true; }

    // 初始化：用网页传来的 token 创建鉴权会话。
    @JavascriptInterface
    public void init(final String token, final String appScheme) {
        // JavaScript interface calls arrive on a WebView background thread, so the work is posted
        // to the main looper, where init, login, cancel and the timeouts read and write these
        // flags.
        ui.post(() -> {
            scheme = appScheme == null ? "" : appScheme.trim();
            inited = false;
            verified = false;
            pendingLogin = false;
            reported = false;
            // A new init starts a fresh attempt with reported false, so timeouts still pending
            // from an earlier attempt would otherwise fire against it; they are cancelled here.
            ui.removeCallbacks(sceneTimeout);
            ui.removeCallbacks(initTimeout);
            if (token == null || token.trim().isEmpty()) {
                fail("认证 token 为空");
                return;
            }
            try {
                // The SDK object is created once and reused by later init calls; the component
                // setting is applied only before that first construction.
                if (biz == null) {
                    // 让 SDK 使用友盟组件
                    AlicomFusionBusiness.useSDKSupplyUMSDK(true, "umeng");
                    biz = new AlicomFusionBusiness();
                }
                AlicomFusionAuthToken authToken = new AlicomFusionAuthToken();
                authToken.setAuthToken(token.trim());
                biz.initWithToken(act.getApplicationContext(), scheme, authToken);
                // The callback is attached before updateToken is called, so the result of that
                // authentication reaches callback.
                biz.setAlicomFusionAuthCallBack(callback);
                // inited becomes true once setup returns, before authentication finishes; login
                // uses verified to tell the two states apart.
                inited = true;
                stage("正在向运营商申请鉴权…");
                biz.updateToken(authToken);
                // 鉴权若 20s 内无回调则报失败
                ui.postDelayed(initTimeout, 20000L);
            } catch (Throwable t) {
                Timber.tag(TAG).w(t, "init failed");
                // If the exception has no message, the concatenation puts the text null at the
                // end.
                fail("一键登录初始化失败：" + t.getMessage());
            }
        });
    }

    // 点击一键登录：先等鉴权（verified）通过，再拉起授权页
    @JavascriptInterface
    public void login() {
        ui.post(() -> {
            // Without a session there is nothing to start, so the attempt ends with a failure.
            if (biz == null || !inited) { fail("一键登录还没初始化，请重试"); return; }
            if (!verified) {
                // 鉴权还没回调，等鉴权成功后再自动拉起授权页
                pendingLogin = true;
                return;
            }
            startScene();
        });
    }

    // 真正拉起授权页（仅在 SDK token 鉴权通过后调用）
    private void startScene() {
        try {
            // Clearing reported reopens the attempt, so a second login after a failure or
            // cancellation can report again.
            reported = false;
            // Removes any earlier page countdown so only one 60 s timeout is pending.
            ui.removeCallbacks(sceneTimeout);
            // 给授权页留出的时间；超时则报失败，避免挂死
            ui.postDelayed(sceneTimeout, 60000);
            biz.startSceneWithTemplateId(act, TEMPLATE, uiCallback);
        } catch (Throwable t) {
            Timber.tag(TAG).w(t, "login failed");
            fail("拉起授权页失败：" + t.getMessage());
        }
    }

    @JavascriptInterface
    public void cancel() {
        ui.post(() -> {
            // Only asks the SDK to close the page and reports nothing itself; any exception from
            // stopping is dropped.
            try { if (biz != null) biz.stopSceneWithTemplateId(TEMPLATE); } catch (Throwable ignored) {}
        });
    }

    // 鉴权超时：长时间无回调就向网页报失败
    private final Runnable initTimeout = () -> {
        // Does nothing once authentication has passed or the attempt has reported; for example,
        // init at 0 s with no auth callback by 20 s reaches fail with the timeout text.
        if (verified || reported) return;
        fail("一键登录初始化超时（SDK 没有返回鉴权结果），请检查网络后重试");
    };

    // 授权页超时
    private final Runnable sceneTimeout = () -> {
        if (reported) return;
        // Closes the page before reporting, so the user is not left on a page whose attempt has
        // already ended.
        try { if (biz != null) biz.stopSceneWithTemplateId(TEMPLATE); } catch (Throwable ignored) {}
        fail("一键登录没有返回结果，请重试或改用验证码登录");
    };

    /**
     * SDK callbacks for the session; they set flags, cancel timeouts and forward text, and fail
     * and deliver keep the result to a single message.
     */
    private final AlicomFusionAuthCallBack callback = new AlicomFusionAuthCallBack() {
        @Override public void onSDKTokenAuthSuccess() {
            verified = true;
            ui.removeCallbacks(initTimeout);
            Timber.tag(TAG).d("token auth success");
            stage("鉴权成功，正在拉起授权页…");
            // 网页若早已点了一键登录，鉴权通过后立刻自动拉起
            if (pendingLogin) { pendingLogin = false; ui.post(() -> startScene()); }
        }
        @Override public void onSDKTokenAuthFailure(AlicomFusionAuthToken t, AlicomFusionEvent e) {
            // Ends the attempt; pendingLogin may stay set, but it is only read on success and init
            // clears it.
            verified = false;
            ui.removeCallbacks(initTimeout);
            fail("认证初始化失败：" + eventText(e));
        }
        @Override public void onVerifySuccess(String token, String nodeId, AlicomFusionEvent e) {
            // 成功：把 token 回传网页
            if (reported) return;
            // Marked before delivering, so a later onTemplateFinish, onVerifyFailed or timeout
            // finds reported true and stays silent.
            reported = true;
            ui.removeCallbacks(sceneTimeout);
            ui.removeCallbacks(initTimeout);
            try {
                JSONObject o = new JSONObject();
                o.put("ok", true);
                // A null token is sent as an empty string.
                o.put("token", token == null ? "" : token);
                deliver(o);
            } catch (Throwable th) { /* ignore */ }
        }
        @Override public void onVerifyFailed(AlicomFusionEvent e, String nodeId) {
            // Goes through fail, so it is dropped when the attempt has already reported.
            fail("本机号码校验失败：" + eventText(e));
        }
        // After a success or an earlier failure reported is true and nothing is sent; otherwise
        // the closed page counts as a cancellation.
        @Override public void onTemplateFinish(AlicomFusionEvent e) {
            // 授权页已关闭且还没有结果
            if (!reported) fail("已取消一键登录");
        }
        @Override public void onAuthEvent(AlicomFusionEvent e) {
            Timber.tag(TAG).d("authEvent " + eventText(e));
        }
        // 中断事件只记录并更新网页上的过程文字；无回调的兜底由 initTimeout / sceneTimeout 负责。
        @Override public void onVerifyInterrupt(AlicomFusionEvent e) {
            // A null event or error code becomes an empty string, so the equals checks below
            // simply do not match.
            String code = (e == null || e.getErrorCode() == null) ? "" : e.getErrorCode();
            Timber.tag(TAG).d("interrupt " + eventText(e));
            // These two codes get a fixed progress text; any other interrupt shows the SDK's own
            // message and code.
            if ("900003".equals(code) || "900004".equals(code)) {
                stage("正在向运营商校验本机号码…");
                return;
            }
            stage("运营商校验中：" + eventText(e));
        }
        @Override public void onHalfWayVerifySuccess(String nodeName, String result, AlicomFusionEvent e, HalfWayVerifyResult h) {}
        // The bridge supplies neither a phone number nor a refreshed token, so these return an
        // empty string and null.
        @Override public String onGetPhoneNumberForVerification(String nodeId, AlicomFusionEvent e) { return ""; }
        @Override public AlicomFusionAuthToken onSDKTokenUpdate() { return null; }
    };

    // 授权页 UI 定制：协议链接、默认不勾选、同意弹窗
    private final AlicomFusionAuthUICallBack uiCallback = new AlicomFusionAuthUICallBack() {
        @Override
        public void onPhoneNumberVerifyUICustomView(String tid, String nodeId, FusionNumberAuthModel m) {
            try {
                // Configures the builder the SDK passes in; an exception here is only logged and
                // does not fail the attempt.
                m.getBuilder()
                    .setAppPrivacyOne("《用户协议》", "https://portal.example/legal/?doc=terms")
                    .setAppPrivacyTwo("《隐私政策》", "https://portal.example/legal/?doc=privacy")
                    .setPrivacyBefore("登录即表示同意")
                    .setPrivacyEnd("")
                    .setPrivacyState(false)                   // 默认不勾选，要用户手动同意
                    .setPrivacyAlertIsNeedShow(true)          // 不勾选直接点登录 → 弹窗
                    .setPrivacyAlertTitleContent("请阅读并同意")
                    .setPrivacyAlertBtnContent("同意并继续")    // 弹窗里点这个 = 同意并登录
                    .setSwitchAccHidden(true)                 // 不显示切换其他登录方式
                    .setPrivacyOneColor(0xFF6C5CE7)           // 协议链接颜色 #6C5CE7
                    .setPrivacyTwoColor(0xFF6C5CE7)
                    .setPrivacyAlertOneColor(0xFF6C5CE7)
                    .setPrivacyAlertTwoColor(0xFF6C5CE7)
                    .setPrivacyAlertThreeColor(0xFF888888);    // 弹窗第三段文字用灰色
            } catch (Throwable t) { Timber.tag(TAG).w(t, "ui config failed"); }
        }
        // The SMS pages get no customisation.
        @Override public void onSMSSendVerifyUICustomView(String tid, String nodeId, AlicomFusionUpSMSView v, String p, String s) {}
        @Override public void onSMSCodeVerifyUICustomView(String tid, String nodeId, boolean t, AlicomFusionVerifyCodeView v) {}
    };

    /**
     * Message first, then the code in full-width brackets; a missing message becomes 未知错误 and a
     * missing code is left out, so message 超时 with code E1 gives 超时（E1）.
     */
    private String eventText(AlicomFusionEvent e) {
        if (e == null) return "未知错误";
        String code = e.getErrorCode() == null ? "" : e.getErrorCode();
        String msg = e.getErrorMsg() == null ? "" : e.getErrorMsg();
        return (msg.isEmpty() ? "未知错误" : msg) + (code.isEmpty() ? "" : "（" + code + "）");
    }

    /**
     * The single failure path: returns at once if the attempt already reported, otherwise marks
     * it, cancels both timeouts and sends an object with ok false and msg.
     */
    private void fail(final String msg) {
        if (reported) return;
        reported = true;
        ui.removeCallbacks(sceneTimeout);
        ui.removeCallbacks(initTimeout);
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("msg", msg == null ? "" : msg);
            deliver(o);
        } catch (Throwable t) { /* ignore */ }
    }

    private void deliver(final JSONObject payload) {
        // A JSON object literal is valid JavaScript, so it is spliced in as the argument; the &&
        // guard skips the call when the page has no handler defined.
        final String js = "window.__yxFusionResult && window.__yxFusionResult(" + payload.toString() + ")";
        // evaluateJavascript must be called on the UI thread, so it is posted there whichever
        // thread called deliver.
        ui.post(() -> { try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {} });
    }

    // 把过程文字回传网页显示
    private void stage(final String msg) {
        // Empty text is not sent; JSONObject.quote below turns the rest into an escaped JavaScript
        // string literal.
        if (msg == null || msg.isEmpty()) return;
        final String js = "window.__yxFusionStage && window.__yxFusionStage(" + JSONObject.quote(msg) + ")";
        ui.post(() -> { try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {} });
    }
}
