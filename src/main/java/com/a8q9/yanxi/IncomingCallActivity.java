/*
 * Rings TA's incoming call in one of two ways and posts a call notification with both. The first
 * is this full-screen page. The second is OverlayCall, used when full-screen intents are refused
 * and overlay permission is granted. show() picks the way; the page then vibrates, builds CallUi
 * with answer and hang-up callbacks, and arms a ring timeout. The static weak reference sCurrent
 * lets the static dismiss() reach the live page. Answer, hang-up, timeout and destruction all
 * reach that one teardown, which stops timers and vibration, removes the notification and finishes
 * the page.
 */
package com.a8q9.yanxi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * TA 来电的全屏 UI（用于自建「情侣来电」、模拟来电）：
 * 直接拉起本页，并发一条来电通知；允许全屏意图时由通知的全屏意图调起本页。
 *
 * 接听后：打开言栖并投递接听状态；挂断：清理来电状态。
 * Android 14+ 需能使用全屏意图，否则在已授「显示在其它应用之上」时改用覆盖层。
 */
public class IncomingCallActivity extends Activity {

  private static final String TAG = "YanxiIncoming";
  private static final String CHANNEL = "yanxi_incoming";
  /**
   * notifyIncoming and cancelNotify share this id, so a repeat call replaces the earlier
   * notification and dismiss removes it.
   */
  private static final int NOTIFY_ID = 77;
  /**
   * Ring time in milliseconds (45 s) before the timeout runnable may hang up.
   */
  private static final long RING_TIMEOUT = 45_000;

  private static final String EXTRA_CHAR_ID = "charId";
  private static final String EXTRA_NAME = "name";
  private static final String EXTRA_OPENING = "opening";
  private static final String EXTRA_SUB = "subtitle";

  /**
   * Refers to the page now showing. It is weak so the static field does not keep a finished
   * Activity alive, and dismiss clears it, which is how onDestroy tells a handled call from one
   * closed by Back or the system.
   */
  private static WeakReference<IncomingCallActivity> sCurrent;

  private String charId = "";
  private String name = "TA";
  private String opening = "";
  private String subtitle = "想你了 · 正在呼叫";

  private Handler handler;
  private Runnable timeout;
  private Vibrator vibrator;

  /** 拉起一次来电：无法全屏时优先用覆盖层，并总是发一条来电通知。 */
  public static void show(Context ctx, String charId, String name, String opening, String subtitle) {
    Intent i = new Intent(ctx, IncomingCallActivity.class);
    // SINGLE_TOP with CLEAR_TOP sends a second call to a page already on top through onNewIntent
    // instead of stacking another page.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Null arguments are stored as "", so readIntent's "TA" default applies only when an extra is
    // missing; notifyIncoming itself turns an empty name into "TA" for the title.
    i.putExtra(EXTRA_CHAR_ID, charId == null ? "" : charId);
    i.putExtra(EXTRA_NAME, name == null ? "" : name);
    i.putExtra(EXTRA_OPENING, opening == null ? "" : opening);
    i.putExtra(EXTRA_SUB, subtitle == null ? "" : subtitle);

    boolean fullScreen = fullScreenAllowed(ctx);
    // 不能用全屏意图但已授「显示在其它应用之上」→ 用覆盖层显示来电，并发一条普通来电通知。
    if (!fullScreen && OverlayCall.available(ctx)) {
      OverlayCall.show(ctx, charId, name, opening, subtitle);
      notifyIncoming(ctx, i, name, subtitle, false);
      return;
    }
    // Starting an activity may throw here; the failure is logged and the notification below still
    // goes out.
    try {
      ctx.startActivity(i);
    } catch (Throwable t) {
      Timber.tag(TAG).w(t, "startActivity blocked");
    }

    // 无法直接拉起时由通知兜底；能全屏则带 fullScreenIntent 让通知直接调起本页。
    notifyIncoming(ctx, i, name, subtitle, fullScreen);
  }

  /** 关闭覆盖层与当前来电页，并停止震动、撤掉通知。 */
  public static void dismiss() {
    OverlayCall.dismiss();
    // sCurrent is cleared before finish so the page's onDestroy no longer sees itself as current
    // and does not decline the call again.
    IncomingCallActivity c = sCurrent == null ? null : sCurrent.get();
    sCurrent = null;
    if (c != null) {
      try {
        c.cancelTimers();
        c.stopVibrate();
        c.cancelNotify();
        c.finish();
      } catch (Throwable ignored) {}
    }
  }

