/*
 * Robolectric tests for the incoming-call path. The page rings through the YanxiCallNative bridge,
 * a self-managed Telecom connection is created and tracked through CallBus, and
 * IncomingCallActivity offers answer and decline. Each outcome goes back to the page as a script,
 * or is kept pending when no MainActivity is attached. CallBus is reached through static methods,
 * so setUp ends any call it still reports and drains the pending event before it builds a fresh
 * activity. The shadow TelecomManager is set to ALLOW_ALL so that incoming-call requests are
 * accepted.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
  /**
   * Ring payload used by most tests. Its charId, name and opening come back on the connection as
   * c1, Ann and hi.
   */
  private static final String RING = "{\"charId\":\"c1\",\"name\":\"Ann\",\"opening\":\"hi\"}";
  private Application app;
  private TelecomManager tm;
  private ActivityController<MainActivity> ctl;
  private WebView web;
  private YanxiCallBridge bridge;

  @Before
  public void setUp() {
    YanxiConnection old = CallBus.current();
    if (old != null) old.finishFromApp();
    CallBus.consumePending();
    app = RuntimeEnvironment.getApplication();
    tm = app.getSystemService(TelecomManager.class);
    shadowOf(tm).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    open(ctl.get());
  }

  private void open(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    bridge = (YanxiCallBridge) shadowOf(web).getJavascriptInterface("YanxiCallNative");
  }

  private String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

  /** Rings through the page's bridge, then Telecom asks the call for its incoming UI. */
  private YanxiConnection ring() throws Exception {
    assertTrue(new JSONObject(bridge.ring(RING)).getBoolean("ok"));
    YanxiConnection c = CallBus.current();
    // The test calls onShowIncomingCallUi itself, in Telecom's place. This is the call after which
    // the incoming-call screen is expected among the started activities.
    c.onShowIncomingCallUi();
    return c;
  }

  private IncomingCallActivity screen() {
    Intent i;
    // Skips any other queued activity starts until it finds the incoming-call screen, then builds
    // that screen from the same intent so its extras are exactly what the app sent.
    while ((i = shadowOf(app).getNextStartedActivity()) != null) {
      if (i.getComponent() != null
          && i.getComponent().getClassName().equals(IncomingCallActivity.class.getName())) {
        return Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
      }
    }
    fail("no incoming call screen");
    return null;
  }

  private static void click(Activity a, String label) {
    ArrayList<View> out = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT);
    for (View v : out) {  // "正在等待接听" also contains 接听
      // The label must match exactly, and the click goes to the label's parent view.
      if (label.contentEquals(((TextView) v).getText())) ((View) v.getParent()).performClick();
    }
  }

  @Test
  public void ringReachesServiceAndShowsIncomingUi() throws Exception {
    JSONObject r = new JSONObject(bridge.ring(RING));
    assertEquals("c1", r.getString("id"));
    YanxiConnection c = CallBus.current();
    assertEquals(Connection.STATE_RINGING, c.getState());
    assertTrue((c.getConnectionProperties() & Connection.PROPERTY_SELF_MANAGED) != 0);
    assertEquals("c1|Ann|hi", c.charId + "|" + c.name + "|" + c.opening);

    c.onShowIncomingCallUi();
    assertEquals("Ann", screen().getIntent().getStringExtra("name"));
    // MainActivity is attached: the page hears the ring at once, nothing is left pending.
    assertTrue(js().contains("yxCallNative('ring'") && js().contains("c1"));
    assertNull(bridge.takePending());
  }

  @Test
  public void answerOnScreenMakesCallActiveAndTellsPage() throws Exception {
    // The page is reported as loaded before the ring, and the answered event is then expected as a
    // script the WebView evaluated, with nothing left pending.
    shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.site.example/");
    YanxiConnection c = ring();
    IncomingCallActivity s = screen();
    click(s, "接听");
    assertSame(c, CallBus.active());
    // answered is matched with double quotes, unlike the single-quoted ring event checked in the
    // test above.
    assertTrue(js().contains("yxCallNative(\"answered\"") && js().contains("c1"));
    assertTrue(s.isFinishing());
    assertNull(bridge.takePending());
  }

  @Test
  public void hangupAndTimeoutDecline() throws Exception {
    // Both rounds use the same setUp. Round 0 taps 挂断, and round 1 lets 45 seconds pass without a
    // tap. Each must reject the call, close the screen and clear CallBus, so the second ring
    // starts clean.
    for (int timeout = 0; timeout < 2; timeout++) {
      YanxiConnection c = ring();
      IncomingCallActivity s = screen();
      if (timeout == 0) click(s, "挂断");
      else ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
      assertEquals(DisconnectCause.REJECTED, c.getDisconnectCause().getCode());
      assertNull(CallBus.current());
      assertTrue(s.isFinishing());
      assertTrue(js().contains("yxCallNative(\"declined\""));
    }
  }

  @Test
  public void pendingRingIsTakenOnce() throws Exception {
    bridge.ring(RING);
    ctl.pause().stop().destroy();          // app gone when Telecom shows the call
    CallBus.current().onShowIncomingCallUi();
    open(Robolectric.buildActivity(MainActivity.class).setup().get());
    // The new activity's bridge hands over the pending ring once, as type ring with its charId.
    // The second take returns null, so a page that asks twice does not replay the call.
    JSONObject p = new JSONObject(bridge.takePending());
    assertEquals("ring", p.getString("type"));
    assertEquals("c1", p.getString("charId"));
    assertNull(bridge.takePending());
  }

  @Test
  public void cancelAndHangupEndTheCall() throws Exception {
    YanxiConnection c = ring();
    IncomingCallActivity s = screen();
    // A cancel for a different charId is ignored and leaves the call ringing.
    bridge.cancel("other");
    assertEquals(Connection.STATE_RINGING, c.getState());
    bridge.cancel("c1");
    assertEquals(DisconnectCause.REJECTED, c.getDisconnectCause().getCode());
    assertNull(CallBus.current());
    assertTrue(s.isFinishing());

    c = ring();
    s = screen();
    // answeredInApp makes the call active and closes the screen without any tap on it.
    bridge.answeredInApp();
    assertSame(c, CallBus.active());
    assertTrue(s.isFinishing());
    bridge.cancel("c1");                   // answered: no longer cancellable
    assertSame(c, CallBus.active());
    bridge.hangup();
    // A hangup after answering ends the call with LOCAL, while a declined or cancelled ring ends
    // it with REJECTED.
    assertEquals(DisconnectCause.LOCAL, c.getDisconnectCause().getCode());
    assertNull(CallBus.current());
  }

  @Test
  public void ringWithBadJsonFails() throws Exception {
    // Malformed JSON gives ok false with a non-empty error, and no incoming call reaches Telecom.
    JSONObject r = new JSONObject(bridge.ring("{oops"));
    assertFalse(r.getBoolean("ok"));
    assertFalse(r.getString("error").isEmpty());
    assertTrue(shadowOf(tm).getAllIncomingCalls().isEmpty());
  }
}
