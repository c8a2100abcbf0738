/*
 * Robolectric tests for the biometric bridge that MainActivity registers as YanxiBioNative. Each
 * test reaches the bridge through the WebView's shadow, drives the shadow BiometricPrompt, and
 * checks the last script the WebView evaluated. setUp takes the WebView as the first child of the
 * first child of the content view. last() idles the main looper first so that anything queued
 * there has run before the script is read.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.IBiometricServiceReceiver;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** window.WtaBiometric → YanxiBioNative：可用性与系统验证框的结果经 evalBio 到 window.__yxBioDone。 */
@RunWith(RobolectricTestRunner.class)
public class BioTest {
  private MainActivity act;
  private WebView web;
  private YanxiBioBridge bio;

  @Before
  public void setUp() {
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    bio = (YanxiBioBridge) shadowOf(web).getJavascriptInterface("YanxiBioNative");
  }

  /**
   * This is the expected script for a result. The JSON is quoted into a JS string literal, so
   * {"ok":true} is passed as "{\"ok\":true}", and the guard skips the call when the page defines
   * no callback.
   */
  private static String done(String json) {
    return "window.__yxBioDone && window.__yxBioDone(" + JSONObject.quote(json) + ")";
  }

  private String last() {
    ShadowLooper.idleMainLooper();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Marks the WebView so that a later unchanged last() shows nothing more was sent. */
  private void mark() { web.evaluateJavascript("mark", null); }

  @Test
  public void availableOnlyWhenTheDeviceCanAuthenticate() {
    // With the default shadow state the device can authenticate and the bridge answers
    // "biometric". After setCanAuthenticate(false) it answers the string "false", not a boolean.
    assertEquals("biometric", bio.available());
    ((ShadowBiometricManager) Shadow.extract(act.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    assertEquals("false", bio.available());
  }

  @Test
  public void successShowsTheReasonAndReachesThePage() {
    bio.authenticate("解锁日记");
    BiometricPrompt p = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("解锁日记", String.valueOf(p.getDescription()));
    assertEquals("取消", String.valueOf(p.getNegativeButtonText()));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals(done("{\"ok\":true}"), last());
  }

  @Test
  public void cancelButtonReachesThePageOnceEvenIfTheSystemAlsoReportsIt() throws Exception {
    bio.authenticate("");
    mark();
    // A single unrecognised attempt must not reach the page, so the mark is still the last script.
    ShadowBiometricPrompt.failCurrentSessionOnce();   // one unrecognised try keeps the prompt open
    assertEquals("mark", last());
    // The prompt's service receiver is read by reflection so the test can deliver a dismissal with
    // DISMISSED_REASON_NEGATIVE directly.
    IBiometricServiceReceiver r = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mBiometricServiceReceiver");
    r.onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE);
    assertEquals(done("{\"ok\":false,\"error\":\"cancel\"}"), last());
    mark();
    // The system's own user-cancel error after that dismissal must not send a second cancel
    // result, so last() still returns the mark.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "canceled");
    assertEquals("mark", last());
  }

  @Test
  public void lockoutAndOtherErrorsReachThePageAsFailures() {
    bio.authenticate("x");
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
    assertEquals(done("{\"ok\":false,\"error\":\"lockout\"}"), last());
    // Lockout reaches the page as "lockout", while NO_BIOMETRICS arrives as the generic "error".
    // Each authenticate call opens its own prompt.
    bio.authenticate("x");
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none");
    assertEquals(done("{\"ok\":false,\"error\":\"error\"}"), last());
  }
}
