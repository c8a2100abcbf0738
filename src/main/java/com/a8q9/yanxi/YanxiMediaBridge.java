/*
 * Receives playback state as JSON from the web page and forwards it to YanxiMedia. A "stop" flag,
 * or a call to stop(), clears the session and its notification; any other payload is passed to
 * update after act.startGuard(). Missing fields fall back to empty strings, false or 0.
 */
package com.a8q9.yanxi;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** JS 桥：静默同步音乐状态到 Android MediaSession + MediaStyle 通知（锁屏封面/进度条/歌词）。 */
public class YanxiMediaBridge {
  private final MainActivity act;
  YanxiMediaBridge(MainActivity a) { act = a; }

  @JavascriptInterface
  public void update(String json) {
    boolean stop = false;
    JSONObject o;
    // A null or empty payload is parsed as {}, which means an update with empty fields, while
    // malformed JSON returns without doing anything.
    try { o = new JSONObject(json == null || json.isEmpty() ? "{}" : json); stop = o.optBoolean("stop", false); } catch (Throwable e) { return; }
    try {
      if (stop) {
        YanxiMedia.stop(act);
        return;
      }
      act.startGuard();
      YanxiMedia.update(act,
          o.optString("title", ""), o.optString("artist", ""), o.optString("album", ""),
          o.optString("lyric", ""), o.optString("cover", ""),
          o.optBoolean("playing", false), o.optLong("duration", 0), o.optLong("position", 0));
    } catch (Throwable ignored) {}
  }

  @JavascriptInterface
  public void stop() { YanxiMedia.stop(act); }
}
