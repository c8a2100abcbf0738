/*
 * Robolectric tests for the one-tap login bridge YanxiFusion, which reports to the page through
 * __yxFusionStage and __yxFusionResult scripts. drain() runs main-looper tasks one at a time, so
 * each script in a row is captured even though the shadow WebView keeps only the last one.
 * silentFor() advances the clock to show that no delayed callback reports anything afterwards.
 * STAGE1, STAGE2 and FAILED are the exact scripts expected for a passing token auth followed by a
 * login.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * window.YanxiFusion（一键登录）经登录替身：替身里 token 鉴权能过，但运营商确认不了本机号码，
 * 所以每个授权场景都以校验失败结束。
 */
@RunWith(RobolectricTestRunner.class)
public class FusionTest {
  private static final String STAGE1 = stage("正在向运营商申请鉴权…");
  private static final String STAGE2 = stage("鉴权成功，正在拉起授权页…");
  private static final String FAILED = fail("本机号码校验失败：运营商无法确认本机号码（NUMBER_UNCONFIRMED）");
  private WebView web;
  private YanxiFusionBridge fusion;
  private ShadowLooper main;

  @Before
  public void setUp() {
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    fusion = (YanxiFusionBridge) shadowOf(web).getJavascriptInterface("YanxiFusion");
    main = shadowOf(Looper.getMainLooper());
  }

  private static String stage(String m) {
    return "window.__yxFusionStage && window.__yxFusionStage(" + JSONObject.quote(m) + ")";
  }

  private static String fail(String m) {
    return "window.__yxFusionResult && window.__yxFusionResult({\"ok\":false,\"msg\":" + JSONObject.quote(m) + "})";
  }

  /** Runs the tasks due now, one by one, and returns every script that reached the WebView. */
  private List<String> drain() {
    List<String> out = new ArrayList<>();
    // The mark is planted again after each captured script, so any value other than mark means a
    // new evaluation. A single task that evaluates two scripts shows only its last one.
    web.evaluateJavascript("mark", null);
    while (!main.isIdle()) {
      main.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (!"mark".equals(js)) { out.add(js); web.evaluateJavascript("mark", null); }
    }
    return out;
  }

  /** Lets time pass; true if nothing reached the WebView meanwhile. */
  private boolean silentFor(int seconds) {
    drain();
    // drain() first empties the tasks that are due now, so any script seen after idleFor must come
    // from a callback that fell due within those seconds.
    main.idleFor(Duration.ofSeconds(seconds));
    return "mark".equals(shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void emptyTokenFailsOnceAndNothingIsReportedBeforeAnInit() {
    fusion.login();
    assertEquals(Arrays.asList(), drain());
    // A token of only spaces counts as empty, while " tok " in the next test passes. This shows
    // the token is checked after trimming.
    fusion.init("  ", "yanxi");
    assertEquals(Arrays.asList(fail("认证 token 为空")), drain());
    fusion.login();   // still not initialised: this session already had its result
    assertTrue(silentFor(61));
  }

  @Test
  public void loginAfterTokenAuthEndsInOneFailedVerificationPerScene() {
    fusion.init(" tok ", "yanxi");
    assertEquals(Arrays.asList(STAGE1, STAGE2), drain());
    assertTrue(silentFor(25));   // init timeout stays silent once auth passed
    fusion.login();
    assertEquals(Arrays.asList(FAILED), drain());
    fusion.cancel();             // closing the finished scene adds nothing, nor does its timeout
    assertTrue(silentFor(61));
    fusion.login();              // a new scene gets its own result
    assertEquals(Arrays.asList(FAILED), drain());
    assertTrue(silentFor(61));
  }

  @Test
  public void loginBeforeTokenAuthStartsTheSceneWhenAuthPasses() {
    fusion.init("tok", "yanxi");
    fusion.login();
    // A login made before auth finishes waits and starts its scene once STAGE2 is out, so all
    // three scripts arrive in that order from one drain.
    assertEquals(Arrays.asList(STAGE1, STAGE2, FAILED), drain());
    assertTrue(silentFor(61));
  }

  @Test
  public void aNewInitStartsANewSession() {
    fusion.init("", "yanxi");
    fusion.init("tok", "yanxi");
    fusion.login();
    // The failed first init reports at once and does not block the second one, and the login then
    // belongs to the new session.
    assertEquals(Arrays.asList(fail("认证 token 为空"), STAGE1, STAGE2, FAILED), drain());
  }
}
