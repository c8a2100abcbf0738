/*
 * Renders the chat widget from the shared preference file: character name, avatar letter, the time
 * of the last message and its text. Each missing value has its own placeholder, chosen
 * independently. One tap anywhere opens MainActivity with an "action" extra of "chat" and the
 * stored character id. onUpdate and refresh both apply the same views to every instance.
 */
package com.a8q9.yanxi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

/**
 * 聊天组件：头像、名字、时间和最近一条聊天内容，点按打开聊天。
 * 数据读自 CallWidgetProvider.PREFS。
 */
public class ChatWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    public static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, ChatWidgetProvider.class));
            for (int id : ids) mgr.updateAppWidget(id, build(ctx));
        } catch (Throwable ignored) {}
    }

    static RemoteViews build(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_chat);
        SharedPreferences sp = ctx.getSharedPreferences(CallWidgetProvider.PREFS, Context.MODE_PRIVATE);
        String name = sp.getString(CallWidgetProvider.K_NAME, "");
        String charId = sp.getString(CallWidgetProvider.K_CHAR, "");
        String last = sp.getString(CallWidgetProvider.K_LAST, "");
        // The default 0 means no timestamp was stored, and the time line then shows the
        // placeholder text.
        long at = sp.getLong(CallWidgetProvider.K_LAST_AT, 0);
        boolean has = name != null && !name.isEmpty();

        v.setTextViewText(R.id.wt_avatar, CallWidgetProvider.firstChar(name));
        v.setTextViewText(R.id.wt_name, has ? name : "言栖");
        v.setTextViewText(R.id.wt_time, at > 0 ? timeText(at) : "还没有聊天记录");
        // A null or empty last message shows the prompt text instead.
        v.setTextViewText(R.id.wt_msg, (last == null || last.isEmpty()) ? "打开言栖，最近的对话会显示在这里" : last);

        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        // It differs from the call widget's intent only in this extra, which is why the request
        // code below must differ.
        i.putExtra("action", "chat");
        if (charId != null) i.putExtra("charId", charId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 33 keeps this PendingIntent separate from the call widgets' code 31,
        // because extras are ignored when PendingIntents are matched.
        PendingIntent pi = PendingIntent.getActivity(ctx, 33, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only the root is clickable, so any tap on the widget opens the chat.
        v.setOnClickPendingIntent(R.id.wt_root, pi);
        return v;
    }

    private static String timeText(long at) {
        long now = System.currentTimeMillis();
        // isToday uses the device's time zone; a message sent at 9:05 today shows the today prefix
        // followed by 09:05 in 24-hour time.
        if (DateUtils.isToday(at)) return "今天 " + DateFormat.format("HH:mm", at);
        // Older messages show month-day and then the 24-hour time.
        return DateFormat.format("MM-dd HH:mm", at).toString();
    }
}
