/*
 * Receives a JSON snapshot from page JavaScript and writes it, in one editor, into the preferences
 * file named by CallWidgetProvider.PREFS, then asks each widget provider to redraw. As a
 * JavascriptInterface method, update runs on the WebView's bridge thread rather than the UI
 * thread.
 */
package com.a8q9.yanxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** JS 桥 —— JS 把最新的「下一通电话」「最近心情」「最近一条对话」推来，原生落盘到
 *  SharedPreferences 后刷新桌面小组件。
 *
 *  @JavascriptInterface
 *  ● update(json)：payload 可能缺字段，缺哪个字段就不碰对应的 key：
 *      { name, charId,             -> yanxi_widget / call_name + call_char
 *        mood, tags, miss, name,   -> yanxi_widget / mood_text + mood_tags + mood_miss + mood_name + mood_char
 *        lastMsg, lastTime      }  -> yanxi_widget / chat_last + chat_last_at
 *      落盘后依次触发 CallWidgetProvider / CallWidgetBarProvider /
 *      MoodWidgetProvider / ChatWidgetProvider 的 refresh。
 */
public class YanxiWidgetBridge {

    /**
     * Used both as the Context for preferences and for each provider's refresh.
     */
    private final MainActivity act;

    YanxiWidgetBridge(MainActivity act) { this.act = act; }

    @JavascriptInterface
    public void update(String json) {
        try {
            // Null or empty input becomes "{}", so nothing is written but the widgets still
            // refresh; malformed JSON throws and neither writes nor refreshes.
            JSONObject o = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            SharedPreferences sp = act.getSharedPreferences(CallWidgetProvider.PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            // 下一通电话
            if (o.has("name"))    e.putString(CallWidgetProvider.K_NAME, o.optString("name", ""));
            if (o.has("charId"))  e.putString(CallWidgetProvider.K_CHAR, o.optString("charId", ""));
            // 最近心情
            if (o.has("mood"))    e.putString(MoodWidgetProvider.K_MOOD, o.optString("mood", ""));
            if (o.has("tags"))    e.putString(MoodWidgetProvider.K_TAGS, o.optString("tags", ""));
            // A missing or non-numeric value falls back to 0.
            if (o.has("miss"))    e.putInt   (MoodWidgetProvider.K_MISS, o.optInt("miss", 0));
            if (o.has("name"))    e.putString(MoodWidgetProvider.K_NAME, o.optString("name", ""));
            if (o.has("charId"))  e.putString(MoodWidgetProvider.K_CHAR, o.optString("charId", ""));
            // 最近一条对话（聊天小挂件）
            if (o.has("lastMsg"))  e.putString(CallWidgetProvider.K_LAST, o.optString("lastMsg", ""));
            if (o.has("lastTime")) e.putLong  (CallWidgetProvider.K_LAST_AT, o.optLong("lastTime", 0));
            // apply updates the in-memory preferences at once, so refreshes that read this file
            // see the new values while the disk write finishes later.
            e.apply();
            // 刷新小组件
            CallWidgetProvider.refresh(act);
            CallWidgetBarProvider.refresh(act);
            MoodWidgetProvider.refresh(act);
            ChatWidgetProvider.refresh(act);
        } catch (Throwable ignored) {}
    }
}
