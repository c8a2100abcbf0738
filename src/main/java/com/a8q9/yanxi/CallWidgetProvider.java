/*
 * Owns the preference file name and the keys shared by all three home-screen widgets. It also
 * renders the full call widget from the stored character name and id, and shows placeholder texts
 * while no name is stored. callIntent builds the PendingIntent that opens MainActivity with an
 * "action" extra of "call" and the character id; the bar widget reuses it. refresh pushes freshly
 * built views to every placed instance of this provider.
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
 * 通话组件：头像 + 名字 + 在线提示 + 拨打按钮。整张组件点 = 直接拨打。
 * 角色名字和 id 存在 PREFS（name/char）中。
 */
public class CallWidgetProvider extends AppWidgetProvider {

    /**
     * Preference file read by this provider, CallWidgetBarProvider and ChatWidgetProvider.
     */
    public static final String PREFS = "yanxi_widget";
    public static final String K_NAME = "call_name";
    public static final String K_CHAR = "call_char";
    // 最近一条聊天及其时间（聊天组件使用）
    public static final String K_LAST = "chat_last";
    /**
     * Read with getLong as epoch milliseconds; ChatWidgetProvider treats the default 0 as no chat
     * yet.
     */
    public static final String K_LAST_AT = "chat_last_at";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    /** 同步主屏上已存在的组件 */
    public static void refresh(Context ctx) {
        // Any failure is swallowed, so the caller gets no error and the widgets keep what they
        // showed before.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CallWidgetProvider.class));
            for (int id : ids) mgr.updateAppWidget(id, build(ctx));
        } catch (Throwable ignored) {}
    }

    static RemoteViews build(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_call);
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = sp.getString(K_NAME, "");
        String charId = sp.getString(K_CHAR, "");
        // A missing or empty name switches both texts to their placeholders.
        boolean has = name != null && !name.isEmpty();
        v.setTextViewText(R.id.wc_name, has ? name : "还没选角色");
        v.setTextViewText(R.id.wc_hint, has ? "在线 · 点一下就能听见 TA" : "打开言栖后自动同步");
        v.setTextViewText(R.id.wc_avatar, firstChar(name));

        PendingIntent pi = callIntent(ctx, charId);
        v.setOnClickPendingIntent(R.id.wc_root, pi);
        v.setOnClickPendingIntent(R.id.wc_call, pi);
        v.setOnClickPendingIntent(R.id.wc_avatar, pi);
        return v;
    }

    static PendingIntent callIntent(Context ctx, String charId) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra("action", "call");
        // Only a null id is skipped, so an empty id is still sent as an extra.
        if (charId != null) i.putExtra("charId", charId);
        // NEW_TASK is needed to start an activity from outside an activity, such as a widget;
        // SINGLE_TOP sends the intent to an instance already on top instead of creating a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // PendingIntent matching ignores extras, so request code 31 keeps this intent separate
        // from the chat widget's code 33; with a shared code, FLAG_UPDATE_CURRENT would overwrite
        // the other intent's extras. FLAG_IMMUTABLE fixes the intent's contents for the launcher.
        return PendingIntent.getActivity(ctx, 31, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns a fixed fallback character for null or empty names, and otherwise the first UTF-16
     * char.
     */
    static String firstChar(String n) { return (n == null || n.isEmpty()) ? "言" : n.substring(0, 1); }
}
