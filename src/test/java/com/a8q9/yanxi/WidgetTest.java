/*
 * Creates one instance of each of the four home-screen widgets through the shadow
 * AppWidgetManager. The tests check the text each widget shows and the intent each tap fires. Data
 * enters through the YanxiWidgetNative bridge of a freshly set-up MainActivity, and the tests then
 * read the widgets' rendered views. An update must therefore refresh every widget, and a later
 * partial update must keep the stored keys it leaves out.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  /**
   * A fixed time of 400 days in milliseconds, so the expected chat time is formatted from the same
   * value the bridge receives.
   */
  private static final long AT = 86_400_000L * 400;
  private Application app;
  private ShadowAppWidgetManager wm;
  private int call, bar, mood, chat;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    wm = shadowOf(AppWidgetManager.getInstance(app));
    call = wm.createWidget(CallWidgetProvider.class, R.layout.widget_call);
    bar = wm.createWidget(CallWidgetBarProvider.class, R.layout.widget_call_bar);
    mood = wm.createWidget(MoodWidgetProvider.class, R.layout.widget_mood);
    chat = wm.createWidget(ChatWidgetProvider.class, R.layout.widget_chat);
  }

  private YanxiWidgetBridge bridge() {
    // Reads MainActivity's private web field by name.
    WebView web = ReflectionHelpers.getField(Robolectric.buildActivity(MainActivity.class).setup().get(), "web");
    YanxiWidgetBridge b = (YanxiWidgetBridge) shadowOf(web).getJavascriptInterface("YanxiWidgetNative");
    b.update("{\"name\":\"Lin\",\"charId\":\"c7\",\"mood\":\"想你\",\"tags\":\"温柔\",\"miss\":130,\"lastMsg\":\"晚安\",\"lastTime\":" + AT + "}");
    return b;
  }

  private String texts(int w, int... ids) {
    StringBuilder s = new StringBuilder();
    // Each view's text is followed by a bar, so "Lin|L|" stands for two views.
    for (int id : ids) s.append(((TextView) wm.getViewFor(w).findViewById(id)).getText()).append('|');
    return s.toString();
  }

  private int bar() { return ((ProgressBar) wm.getViewFor(mood).findViewById(R.id.wm_bar)).getProgress(); }

  private void assertTap(int w, int id, String action) {
    wm.getViewFor(w).findViewById(id).performClick();
    Intent i = shadowOf(app).getNextStartedActivity();
    // Component, action extra and charId extra are compared as one string, so a failure shows all
    // three at once.
    assertEquals(MainActivity.class.getName() + "|" + action + "|c7",
        i.getComponent().getClassName() + "|" + i.getStringExtra("action") + "|" + i.getStringExtra("charId"));
  }

  @Test
  public void bridgeUpdateShowsStoredValuesOnEveryWidget() {
    bridge();
    assertEquals("Lin|在线 · 点一下就能听见 TA|L|", texts(call, R.id.wc_name, R.id.wc_hint, R.id.wc_avatar));
    assertEquals("Lin|点右侧拨打|L|", texts(bar, R.id.wcb_name, R.id.wcb_hint, R.id.wcb_avatar));
    assertEquals("L|Lin|温柔|想你|130%|", texts(mood, R.id.wm_avatar, R.id.wm_name, R.id.wm_tags, R.id.wm_mood, R.id.wm_miss));
    // miss 130 is shown as 130% while the bar reads 100, so the bar is capped but the text is not.
    assertEquals(100, bar());
    assertEquals("L|Lin|" + DateFormat.format("MM-dd HH:mm", AT) + "|晚安|",
        texts(chat, R.id.wt_avatar, R.id.wt_name, R.id.wt_time, R.id.wt_msg));
  }

  @Test
  public void partialPayloadTouchesOnlyItsKeys() {
    bridge().update("{\"name\":\"Mo\",\"miss\":-5}");
    // miss -5 shows as -5% and the bar reads 0, while mood and the last message keep the values
    // from the first update.
    assertEquals("Mo|想你|-5%|", texts(mood, R.id.wm_name, R.id.wm_mood, R.id.wm_miss));
    assertEquals(0, bar());
    assertEquals("Mo|晚安|", texts(chat, R.id.wt_name, R.id.wt_msg));
    // The tap still carries c7, because charId was not part of the partial payload.
    assertTap(call, R.id.wc_root, "call");
  }

  @Test
  public void emptyStoreShowsPlaceholders() {
    // With nothing stored, each widget shows its own placeholder texts.
    assertEquals("还没选角色|打开言栖后自动同步|言|", texts(call, R.id.wc_name, R.id.wc_hint, R.id.wc_avatar));
    assertEquals("还没选角色|打开言栖同步角色|言|", texts(bar, R.id.wcb_name, R.id.wcb_hint, R.id.wcb_avatar));
    assertEquals("言|言栖|TA 的心情与状态|打开言栖，让 TA 看看你|0%|",
        texts(mood, R.id.wm_avatar, R.id.wm_name, R.id.wm_tags, R.id.wm_mood, R.id.wm_miss));
    assertEquals("言|言栖|还没有聊天记录|打开言栖，最近的对话会显示在这里|",
        texts(chat, R.id.wt_avatar, R.id.wt_name, R.id.wt_time, R.id.wt_msg));
  }

  @Test
  public void eachTapOpensMainActivityWithItsActionAndCharId() {
    bridge();
    // Here the call widget's call button is tapped, while the partial-payload test taps the
    // widget's root.
    assertTap(call, R.id.wc_call, "call");
    assertTap(bar, R.id.wcb_root, "call");
    assertTap(mood, R.id.wm_root, "space");
    assertTap(chat, R.id.wt_root, "chat");
  }
}
