/*
 * Tests the YanxiPay bridge by loading a URL into the activity's WebView, calling alipayApp
 * directly, then polling the WebView's last evaluated script until it begins with the result
 * callback. The JSON argument of that call is parsed and checked. On trusted hosts the answer must
 * equal what the SDK itself returns for a dummy order; other hosts and blank orders must get
 * status 4000 with their own memo.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** window.YanxiPay.alipayApp：只有受信任页面的非空订单才交给支付 SDK，结果回 window.__yxAppPayResult。 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
  /**
   * The result JSON sits between this prefix and the trailing ")".
   */
  private static final String HEAD = "window.__yxAppPayResult && window.__yxAppPayResult(";
  private MainActivity act;
  private WebView web;
  private YanxiPayBridge pay;

  @Before
  public void setUp() {
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The WebView is the first child of the content view's first child, so a layout change here
    // breaks the lookup.
    web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    pay = (YanxiPayBridge) shadowOf(web).getJavascriptInterface("YanxiPay");
  }

  /** Calls alipayApp as the page would and waits for the result (the SDK runs on its own thread). */
  private JSONObject pay(String url, String order) throws Exception {
    web.loadUrl(url);
    // Evaluating a dummy script overwrites the last evaluated script, so a result left by the
    // previous call cannot be taken for this one.
    web.evaluateJavascript("mark", null);
    pay.alipayApp(order);
    // Up to 500 tries with 10 ms sleeps, about 5 s in all, with the main looper idled so posted
    // results run.
    for (int i = 0; i < 500; i++) {
      ShadowLooper.idleMainLooper();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // For "…__yxAppPayResult({\"resultStatus\":\"4000\"})" this strips the prefix and the final
      // ")" and leaves the bare object.
      if (js.startsWith(HEAD)) return new JSONObject(js.substring(HEAD.length(), js.length() - 1));
      Thread.sleep(10);
    }
    throw new AssertionError("no pay result");
  }

  @Test
  public void trustedPageGetsTheSdkAnswer() throws Exception {
    // Whatever the SDK answers in this test environment becomes the expected result for the
    // trusted pages.
    Map<String, String> sdk = new PayTask(act).payV2("o", true);
    // The mixed-case host checks that matching ignores case; the second URL checks a different
    // subdomain of the same domain.
    for (String url : new String[] {"https://Chat.App.Example/pay", "https://m.app.example/"}) {
      JSONObject r = pay(url, "app_id=1&biz_content=x");
      assertEquals(sdk.get("resultStatus"), r.getString("resultStatus"));
      assertEquals(sdk.get("memo"), r.getString("memo"));
    }
  }

  @Test
  public void untrustedPageOrEmptyOrderGets4000WithItsMemo() throws Exception {
    // Each is rejected: an unrelated domain, a name that only ends in the trusted text without a
    // dot, the trusted name used as a prefix of another domain, and a page with no host.
    for (String url : new String[] {"https://www.site.example/", "https://evilapp.example/", "https://app.example.evil.com/", "about:blank"}) {
      JSONObject r = pay(url, "order");
      assertEquals(url, "4000", r.getString("resultStatus"));
      assertEquals(url, "页面来源不受信任", r.getString("memo"));
    }
    // A trusted page with a whitespace-only order is refused with a different memo, so blank
    // orders are caught after trimming.
    JSONObject r = pay("https://chat.app.example/", "  ");
    assertEquals("4000", r.getString("resultStatus"));
    assertEquals("订单信息为空", r.getString("memo"));
  }
}
