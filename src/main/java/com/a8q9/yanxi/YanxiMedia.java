/*
 * Mirrors the web page's music playback into one process-wide MediaSession and a MediaStyle
 * notification, with the shared state held in static fields. update stores the track fields,
 * pushes metadata and playback state to the session, and posts the notification. It then starts a
 * background cover download. That download re-posts the metadata and the notification on the UI
 * thread, but only if its URL is still the latest one requested. Session callbacks, notification
 * buttons and togglePlay send commands back to the page through CallBus.activity().evalMedia, so
 * commands are dropped while no activity is registered.
 */
package com.a8q9.yanxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Android MediaStyle 媒体通知(锁屏/下拉都有封面/歌名/播放条/上一首下一首)+ MediaSession。 */
public final class YanxiMedia {
  /**
   * show posts under this id and stop cancels the same id, so both must keep using this one
   * constant.
   */
  private static final int NOTIFY_ID = 55;
  private static final String CHANNEL = "yanxi_music";
  private static MediaSession session;
  private static boolean playing;
  /**
   * After update, the text fields are never null, because null input becomes an empty string.
   * artKey holds the cover URL most recently requested and is used both to skip repeat downloads
   * and to discard stale results.
   */
  private static String title = "", artist = "", album = "", lyric = "", cover = "", artKey = "";
  /**
   * The last decoded cover. update and stop never clear it, so a new track keeps showing the
   * previous cover until its own image arrives.
   */
  private static Bitmap art;
  private static long duration, position;

  private YanxiMedia() {}

