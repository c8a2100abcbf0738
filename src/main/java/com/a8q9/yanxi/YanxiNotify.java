/*
 * Posts a general notification, choosing its channel and importance from kind. Only "pay" gets
 * high importance; "msg" and any other value use default importance, with anything unrecognized
 * going to the system channel. Sticky notifications are ongoing and are not auto-cancelled.
 * Tapping a notification opens MainActivity and passes sid along as an extra when it is non-empty.
 */
package com.a8q9.yanxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** 系统通知工人：按 kind 分 channel(pay=高=heads-up；msg/sys=默认)，可置顶 sticky。 */
public final class YanxiNotify {
  private YanxiNotify() {}
  private static final String CH_PAY = "yanxi_pay";   // 到账 —— 高
  private static final String CH_MSG = "yanxi_msg";   // 消息 —— 默认
  private static final String CH_SYS = "yanxi_sys";   // 系统 —— 默认

  /** 显示一条通知。返回是否成功（无 NotificationManager 或出错时返回 false）。 */
  public static boolean show(Context ctx, String title, String body, String tag, String kind, boolean sticky, String sid) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return false;
      // Any kind other than "pay" or "msg", including null, falls through to the system channel.
      String ch = "pay".equals(kind) ? CH_PAY : ("msg".equals(kind) ? CH_MSG : CH_SYS);
      ensureChannel(nm, ch, kind);
      Intent open = new Intent(ctx, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      // sid 透传给 MainActivity 处理
      if (sid != null && !sid.isEmpty()) open.putExtra("sid", sid);
      // The request code mixes tag and sid, so notifications for different sids get separate
      // PendingIntents instead of overwriting one another's sid extra through FLAG_UPDATE_CURRENT.
      PendingIntent pi = PendingIntent.getActivity(ctx, Math.abs((tag + "|" + sid).hashCode()) % 100000, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = new Notification.Builder(ctx, ch);
      b.setSmallIcon(R.drawable.ic_stat)
       .setContentTitle(title == null ? "言栖" : title)
       .setContentText(body == null ? "" : body)
       .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
       .setAutoCancel(!sticky)
       .setOngoing(sticky)
       .setShowWhen(true)
       .setContentIntent(pi);

      // id 用 tag+title 的 hash，同 tag 同标题的通知覆盖式更新
      int id = Math.abs((tag + "|" + title).hashCode()) % 100000;
      nm.notify(tag == null ? "yx" : tag, id, b.build());
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  private static void ensureChannel(NotificationManager nm, String ch, String kind) {
    // The channel is recreated on every show call, using the importance and name that match its
    // kind.
    int importance = "pay".equals(kind) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
    String name = "pay".equals(kind) ? "到账通知" : ("msg".equals(kind) ? "消息通知" : "系统通知");
    NotificationChannel c = new NotificationChannel(ch, name, importance);
    c.setShowBadge(true);
    nm.createNotificationChannel(c);
  }
}
