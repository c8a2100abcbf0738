/*
 * Lets the web page manage the pet image, its name and mood, the floating overlay and the
 * home-screen widget, and fetch recorded audio. Files live in YanxiPetStore, and state lives in
 * the YanxiPetService preferences. Each change refreshes PetWidgetProvider. Image changes restart
 * the overlay while it is on: restartPet stops the service and, 400 ms later, starts it again only
 * if K_ON is still true. Most methods return {"ok":…, "error":code} built by res.
 */
package com.a8q9.yanxi;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/** JS 桥：网页把上传的宠物图交给原生，并管理桌面悬浮窗的显示与编辑。 */
public class YanxiPetBridge {
  private final MainActivity act;

  YanxiPetBridge(MainActivity a) { act = a; }

  /** 当前宠物状态：是否有图、是否开启悬浮窗、有否悬浮窗权限、小组件是否可 pin。 */
  @JavascriptInterface
  public String info() {
    try {
      JSONObject o = new JSONObject();
      o.put("ok", true);
      o.put("hasImage", YanxiPetStore.has(act));
      o.put("on", YanxiPetService.on);
      o.put("overlay", Settings.canDrawOverlays(act));
      // canPin is always reported as true here; actual support is checked only inside pin().
      o.put("canPin", true);
      SharedPreferences p = prefs();
      o.put("name", p.getString("pet_name", ""));
      o.put("mood", p.getString("pet_mood", ""));
      return o.toString();
    } catch (Throwable t) { return res(false, "failed"); }
  }

  /** JS 送上来的 data: URL → 保存为宠物图；同步刷新小组件与常驻窗。 */
  @JavascriptInterface
  public String setImage(String dataUrl) {
    // On a failed save, the timestamp, the widget and the overlay are all left untouched.
    if (!YanxiPetStore.save(act, dataUrl)) return res(false, "save_failed");
    // 记录换图时间(毫秒戳)
    prefs().edit().putLong("pet_at", System.currentTimeMillis()).apply();
    PetWidgetProvider.refresh(act);
    // A running overlay is restarted so that it reloads the image.
    if (YanxiPetService.on) restartPet();
    return res(true, "");
  }

  /** 移除宠物图并刷新桌面小组件。 */
  @JavascriptInterface
  public String clearImage() {
    YanxiPetStore.clear(act);
    PetWidgetProvider.refresh(act);
    if (YanxiPetService.on) restartPet();
    return res(true, "");
  }

  /** 同步昵称/心情到原生，刷新桌面小组件。JSON: { name?, mood? }。 */
  @JavascriptInterface
  public String update(String json) {
    try {
      JSONObject o = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
      SharedPreferences.Editor e = prefs().edit();
      // Only keys present in the JSON are written, so { "mood": "x" } leaves the stored name
      // unchanged.
      if (o.has("name")) e.putString("pet_name", o.optString("name", ""));
      if (o.has("mood")) e.putString("pet_mood", o.optString("mood", ""));
      e.apply();
      PetWidgetProvider.refresh(act);
      return res(true, "");
    } catch (Throwable t) { return res(false, "failed"); }
  }

  /** 开启桌面悬浮窗。有图但无悬浮权限时返回 no_overlay，并直接跳系统授权页。 */
  @JavascriptInterface
  public String show() {
    if (!YanxiPetStore.has(act)) return res(false, "no_image");
    if (!Settings.canDrawOverlays(act)) {
      openOverlay();
      return res(false, "no_overlay");
    }
    // K_ON is saved before the service starts. restartPet reads this flag, so calling hide within
    // 400 ms of an image change cancels the pending restart.
    prefs().edit().putBoolean(YanxiPetService.K_ON, true).apply();
    YanxiPetService.start(act);
    return res(true, "");
  }

