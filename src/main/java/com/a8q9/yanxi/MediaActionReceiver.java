/*
 * Handles taps on media notification buttons. A "toggle" command goes straight to YanxiMedia, and
 * any other command is passed to the MainActivity registered in CallBus.
 */
package com.a8q9.yanxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收媒体通知按钮的点击。
 *
 * 播放/暂停直接交给原生播放器，其余命令转交 MainActivity 处理。
 */
public class MediaActionReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.a8q9.yanxi.MEDIA_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String cmd = intent == null ? "" : intent.getStringExtra("cmd");
        if (cmd == null) return;
        // 播放/暂停走原生，不依赖 WebView。
        if ("toggle".equals(cmd)) {
            YanxiMedia.togglePlay();
            return;
        }
        // With no MainActivity registered, the command is dropped.
        MainActivity act = CallBus.activity();
        if (act != null) act.evalMedia(cmd);
    }
}
