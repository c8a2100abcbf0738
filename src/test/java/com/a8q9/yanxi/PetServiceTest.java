/*
 * Exercises touch handling on the floating pet overlay of YanxiPetService. Setup stores a 40×40
 * PNG as the pet image, allows overlays, pauses the Choreographer and creates the service. The
 * last view the service adds to the window manager is the overlay box, and its first child is the
 * speech bubble. Tests send down and up events and then advance the main looper clock, so the gaps
 * separate tap, double tap and long press; recorded audio comes from a shadow source whose reads a
 * latch counts.
 */
package com.a8q9.yanxi;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** 桌宠悬浮窗的触摸：点一下说句话，双击回言栖，长按录音、松手带 petvoice 回言栖。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetServiceTest {
    private ServiceController<YanxiPetService> sc;
    private View box;
    private TextView bubble;
    /**
     * Counts three reads; the third read signals that the first two have been answered.
     */
    private final CountDownLatch reads = new CountDownLatch(3);

    @Before public void setUp() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Flag 0 is Base64.DEFAULT.
        YanxiPetStore.save(RuntimeEnvironment.getApplication(), "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), 0));
        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true); // 否则动画帧自己把时钟往前推
        sc = Robolectric.buildService(YanxiPetService.class).create();
        List<View> v = ((ShadowWindowManagerImpl) Shadow.extract(sc.get().getSystemService(WindowManager.class))).getViews();
        // The overlay box is taken as the last view added to the window manager.
        box = v.get(v.size() - 1);
        bubble = (TextView) ((ViewGroup) box).getChildAt(0);
    }

    @After public void tearDown() { sc.destroy(); }

    private void touch(int action, int thenMs) {
        // Every event has time 0, so the only gap between touches is the thenMs the main looper
        // clock advances.
        box.dispatchTouchEvent(obtain(0, 0, action, 50, 50, 0));
        ShadowLooper.idleMainLooper(thenMs, TimeUnit.MILLISECONDS);
    }

    private Intent started() { return shadowOf(sc.get()).getNextStartedActivity(); }

    /**
     * Null while the bubble is hidden.
     */
    private String line() { return bubble.getVisibility() == View.VISIBLE ? bubble.getText().toString() : null; }

    /** 准许麦克风；先录到 chunks 段 3200 字节，之后读不到。 */
    private void mic(int chunks) {
        shadowOf(sc.get()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                reads.countDown();
                // Gives a full buffer for the first chunks reads and 0 after: with chunks 2 the
                // counts left are 2, 1 and 0, giving 1≤2, 2≤2 and then 3>2; with chunks 0 the very
                // first read returns 0.
                return 3 - reads.getCount() <= chunks ? n : 0;
            }
        });
    }

    @Test public void tapShowsAndSpeaksALine() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // TTS is reported ready by hand, so the tap can actually speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        touch(ACTION_DOWN, 0);
        // Waiting 260 ms after release lets a single tap resolve: a line is shown and spoken and
        // no activity starts.
        touch(ACTION_UP, 260);
        assertNotNull(line());
        assertEquals(line(), tts.getLastSpokenText());
        assertNull(started());
        // The bubble hides again within 2200 ms.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
        assertNull(line());
    }

    @Test public void doubleTapOpensAppWithoutALine() {
        touch(ACTION_DOWN, 0);
        touch(ACTION_UP, 200);
        // A second press 200 ms after the first release opens MainActivity on the press itself,
        // with no action extra.
        touch(ACTION_DOWN, 0);
        Intent i = started();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.hasExtra("action"));
        touch(ACTION_UP, 300);
        assertNull(line());
    }

    @Test public void longPressRecordsAndReleaseOpensPetVoice() throws Exception {
        mic(2);
        // Holding for 650 ms counts as a long press, and the bubble shows the release prompt.
        touch(ACTION_DOWN, 650);
        assertEquals("松手发送", line());
        assertTrue(reads.await(5, TimeUnit.SECONDS)); // 第三次读时两段都已写进文件
        touch(ACTION_UP, 320);
        assertEquals("petvoice", started().getStringExtra("action"));
        // Two chunks of 3200 bytes give 6400 bytes in voice.pcm.
        assertEquals(6400, new File(YanxiPetStore.dir(sc.get()), "voice.pcm").length());
    }

    /** 没有麦克风权限：提示并打开言栖；录到的不足 100ms：不发。 */
    @Test public void longPressWithoutMicOrSoundSendsNothing() {
        // Without the record permission, a long press shows a hint and opens the app with no
        // action extra.
        touch(ACTION_DOWN, 650);
        assertEquals("要先允许麦克风哦", line());
        assertFalse(started().hasExtra("action"));
        touch(ACTION_UP, 0);
        // Zero chunks: the recording stays empty, release shows a retry hint and starts nothing.
        mic(0);
        touch(ACTION_DOWN, 650);
        touch(ACTION_UP, 320);
        assertEquals("没听清，再说一次", line());
        assertNull(started());
    }
}
