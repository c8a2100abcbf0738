/*
 * Tests the YanxiPet bridge on the activity's WebView and the home-screen widget it refreshes.
 * Setup clears activities and services started while the activity was built, so each test sees
 * only what its own bridge calls start. It also creates a widget for PetWidgetProvider, whose
 * views are read back through the shadow AppWidgetManager. Images go in as PNG data URLs and are
 * checked in the widget and in a freshly created overlay service; recorded voice is written
 * straight into the pet store's directory to drive takeVoice.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 桌宠：页面经 YanxiPet 桥换图、清图、改昵称心情、开悬浮窗、取录音；桌面组件随之刷新。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // 真解码：旧图形模式把任何字节都当成 100×100 的图
public class PetTest {
    private MainActivity act;
    private YanxiPetBridge pet;
    private ShadowAppWidgetManager wm;
    private int widget;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        pet = (YanxiPetBridge) shadowOf(web).getJavascriptInterface("YanxiPet");
        // Without these clears, starts made while the activity was built would be returned by
        // later getNext… calls.
        shadowOf(act).clearNextStartedActivities();
        shadowOf(act).clearStartedServices();
        wm = shadowOf(AppWidgetManager.getInstance(act));
        widget = wm.createWidget(PetWidgetProvider.class, R.layout.widget_pet);
    }

    private static String png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 on one line with no newlines.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Builds the exact failure reply, e.g. err("no_image") gives {"ok":false,"error":"no_image"}.
     */
    private static String err(String code) { return "{\"ok\":false,\"error\":\"" + code + "\"}"; }

    private View view(int id) { return wm.getViewFor(widget).findViewById(id); }

    /**
     * Resource id the widget image drawable was created from, used to spot the fallback icon.
     */
    private int icon() { return shadowOf(((ImageView) view(R.id.wp_img)).getDrawable()).getCreatedFromResId(); }

    @Test
    public void setImageStoresPngForWidgetAndOverlay() throws Exception {
        assertEquals("{\"ok\":true}", pet.setImage(png(400, 200)));
        assertTrue(new JSONObject(pet.info()).getBoolean("hasImage"));
        // 56dp 组件、96dp 悬浮窗（mdpi）：400 宽按 4 抽样成 100，再抽一半就不够了
        Bitmap b = ((BitmapDrawable) ((ImageView) view(R.id.wp_img)).getDrawable()).getBitmap();
        assertEquals(100, b.getWidth());
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<YanxiPetService> sc = Robolectric.buildService(YanxiPetService.class).create();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(sc.get().getSystemService(WindowManager.class))).getViews();
        // In the overlay frame, the pet image is the second child.
        ImageView img = (ImageView) ((FrameLayout) views.get(views.size() - 1)).getChildAt(1);
        assertEquals(100, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        sc.destroy();
    }

    @Test
    public void badDataUrlFailsAndKeepsOldImage() {
        pet.setImage(png(40, 40));
        // 空、不是 data: URL、base64 坏、解不出图
        for (String bad : new String[] {null, "hello", "data:image/png;base64,A", "data:text/plain;base64,aGVsbG8="})
            assertEquals(err("save_failed"), pet.setImage(bad));
        // The 40-pixel image saved first still loads after every rejected save.
        assertEquals(40, YanxiPetStore.load(act, 40).getWidth());
    }

    @Test
    public void clearImageFallsBackToIcon() throws Exception {
        pet.setImage(png(40, 40));
        // With a stored image, the widget no longer shows the fallback icon.
        assertNotEquals(R.drawable.ic_stat, icon());
        assertEquals("{\"ok\":true}", pet.clearImage());
        assertFalse(new JSONObject(pet.info()).getBoolean("hasImage"));
        // After clearing, load finds no image and returns null.
        assertNull(YanxiPetStore.load(act, 40));
        assertEquals(R.drawable.ic_stat, icon());
    }

    @Test
    public void updateShowsNameMoodAndTapOpensPet() {
        // Before any update the widget shows a default name.
        assertEquals("言栖桌宠", ((TextView) view(R.id.wp_name)).getText().toString());
        pet.update("{\"name\":\"团子\",\"mood\":\"开心\"}");
        assertEquals("团子", ((TextView) view(R.id.wp_name)).getText().toString());
        assertEquals("开心", ((TextView) view(R.id.wp_mood)).getText().toString());
        // Clicking the widget root starts MainActivity with action "pet".
        view(R.id.wp_root).performClick();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("pet", i.getStringExtra("action"));
    }

    @Test
    public void showNeedsImageThenOverlay() {
        ShadowSettings.setCanDrawOverlays(false);
        // With no image, show fails with no_image and does not open the overlay settings, so the
        // image check runs first.
        assertEquals(err("no_image"), pet.show());
        assertNull(shadowOf(act).getNextStartedActivity());
        pet.setImage(png(40, 40));
        // With an image but no overlay permission, show opens the overlay permission screen and
        // starts no service.
        assertEquals(err("no_overlay"), pet.show());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(act).getNextStartedActivity().getAction());
        assertNull(shadowOf(act).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // With permission, show starts the service and stores pet_on as true.
        assertEquals("{\"ok\":true}", pet.show());
        assertEquals(YanxiPetService.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());
        assertTrue(act.getSharedPreferences("yanxi_pet", 0).getBoolean("pet_on", false));
    }

    @Test
    public void takeVoiceOnceEmptyOrExpired() throws Exception {
        File f = new File(YanxiPetStore.dir(act), "voice.pcm");
        SharedPreferences p = act.getSharedPreferences("yanxi_pet", 0);
        // 64000 bytes with one nonzero byte at index 9, so the decoded copy can be compared byte
        // for byte.
        byte[] pcm = new byte[64000];
        pcm[9] = 7;
        Files.write(f.toPath(), pcm);
        // A fresh timestamp, so the recording is not expired.
        p.edit().putLong("pet_voice_at", System.currentTimeMillis()).commit();
        JSONObject o = new JSONObject(pet.takeVoice());
        // The bridge reports 2 seconds for these 64000 bytes.
        assertEquals(2, o.getInt("seconds"));
        assertArrayEquals(pcm, Base64.decode(o.getString("data"), 0));
        // A second take finds nothing, so the voice can be taken only once.
        assertEquals(err("empty"), pet.takeVoice());
        // 3199 bytes, just under 3200, still counts as empty.
        Files.write(f.toPath(), new byte[3199]);
        assertEquals(err("empty"), pet.takeVoice());
        Files.write(f.toPath(), pcm);
        // A timestamp 121 s old makes the recording expired, and the file is deleted.
        p.edit().putLong("pet_voice_at", System.currentTimeMillis() - 121000).commit();
        assertEquals(err("expired"), pet.takeVoice());
        assertFalse(f.exists());
    }
}