  /** 关闭桌面悬浮窗（保留小组件与图片，可再次开启）。 */
  @JavascriptInterface
  public String hide() {
    prefs().edit().putBoolean(YanxiPetService.K_ON, false).apply();
    YanxiPetService.stop(act);
    return res(true, "");
  }

  /** 直接拉起「悬浮窗权限」系统授权页。 */
  @JavascriptInterface
  public void openOverlay() {
    try {
      Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + act.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(i);
    } catch (Throwable ignored) {}
  }

  /** 请求把桌面小组件钉到桌面。 */
  @JavascriptInterface
  public String pin() {
    try {
      AppWidgetManager mgr = AppWidgetManager.getInstance(act);
      // Pinning is checked for support first; an unsupported launcher reports "unsupported"
      // without making a request.
      if (!mgr.isRequestPinAppWidgetSupported()) return res(false, "unsupported");
      boolean ok = mgr.requestPinAppWidget(
          new ComponentName(act, PetWidgetProvider.class), null, null);
      // true 只代表请求已发出,最终仍由系统弹窗/用户取消决定
      return res(ok, ok ? "" : "denied");
    } catch (Throwable t) { return res(false, "failed"); }
  }

  /** 悬浮窗当前是否开启（供页面对齐按钮状态）。 */
  @JavascriptInterface
  public boolean isOn() { return YanxiPetService.on; }

  /**
   * 取一段桌宠录音(voice.pcm):返回 base64 的 PCM 数据,
   * 取出后即删 — 一段录音只能用一次。无录音/过期/失败返回 {ok:false}。
   */
  @JavascriptInterface
  public String takeVoice() {
    try {
      File f = new File(YanxiPetStore.dir(act), "voice.pcm");
      long at = prefs().getLong(YanxiPetService.K_VOICE_AT, 0L);
      // 不足 3200 字节(约 0.1s)视作空录
      if (!f.isFile() || f.length() < 3200L) return res(false, "empty");
      // A stored timestamp of 0 means none was recorded, so the recording never expires. Otherwise
      // anything older than 120000 ms is deleted and reported as expired.
      if (at > 0 && System.currentTimeMillis() - at > 120000L) {
        // 超时丢弃,删掉陈旧录音
        f.delete();
        return res(false, "expired");
      }
      // The cast assumes the file fits in an int.
      int n = (int) f.length();
      byte[] buf = new byte[n];
      FileInputStream in = new FileInputStream(f);
      // The loop reads until the buffer is full or the stream ends; a short read leaves the rest
      // of the buffer as zeros.
      try { int off = 0; while (off < n) { int r = in.read(buf, off, n - off); if (r <= 0) break; off += r; } } finally { try { in.close(); } catch (Throwable ignored) {} }
      // 取出即删 —— 一段录音只送一次
      f.delete();
      JSONObject o = new JSONObject();
      o.put("ok", true);
      // 时长按 32000 字节/秒估算
      o.put("seconds", n / 32000);
      o.put("data", Base64.encodeToString(buf, Base64.NO_WRAP));
      return o.toString();
    } catch (Throwable t) { return res(false, "failed"); }
  }

  private SharedPreferences prefs() {
    return act.getSharedPreferences(YanxiPetService.PREFS, Context.MODE_PRIVATE);
  }

  /** 图变化后让常驻窗重启以加载新图。 */
  private void restartPet() {
    YanxiPetService.stop(act);
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override public void run() {
        if (prefs().getBoolean(YanxiPetService.K_ON, false)) YanxiPetService.start(act);
      }
    }, 400);
  }

  /**
   * The error key is included only for a non-empty code. If building the JSON fails, a fixed
   * literal with just ok is returned.
   */
  static String res(boolean ok, String code) {
    try {
      JSONObject o = new JSONObject();
      o.put("ok", ok);
      if (code != null && !code.isEmpty()) o.put("error", code);
      return o.toString();
    } catch (Throwable t) { return ok ? "{\"ok\":true}" : "{\"ok\":false}"; }
  }
}
