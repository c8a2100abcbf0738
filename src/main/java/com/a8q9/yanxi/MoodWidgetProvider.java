/*
 * Fills the home-screen mood widget from the mood_* keys of the SharedPreferences file named by
 * CallWidgetProvider.PREFS. build() turns the stored values into RemoteViews, with fallback text
 * for empty fields. onUpdate and refresh() both push that same view to every placed widget.
 * Tapping the card opens MainActivity with action "space" and the stored character id.
 */
package com.a8q9.yanxi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * 桌面心情 Widget。数据来自 SharedPreferences("yanxi_widget") 的 mood_* 键，
 * 调用 refresh() 刷新本组件。点击整卡进入心念空间。
 */
public class MoodWidgetProvider extends AppWidgetProvider {

  public static final String K_NAME = "mood_name";
  public static final String K_CHAR = "mood_char";
  public static final String K_MOOD = "mood_text";
  public static final String K_TAGS = "mood_tags";
  public static final String K_MISS = "mood_miss";  // Int 0-100

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) mgr.updateAppWidget(id, build(ctx));
  }

  public static void refresh(Context ctx) {
    try {
      AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, MoodWidgetProvider.class));
      // Every instance of this provider receives identical views; any exception is swallowed.
      for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    } catch (Throwable ignored) {}
  }

  static RemoteViews build(Context ctx) {
    RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_mood);
    SharedPreferences p = ctx.getSharedPreferences(CallWidgetProvider.PREFS, Context.MODE_PRIVATE);
    String name = p.getString(K_NAME, "");
    String mood = p.getString(K_MOOD, "");
    String tags = p.getString(K_TAGS, "");
    int miss = p.getInt(K_MISS, 0);
    String charId = p.getString(K_CHAR, "");

    boolean hasChar = name != null && !name.isEmpty();
    rv.setTextViewText(R.id.wm_avatar, CallWidgetProvider.firstChar(name));
    rv.setTextViewText(R.id.wm_name, hasChar ? name : "言栖");
    rv.setTextViewText(R.id.wm_tags, (tags == null || tags.isEmpty()) ? "TA 的心情与状态" : tags);
    rv.setTextViewText(R.id.wm_mood,
        (mood == null || mood.isEmpty()) ? "打开言栖，让 TA 看看你" : mood);
    rv.setTextViewText(R.id.wm_miss, miss + "%");
    // Only the bar is clamped to 0..100 and the text shows the raw value. A stored 130 reads
    // "130%" with a full bar, and -5 reads "-5%" with an empty bar.
    rv.setProgressBar(R.id.wm_bar, 100, Math.max(0, Math.min(100, miss)), false);

    Intent open = new Intent(ctx, MainActivity.class);
    open.setAction(Intent.ACTION_VIEW);
    open.putExtra("action", "space");
    if (charId != null) open.putExtra("charId", charId);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // UPDATE_CURRENT replaces the extras of a matching PendingIntent with request code 32 on every
    // rebuild, so a tap follows the latest stored character.
    PendingIntent pi = PendingIntent.getActivity(
        ctx, 32, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    rv.setOnClickPendingIntent(R.id.wm_root, pi);
    return rv;
  }
}
