/*
 * Renders the one-row call widget from the shared preference file owned by CallWidgetProvider,
 * reusing its keys, its firstChar and its callIntent. Because of that, this widget and the larger
 * call widget open the app in the same way for the same character. onUpdate and refresh both
 * rebuild every placed instance with identical views.
 */
package com.a8q9.yanxi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * 通话（窄条）组件。一行：头像 + 名字 + 提示 + 拨打按钮，点整行、头像或按钮都直接拨打。
 * 数据复用 CallWidgetProvider.PREFS。
 */
public class CallWidgetBarProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The views do not depend on the widget id, so every instance receives the same content.
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    public static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            // Looks up only this provider's instances; any failure is swallowed and the widgets
            // keep their previous content.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CallWidgetBarProvider.class));
            for (int id : ids) mgr.updateAppWidget(id, build(ctx));
        } catch (Throwable ignored) {}
    }

    static RemoteViews build(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_call_bar);
        SharedPreferences sp = ctx.getSharedPreferences(CallWidgetProvider.PREFS, Context.MODE_PRIVATE);
        String name = sp.getString(CallWidgetProvider.K_NAME, "");
        String charId = sp.getString(CallWidgetProvider.K_CHAR, "");
        // An empty name selects the placeholder texts, but the stored character id, even an empty
        // one, is still put into the intent.
        boolean has = name != null && !name.isEmpty();
        v.setTextViewText(R.id.wcb_name, has ? name : "还没选角色");
        v.setTextViewText(R.id.wcb_hint, has ? "点右侧拨打" : "打开言栖同步角色");
        v.setTextViewText(R.id.wcb_avatar, CallWidgetProvider.firstChar(name));
        PendingIntent pi = CallWidgetProvider.callIntent(ctx, charId);
        // The row, the call button and the avatar all share one PendingIntent, so any of them
        // starts the call.
        v.setOnClickPendingIntent(R.id.wcb_root, pi);
        v.setOnClickPendingIntent(R.id.wcb_call, pi);
        v.setOnClickPendingIntent(R.id.wcb_avatar, pi);
        return v;
    }
}
