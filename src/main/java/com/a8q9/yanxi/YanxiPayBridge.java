/*
 * Starts app payment from the page with the payment SDK's PayTask and reports the outcome through
 * a JavaScript callback. alipayApp hops to the main thread to check the page host and the order
 * string, then runs the blocking payV2 on a worker thread. deliver builds the callback script and
 * evaluates it on the main thread. Every outcome goes through deliver, including rejections and
 * failures.
 */
package com.a8q9.yanxi;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * JS 桥：网页用 window.yanxiPay.alipayApp(orderStr) 拉起支付宝 App 支付；
 * 支付结果通过 evaluateJavascript 回调 window.__yxAppPayResult({resultStatus,memo})。
 * 仅允许受信任域名下的页面调用。
 */
public class YanxiPayBridge {
  private static final String TAG = "YanxiPay";
  private final Activity act;
  private final WebView web;
  private final Handler ui = new Handler(Looper.getMainLooper());

  YanxiPayBridge(Activity a, WebView w) { act = a; web = w; }

  @JavascriptInterface
  public void alipayApp(final String orderStr) {
    // The checks run on the main thread because WebView.getUrl must be called there, and
    // JavascriptInterface methods are invoked on another thread.
    ui.post(() -> {
      if (!trusted()) { deliver("4000", "页面来源不受信任"); return; }
      if (orderStr == null || orderStr.trim().isEmpty()) { deliver("4000", "订单信息为空"); return; }
      // 支付 SDK 的 payV2 是阻塞调用，必须放子线程跑，结果再回主线程投递给网页。
      new Thread(() -> runPay(orderStr), "yanxi-alipay").start();
    });
  }

  private boolean trusted() {
    try {
      String url = web.getUrl();
      // A null URL, or one with no host, is rejected. Only one exact host or a subdomain of the
      // fixed suffix is accepted, compared case-insensitively.
      String h = Uri.parse(url == null ? "" : url).getHost();
      if (h == null) return false;
      h = h.toLowerCase();
      return h.equals("chat.app.example") || h.endsWith(".app.example");
    } catch (Throwable t) { return false; }
  }

  private void runPay(String orderStr) {
    // If the SDK throws or returns no resultStatus, the page receives "4000", with the exception
    // message as the memo when there is one.
    String status = "4000", memo = "";
    try {
      // PayTask.payV2 会阻塞当前线程直到支付宝返回,此子线程里调用正合适。
      Map<String, String> res = new PayTask(act).payV2(orderStr, true);
      if (res != null) {
        if (res.get("resultStatus") != null) status = res.get("resultStatus");
        if (res.get("memo") != null) memo = res.get("memo");
      }
    } catch (Throwable t) {
      Timber.tag(TAG).w(t, "alipay pay failed");
      if (t.getMessage() != null) memo = t.getMessage();
    }
    deliver(status, memo);
  }

  private void deliver(final String status, final String memo) {
    String js;
    try {
      JSONObject o = new JSONObject();
      o.put("resultStatus", status);
      o.put("memo", memo == null ? "" : memo);
      js = "window.__yxAppPayResult && window.__yxAppPayResult(" + o.toString() + ")";
    } catch (Throwable t) { return; }
    // The script is built off the main thread but evaluated back on it. The guard in the script
    // skips the call when the page has not defined the callback.
    ui.post(() -> { try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {} });
  }
}
