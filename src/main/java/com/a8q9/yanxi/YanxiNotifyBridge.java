/*
 * Lets the web page post a system notification by passing JSON. Absent fields get defaults, then
 * YanxiNotify.show does the work, and the result is returned as {"ok": true|false}.
 */
package com.a8q9.yanxi;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** JS 桥：网页调用，由原生决定 channel/importance 后发通知。 */
public class YanxiNotifyBridge {
  private final MainActivity act;
  YanxiNotifyBridge(MainActivity a) { act = a; }

  /** 入参 JSON: { title, body, tag, kind, sticky, sid } → 返 { ok } */
  @JavascriptInterface
  public String notify(String json) {
    JSONObject o;
    // A null or empty payload is parsed as {}, which still posts a notification with the default
    // title, while malformed JSON returns ok false.
    try { o = new JSONObject(json == null || json.isEmpty() ? "{}" : json); } catch (Throwable e) { return "{\"ok\":false}"; }
    boolean ok = YanxiNotify.show(act,
        o.optString("title", "言栖"),
        o.optString("body", ""),
        o.optString("tag", "yx"),
        o.optString("kind", "sys"),
        o.optBoolean("sticky", false),
        o.optString("sid", ""));
    try { return new JSONObject().put("ok", ok).toString(); } catch (Throwable e) { return "{\"ok\":false}"; }
  }
}
