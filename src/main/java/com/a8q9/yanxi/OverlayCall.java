/*
 * Shows the incoming-call CallUi as a full-screen window above other apps. It is used when
 * full-screen intents are withheld but overlay permission is granted. The static view and wm
 * fields hold the one overlay, so dismiss() can remove it from anywhere, including
 * IncomingCallActivity once its own page appears. Answer and hang-up report to the current
 * YanxiConnection and CallBus the same way the activity does, then remove the overlay.
 */
package com.a8q9.yanxi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * 来电覆盖层：在其它应用之上（TYPE_APPLICATION_OVERLAY）叠一层 CallUi。
 *
 * 需要「显示在其它应用之上」权限；未授予时 available() 为 false，
 * 调用方（{@link IncomingCallActivity}）改走「Activity + 通知」路径。
 */
public final class OverlayCall {

  private static View view;
  private static WindowManager wm;

  private OverlayCall() {}

  public static boolean available(Context ctx) {
    try { return Settings.canDrawOverlays(ctx); } catch (Throwable t) { return false; }
  }

  public static void show(Context ctx, String charId, String name, String opening, String subtitle) {
    if (!available(ctx)) return;
    // Any earlier overlay is removed first, so this class has at most one attached.
    dismiss();
    try {
      // The application context keeps the window and its callbacks independent of whichever
      // component called show.
      Context app = ctx.getApplicationContext();
      WindowManager w = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
      if (w == null) return;
      View v = CallUi.build(app, name, subtitle, x -> answer(app, charId, name, opening), x -> hangup());
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
          PixelFormat.TRANSLUCENT);
      lp.gravity = Gravity.TOP | Gravity.START;
      w.addView(v, lp);
      view = v;
      wm = w;
    } catch (Throwable ignored) {}
  }

  public static void dismiss() {
    try {
      if (wm != null && view != null) wm.removeView(view);
    } catch (Throwable ignored) {}
    // The fields are cleared even when removeView throws, so a later show starts with no stale
    // window.
    view = null;
    wm = null;
  }

  private static void answer(Context app, String charId, String name, String opening) {
    YanxiConnection c = CallBus.current();
    if (c != null) c.markAnsweredFromApp();
    CallBus.setPending("answered", charId, name, opening);
    MainActivity act = CallBus.activity();
    if (act != null) act.deliverAnswered(charId, name, opening);
    YanxiTelecom.openApp(app);
    dismiss();
  }

  private static void hangup() {
    YanxiConnection c = CallBus.current();
    if (c != null) c.cancelFromApp();
    CallBus.onDeclined();
    dismiss();
  }
}