  /**
   * Creates the session once per process and reuses it afterwards, active again after a stop().
   * The application context keeps the session from holding onto an activity.
   */
  private static MediaSession ensure(Context ctx) {
    if (session != null) { session.setActive(true); return session; }
    session = new MediaSession(ctx.getApplicationContext(), "YanxiMusic");
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { send("play"); }
      @Override public void onPause() { send("pause"); }
      @Override public void onSkipToNext() { send("next"); }
      @Override public void onSkipToPrevious() { send("prev"); }
      @Override public void onStop() { send("stop"); }
      // The session reports the position in milliseconds, while the page receives seconds; for
      // example, pos 95500 becomes "seek:95.5".
      @Override public void onSeekTo(long pos) {
        MainActivity a = CallBus.activity();
        if (a != null) a.evalMedia("seek:" + (pos / 1000.0));
      }
    });
    session.setActive(true);
    return session;
  }

  /**
   * Forwards a session command to the page; it does nothing when no activity is registered.
   */
  private static void send(String action) {
    MainActivity a = CallBus.activity();
    if (a != null) a.evalMedia(action);
  }

  /** 更新媒体通知。coverUrl 为封面 URL（可空）。 */
  public static void update(Context ctx, String t, String ar, String al, String lyr, String coverUrl, boolean play, long durMs, long posMs) {
    title = t == null ? "" : t;
    artist = ar == null ? "" : ar;
    album = al == null ? "" : al;
    lyric = lyr == null ? "" : lyr;
    playing = play;
    duration = durMs;
    position = posMs;
    // This must run before the setMetadata call below, because session is null until ensure has
    // created it.
    ensure(ctx);
    MediaMetadata.Builder mb = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0, durMs));
    // The bitmap comes from an earlier loadArt call, which may belong to a previous cover URL.
    if (art != null) mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
    session.setMetadata(mb.build());
    // A speed of 1 while playing lets the system advance the progress bar from position on its
    // own, and 0 freezes it while paused.
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                  Math.max(0, position), playing ? 1f : 0f)
        .build());
    // The notification is posted at once with the current art, and loadArt refreshes it later;
    // loadArt returns immediately when the URL is unchanged.
    show(ctx);
    loadArt(ctx, coverUrl);
  }

  /** 停止：清状态 + 取消通知。 */
  public static void stop(Context ctx) {
    // Album, artist, art and artKey are kept, so an update after stop with the same cover URL
    // reuses the held bitmap.
    playing = false; title = ""; lyric = "";
    try {
      if (session != null) {
        session.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 0f).build());
        // The session is deactivated but not released; the next ensure call reactivates this same
        // instance.
        session.setActive(false);
      }
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTIFY_ID);
    } catch (Throwable ignored) {}
  }

  private static void show(Context ctx) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // The channel has low importance and no sound, so the frequent progress re-posts stay
      // silent.
      NotificationChannel ch = new NotificationChannel(CHANNEL, "音乐播放", NotificationManager.IMPORTANCE_LOW);
      ch.setShowBadge(false); ch.setSound(null, null);
      nm.createNotificationChannel(ch);
      Intent open = new Intent(ctx, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent pOpen = PendingIntent.getActivity(ctx, 11, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder b = new Notification.Builder(ctx, CHANNEL);
      b.setSmallIcon(R.drawable.ic_stat)
          .setContentTitle(title.isEmpty() ? "言栖音乐" : title)
          .setContentText(lyric.isEmpty() ? artist : lyric)
          .setSubText(artist)
          .setLargeIcon(art)
          .setContentIntent(pOpen)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setOngoing(playing)
          .setOnlyAlertOnce(true)
          .setShowWhen(false);
      Notification.MediaStyle style = new Notification.MediaStyle()
          .setMediaSession(session.getSessionToken())
          .setShowActionsInCompactView(0, 1, 2);
      b.setStyle(style);
      b.addAction(action(ctx, R.drawable.ic_media_prev, "上一首", 21, "prev"));
      // Only the icon and label follow the state; the command string is always "toggle".
      b.addAction(action(ctx, playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play, playing ? "暂停" : "播放", 22, "toggle"));
      b.addAction(action(ctx, R.drawable.ic_media_next, "下一首", 23, "next"));
      nm.notify(NOTIFY_ID, b.build());
    } catch (Throwable ignored) {}
  }

  /**
   * Each button uses its own request code (21, 22, 23). Intents that differ only in extras would
   * otherwise match one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its cmd.
   */
  private static Notification.Action action(Context ctx, int icon, String label, int reqId, String cmd) {
    Intent i = new Intent(ctx, MediaActionReceiver.class);
    i.setAction(MediaActionReceiver.ACTION);
    i.putExtra("cmd", cmd);
    PendingIntent pi = PendingIntent.getBroadcast(ctx, reqId, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Action.Builder(Icon.createWithResource(ctx, icon), label, pi).build();
  }

  private static void loadArt(Context ctx, String url) {
    // Null, empty and already-requested URLs start no download.
    if (url == null || url.isEmpty() || url.equals(artKey)) return;
    // artKey is set before the thread starts, so a second update with the same URL returns early
    // instead of downloading again.
    artKey = url;
    final Context app = ctx.getApplicationContext();
    new Thread(() -> {
      Bitmap bmp = null;
      // 自建一个支持重定向的客户端,直接抓原图再自己缩放
      try (Response r = new OkHttpClient.Builder()
          .connectTimeout(6, TimeUnit.SECONDS)
          .readTimeout(6, TimeUnit.SECONDS)
          .followRedirects(true)
          .build()
          .newCall(new Request.Builder().url(url).build()).execute()) {
        if (r.isSuccessful() && r.body() != null) {
          bmp = BitmapFactory.decodeStream(r.body().byteStream());
        }
      } catch (Throwable ignored) {}
      // 压到 512×512 作为通知大图标
      if (bmp != null) bmp = Bitmap.createScaledBitmap(bmp, 512, 512, true);
      if (bmp == null) return;
      final Bitmap ready = bmp;
      MainActivity a = CallBus.activity();
      // art is only written on the UI thread, and only while this cover is still the one asked
      // for. If no activity is registered, the bitmap is discarded.
      if (a != null) a.runOnUiThread(() -> {
        // A newer update may have requested another cover while this one loaded; in that case the
        // result is dropped.
        if (!url.equals(artKey)) return;
        art = ready;
        // The session's metadata gets the cover too, for the lock screen and system controls.
        if (session != null) session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0, duration))
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build());
        // The application context is used here because the lambda can run after the calling
        // activity is gone.
        show(app);
      });
    }).start();
  }

  /** 切换播放/暂停，并同步到网页与通知。 */
  static void togglePlay() {
    // The local flag flips immediately without waiting for the page. The session's PlaybackState
    // is left as it was until the next update call.
    playing = !playing;
    MainActivity a = CallBus.activity();
    if (a != null) {
      a.evalMedia(playing ? "play" : "pause");
      show(a);
    }
  }

}