  static boolean fullScreenAllowed(Context ctx) {
    // Below Android 14 full-screen intents count as allowed without a check; on 14 and later any
    // exception counts as not allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      return nm != null && nm.canUseFullScreenIntent();
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static void notifyIncoming(Context ctx, Intent intent, String name, String sub, boolean fullScreen) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // 震动由本页自管，渠道本身静默。
      NotificationChannel ch = new NotificationChannel(CHANNEL, "来电",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setSound(null, null);
      ch.enableVibration(false);
      ch.setShowBadge(false);
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);

      // With the fixed request code 1, FLAG_UPDATE_CURRENT makes a repeat call reuse one
      // PendingIntent carrying the newest extras.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pending = PendingIntent.getActivity(ctx, 1, intent, flags);

      Notification.Builder b = new Notification.Builder(ctx, CHANNEL);
      b.setSmallIcon(R.drawable.ic_stat)
          .setContentTitle((name == null || name.isEmpty() ? "TA" : name) + " 来电")
          .setContentText(sub == null ? "" : sub)
          .setCategory(Notification.CATEGORY_CALL)
          .setPriority(Notification.PRIORITY_HIGH)
          .setOngoing(true)
          .setShowWhen(false)
          .setContentIntent(pending);
      // The same PendingIntent is the tap action and, when allowed, the full-screen intent that
      // opens this page directly.
      if (fullScreen) b.setFullScreenIntent(pending, true);
      nm.notify(NOTIFY_ID, b.build());
    } catch (Throwable t) {
      Timber.tag(TAG).w(t, "notify failed");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered first, so dismiss() can reach this page from the moment it exists.
    sCurrent = new WeakReference<>(this);
    readIntent(getIntent());

    // setShowWhenLocked and setTurnScreenOn exist from API 27; the window flags below also cover
    // older releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    getWindow().addFlags(
        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    // 本页已显示，关掉可能同时存在的覆盖层来电。
    OverlayCall.dismiss();

    setContentView(CallUi.build(this, name, subtitle,
        v -> answer(), v -> hangup()));

    startVibrate();

    handler = new Handler(Looper.getMainLooper());
    // Hangs up only if CallBus.active() returns null when the timer fires; otherwise the call
    // keeps ringing.
    timeout = () -> { if (CallBus.active() == null) hangup(); };
    handler.postDelayed(timeout, RING_TIMEOUT);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    readIntent(intent);
    // A new call on the open page: show its caller and give it its own full ring time.
    setContentView(CallUi.build(this, name, subtitle, v -> answer(), v -> hangup()));
    // The old pending timeout is removed before the same runnable is posted again, so only one is
    // queued; vibration started in onCreate keeps running.
    cancelTimers();
    if (handler != null) handler.postDelayed(timeout, RING_TIMEOUT);
  }

  private void readIntent(Intent i) {
    if (i == null) return;
    charId = i.getStringExtra(EXTRA_CHAR_ID) == null ? "" : i.getStringExtra(EXTRA_CHAR_ID);
    name = i.getStringExtra(EXTRA_NAME) == null ? "TA" : i.getStringExtra(EXTRA_NAME);
    opening = i.getStringExtra(EXTRA_OPENING) == null ? "" : i.getStringExtra(EXTRA_OPENING);
    subtitle = i.getStringExtra(EXTRA_SUB) == null ? "想你了 · 正在呼叫" : i.getStringExtra(EXTRA_SUB);
  }

  // ===== 动作 =====

  private void answer() {
    // Cancelled first so the timeout cannot hang up a call that is being answered.
    cancelTimers();
    YanxiConnection c = CallBus.current();
    if (c != null) c.markAnsweredFromApp();
    // 先写入全局 + 直接投递，再立刻打开言栖接管。
    CallBus.setPending("answered", charId, name, opening);
    MainActivity act = CallBus.activity();
    if (act != null) act.deliverAnswered(charId, name, opening);
    YanxiTelecom.openApp(this);
    // dismiss stops vibration, removes the notification and finishes this page.
    dismiss();
  }

  private void hangup() {
    // Cancelled first so the timeout does not run hangup a second time.
    cancelTimers();
    YanxiConnection c = CallBus.current();
    if (c != null) c.cancelFromApp();
    CallBus.onDeclined();     // 无连接时（普通通知兜底）也把来电态收掉
    dismiss();
  }

  private void cancelTimers() {
    if (handler != null && timeout != null) handler.removeCallbacks(timeout);
  }

  // ===== 震动 =====

  private void startVibrate() {
    try {
      vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator == null) return;
      // Timings alternate off and on, starting with off: 0 ms off, 600 on, 400 off, 600 on. Repeat
      // index 0 loops this 1600 ms pattern until stopVibrate cancels it.
      long[] pattern = {0, 600, 400, 600};
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
    } catch (Throwable ignored) {}
  }

  private void stopVibrate() {
    try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
  }

  private void cancelNotify() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Only the call notification's id is cancelled.
      if (nm != null) nm.cancel(NOTIFY_ID);
    } catch (Throwable ignored) {}
  }

  @Override
  protected void onDestroy() {
    cancelTimers();
    stopVibrate();   // 无论哪个入口被系统/用户关掉，都把震动掐死（接听分支 dismiss 之外）
    // Still current means neither answered nor hung up (Back, or the system closed the page):
    // decline the call like the hang-up button, except when the page is only being recreated.
    if (sCurrent != null && sCurrent.get() == this && !isChangingConfigurations()) hangup();
    // On a configuration change hangup was skipped, so the reference is cleared here, and the
    // recreated page registers itself again in onCreate.
    if (sCurrent != null && sCurrent.get() == this) sCurrent = null;
    super.onDestroy();
  }
}
