/*
 * Robolectric tests of how IncomingCallActivity.show presents a call, and of how YanxiTelecom
 * registers its account and builds the call address. Depending on the full-screen-intent grant and
 * the overlay permission, show uses a started screen with a full-screen notification, an overlay
 * window, or a plain start. FullScreenNm replaces the NotificationManager shadow so each test can
 * choose canUseFullScreenIntent, and tearDown resets it and dismisses the current call. texts()
 * flattens a view tree into "a|b|" so labels compare as one string. call() reads the notification
 * posted under id 77.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallUiTest.FullScreenNm.class)
public class IncomingCallUiTest {
  /** Robolectric has no switch for the API 34 full-screen-intent grant. */
  @Implements(NotificationManager.class)
  public static class FullScreenNm extends ShadowNotificationManager {
    /**
     * Static so a test can set it before show and the shadow instance that Robolectric creates
     * sees the value. It is false unless a test sets it, and tearDown puts it back.
     */
    static boolean allowed;
    @Implementation protected boolean canUseFullScreenIntent() { return allowed; }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    IncomingCallActivity.dismiss();
    FullScreenNm.allowed = false;
  }

  private static String texts(View v) {
    // A TextView adds its text and a bar and is not searched further. Any other view that is not a
    // group adds nothing.
    if (v instanceof TextView) return ((TextView) v).getText() + "|";
    StringBuilder s = new StringBuilder();
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
    return s.toString();
  }

  private View overlay() {
    ShadowWindowManagerImpl w = Shadow.extract(app.getSystemService(WindowManager.class));
    // Only the first window of type TYPE_APPLICATION_OVERLAY counts, and null means show added no
    // overlay.
    for (View v : w.getViews())
      if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
    return null;
  }

  private Notification call() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(77); }

  private String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT); }

  @Test
  public void fullScreenAllowedShowsTheScreenAndAFullScreenNotification() {
    FullScreenNm.allowed = true;
    ShadowSettings.setCanDrawOverlays(true);
    IncomingCallActivity.show(app, "c1", "Lin", "hi", "想你了");
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals("c1", i.getStringExtra("charId"));
    View screen = Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get().getWindow().getDecorView();
    // The expected order is the 来电 header, the caller's initial L, the name, then the message.
    // startsWith allows further labels after them.
    assertTrue(texts(screen).startsWith("来电|L|Lin|想你了|"));
    // With the grant, the screen is started directly and no overlay is added, even though overlay
    // drawing is allowed.
    assertNull(overlay());
    assertEquals("Lin 来电|想你了", title(call()));
    assertEquals(Notification.CATEGORY_CALL, call().category);
    assertEquals(IncomingCallActivity.class.getName(), shadowOf(call().fullScreenIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void withoutFullScreenTheOverlayShowsIfAllowedElseTheScreen() {
    ShadowSettings.setCanDrawOverlays(true);
    IncomingCallActivity.show(app, "c1", "Lin", "hi", "想你了");
    // Without the grant but with overlay permission, no activity is started. The overlay carries
    // the same labels, and the notification has no full-screen intent.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(texts(overlay()).startsWith("来电|L|Lin|想你了|"));
    assertNull(call().fullScreenIntent);
    assertEquals("Lin 来电|想你了", title(call()));

    IncomingCallActivity.dismiss();
    ShadowSettings.setCanDrawOverlays(false);
    // A null name shows as TA in the title, and a null message leaves the text part after the bar
    // empty.
    IncomingCallActivity.show(app, "c2", null, "hi", null);
    assertEquals("c2", shadowOf(app).getNextStartedActivity().getStringExtra("charId"));
    assertNull(overlay());
    assertNull(call().fullScreenIntent);
    assertEquals("TA 来电|", title(call()));
  }

  @Test
  public void aSecondCallOnTheOpenScreenShowsItsCallerAndRingsItsFullTime() {
    IncomingCallActivity.show(app, "c1", "Lin", "hi", "a");
    ActivityController<IncomingCallActivity> c = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    // Thirty seconds into c1's ring, c2 arrives through onNewIntent. Twenty more seconds, 50 in
    // all, must not finish the screen, so the ring time restarted for c2. Thirty more, 50 since
    // c2, must finish it.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    IncomingCallActivity.show(app, "c2", "Mo", "yo", "b");
    c.newIntent(shadowOf(app).getNextStartedActivity());
    assertTrue(texts(c.get().getWindow().getDecorView()).startsWith("来电|M|Mo|b|"));
    ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
    assertFalse(c.get().isFinishing());
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    assertTrue(c.get().isFinishing());
  }

  @Test
  public void ringRegistersTheAccountAndStripsTheTelAddress() {
    ShadowTelecomManager tm = shadowOf(app.getSystemService(TelecomManager.class));
    // char_01-x becomes tel:char01x because the _ and - are dropped from the address, while the
    // call extras keep the raw charId.
    assertTrue(YanxiTelecom.ring(app, "char_01-x", "Lin", "hi"));
    PhoneAccount acc = tm.getAllPhoneAccounts().get(0);
    assertTrue(acc.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
    Bundle x = tm.getLastIncomingCall().extras;
    assertEquals(acc.getAccountHandle(), tm.getLastIncomingCall().phoneAccount);
    assertEquals("tel:char01x|char_01-x", x.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS) + "|"
        + x.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS).getString("com.a8q9.yanxi.CHAR_ID"));
    // _- strips to nothing, and the address then becomes tel:10086.
    YanxiTelecom.ring(app, "_-", "Lin", "hi");
    assertEquals("tel:10086", "" + tm.getLastIncomingCall().extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS));
  }
}
