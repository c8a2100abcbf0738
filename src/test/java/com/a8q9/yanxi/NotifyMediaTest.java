/*
 * Tests, under Robolectric, the two JavaScript bridges the main activity puts on its WebView: one
 * posts notifications from JSON and one drives a media-style player notification and a media
 * session. Each test builds a fresh activity, reads the WebView from its private field and calls
 * the bridge objects directly, as the page would. Results are read back through the shadow
 * notification manager, the playback state held in YanxiMedia's static session, and the last
 * script the WebView evaluated. The media tests depend on the player notification using id 55.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NotifyMediaTest {
  /**
   * Masking with both flags lets one assertion prove exactly one is set: a sticky notice gives
   * FLAG_ONGOING_EVENT alone, a plain one FLAG_AUTO_CANCEL alone.
   */
  private static final int FLAGS = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
  private MainActivity act;
  private WebView web;
  private NotificationManager nm;
  private ShadowNotificationManager snm;

  @Before
  public void setUp() {
    // setup() runs the activity through create, start and resume, so the WebView and its
    // JavaScript interfaces exist before any bridge call.
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Reads the private field named "web" by reflection; renaming that field breaks every test
    // here.
    web = ReflectionHelpers.getField(act, "web");
    nm = act.getSystemService(NotificationManager.class);
    snm = shadowOf(nm);
  }

  /**
   * Returns the bridge's JSON reply string; the interface name must match the one the activity
   * registers.
   */
  private String notify(String json) {
    return ((YanxiNotifyBridge) shadowOf(web).getJavascriptInterface("YanxiNotifyNative")).notify(json);
  }

  private void media(String json) {
    ((YanxiMediaBridge) shadowOf(web).getJavascriptInterface("YanxiMediaNative")).update(json);
  }

  /**
   * Null when no notification with id 55 is posted or it was cancelled, which the stop test relies
   * on.
   */
  private Notification player() { return snm.getNotification(55); }

  /**
   * The session lives in a static field, so this sees whichever session the bridge created last.
   */
  private Object session() { return ReflectionHelpers.getStaticField(YanxiMedia.class, "session"); }

  /**
   * Reads the state last set on the session through the framework's private field.
   */
  private PlaybackState state() { return ReflectionHelpers.getField(session(), "mPlaybackState"); }

  /**
   * Only the most recent script is kept, so each check must follow its own action before the next
   * one runs.
   */
  private String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

  /**
   * Joins title and text with "|", so title "Song" and text "la" give "Song|la"; a missing extra
   * shows as "null".
   */
  private static String texts(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  @Test
  public void notifyPostsStickyPayNoticeOpeningItsSid() {
    // A sticky pay notice must land on the high-importance pay channel, carry only the ongoing
    // flag and open with sid "s9" in its intent.
    assertEquals("{\"ok\":true}", notify("{\"title\":\"到账\",\"body\":\"9元\",\"tag\":\"p\",\"kind\":\"pay\",\"sticky\":true,\"sid\":\"s9\"}"));
    Notification n = snm.getAllNotifications().get(0);
    assertEquals("yanxi_pay", n.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("yanxi_pay").getImportance());
    assertEquals("到账|9元", texts(n));
    assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & FLAGS);
    assertEquals("s9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("sid"));
  }

  @Test
  public void otherKindsUseDefaultChannelsAndBadJsonShowsNothing() {
    // Kind "msg" maps to yanxi_msg, while an unknown kind such as "odd" falls back to yanxi_sys.
    notify("{\"title\":\"a\",\"kind\":\"msg\"}");
    notify("{\"title\":\"b\",\"kind\":\"odd\"}");
    // Malformed JSON is answered with {"ok":false} and posts nothing, so the count stays at 2.
    assertEquals("{\"ok\":false}", notify("{oops"));
    assertEquals(2, snm.size());
    for (Notification n : snm.getAllNotifications()) {
      // The two notices are told apart by the title prefix "a".
      assertEquals(texts(n).startsWith("a") ? "yanxi_msg" : "yanxi_sys", n.getChannelId());
      assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(n.getChannelId()).getImportance());
      assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & FLAGS);
      assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("sid"));
    }
  }

  @Test
  public void mediaUpdatePostsMediaStyleWithStateActionsAndCover() throws Exception {
    // An 8×8 PNG encoded with ImageIO serves as the cover image.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
    // Port 0 lets the OS pick a free port, read back below through getAddress().getPort().
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/c.png", x -> {
      x.sendResponseHeaders(200, png.size());
      x.getResponseBody().write(png.toByteArray());
      x.close();
    });
    srv.start();
    try {
      // The lyric is given alongside the artist; the expected text below shows the lyric wins.
      media("{\"title\":\"Song\",\"artist\":\"Ar\",\"lyric\":\"la\",\"playing\":true,\"duration\":200000,\"position\":5000,"
          + "\"cover\":\"http://127.0.0.1:" + srv.getAddress().getPort() + "/c.png\"}");
      assertEquals(PlaybackState.STATE_PLAYING, state().getState());
      assertEquals(5000, state().getPosition());
      Notification n = player();
      assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
      assertEquals("Song|la", texts(n));
      // Expected order is previous, play/pause toggle, next, each as title and cmd extra; the
      // toggle shows its pause title while playing.
      String[] want = {"上一首:prev", "暂停:toggle", "下一首:next"};
      for (int i = 0; i < 3; i++) {
        Intent in = shadowOf(n.actions[i].actionIntent).getSavedIntent();
        assertEquals(MediaActionReceiver.class.getName(), in.getComponent().getClassName());
        assertEquals(want[i], n.actions[i].title + ":" + in.getStringExtra("cmd"));
      }
      // The cover is fetched off the main thread, so this polls up to 100 times with 50 ms sleeps
      // (about 5 s), idling the main looper each time so the posted update runs.
      for (int i = 0; i < 100 && player().getLargeIcon() == null; i++) {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
      }
      assertNotNull(player().getLargeIcon());
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      srv.stop(0);
    }
  }

  @Test
  public void stopCancelsButUnparseableStopIsIgnored() {
    media("{\"title\":\"Song\",\"playing\":true}");
    // The closing brace is missing, so this stop request is ignored and the notification stays.
    media("{\"stop\":true");
    assertNotNull(player());
    media("{\"stop\":true}");
    assertNull(player());
    assertEquals(PlaybackState.STATE_STOPPED, state().getState());
    // An update after a stop must make the session active again.
    media("{\"title\":\"Next\",\"playing\":true}");
    assertTrue(((MediaSession) session()).isActive());
  }

  @Test
  public void receiverTogglesNativelyAndPassesCommandsAndSeekSeconds() throws Exception {
    // With no title, the notification title falls back to a fixed app name and the artist becomes
    // the text.
    media("{\"artist\":\"Ar\",\"playing\":true}");
    assertEquals("言栖音乐|Ar", texts(player()));
    // Sending the toggle intent makes the receiver forward "pause" to the page and flip the
    // notification itself: the toggle title changes and the ongoing flag is cleared.
    player().actions[1].actionIntent.send();
    ShadowLooper.idleMainLooper();
    assertEquals("window.yxMediaAction && window.yxMediaAction(\"pause\")", js());
    assertEquals("播放", player().actions[1].title.toString());
    assertEquals(0, player().flags & Notification.FLAG_ONGOING_EVENT);
    player().actions[2].actionIntent.send();
    ShadowLooper.idleMainLooper();
    assertEquals("window.yxMediaAction && window.yxMediaAction(\"next\")", js());
    // Simulates a system seek by calling dispatchSeekTo with a null caller; 90500 ms must reach
    // the page as 90.5 seconds.
    ReflectionHelpers.callInstanceMethod(session(), "dispatchSeekTo",
        ClassParameter.from(RemoteUserInfo.class, null), ClassParameter.from(long.class, 90500L));
    ShadowLooper.idleMainLooper();
    assertEquals("window.yxMediaSeek && window.yxMediaSeek(90.5)", js());
  }
}
