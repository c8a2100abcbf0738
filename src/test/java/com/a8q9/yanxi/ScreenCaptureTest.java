/*
 * Follows a granted screen capture from end to end. The page asks through YanxiPhone, a hand-built
 * projection token comes back as the grant, and the service's virtual display receives one frame.
 * The worker thread handles that frame, and the page receives text and state events. A dynamic
 * proxy implements IMediaProjection, which lets the projection start, and it also captures the
 * callback used to end the projection. The Planes shadow gives each frame pixel data, and calling
 * onStop on the captured callback then checks that the service shuts down and stops serving
 * frames.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** 看屏：授权 → 抓帧 → OCR（替身认不出字）→ 页面事件，最近一帧，系统停投屏。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureTest.Planes.class)
public class ScreenCaptureTest {
    /** 旧图形模式的 Image 没有像素平面（NATIVE 模式 acquireLatestImage 取不完）：给全黑 RGBA。 */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Returns one RGBA plane of width × height × 4 bytes, zero-filled by allocate; for
         * example, a 100×50 image gets 20000 bytes with a row stride of 400.
         */
        @Implementation protected Image.Plane[] getPlanes() {
            int w = getWidth();
            ByteBuffer b = ByteBuffer.allocate(w * getHeight() * 4);
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return w * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return b; }
            }};
        }
    }

    /**
     * foregroundApp is static, so clearing it here keeps the value set in the test from reaching
     * other tests.
     */
    @After public void tearDown() { YanxiFocusService.foregroundApp = null; }

    @Test public void grantedCaptureReadsFramesAndStopsWithTheProjection() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        YanxiPhoneBridge phone = (YanxiPhoneBridge) shadowOf(web).getJavascriptInterface("YanxiPhone");
        // 授权带的投屏令牌：空转的 IMediaProjection，记下回调
        IMediaProjectionCallback[] cb = new IMediaProjectionCallback[1];
        Binder token = new Binder();
        // Attaches the proxy as the binder's local interface, so code that asks the token for
        // IMediaProjection gets the proxy directly.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                // start receives the projection callback as its first argument, and keeping it
                // lets the test end the projection later.
                if (m.getName().equals("start")) cb[0] = (IMediaProjectionCallback) a[0];
                // Every other call gets a plain default: true for boolean, 0 for int, and null for
                // everything else, including void.
                return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
            }), IMediaProjection.class.getName());
        Bundle b = new Bundle();
        // This is the extra key under which the token travels inside the grant result.
        b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // Sets the foreground package that the text event is expected to report as app.
        YanxiFocusService.foregroundApp = "com.tencent.mm";
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) {}
        phone.screenStart(1500);
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(b));
        // The recorded start intent is replayed into a real service instance, because the shadow
        // application only records the intents it is given.
        YanxiScreenService sv = Robolectric.buildService(YanxiScreenService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        String js = lastJs(web);
        assertTrue(js, js.contains("yxScreenState(") && js.contains("\\\"on\\\":true"));
        // 系统送来一帧
        Surface s = ((VirtualDisplay) ReflectionHelpers.getField(sv, "vd")).getSurface();
        // Locking and posting an empty canvas pushes one frame into the surface of the virtual
        // display.
        s.unlockCanvasAndPost(s.lockCanvas(null));
        // Frames are handled on the service's worker thread, so that thread's looper is idled
        // before the results are read; the fields vd and worker are read by name.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(sv, "worker")).getLooper()).idle();
        js = lastJs(web);
        // changed is expected to be true for this first frame, and the message is the one shown
        // when no text is found.
        assertTrue(js, js.contains("yxScreenText(") && js.contains("（屏幕上没有识别到文字）")
            && js.contains("\\\"changed\\\":true") && js.contains("\\\"app\\\":\\\"com.tencent.mm\\\""));
        assertTrue(phone.screenFrame().startsWith("data:image/jpeg;base64,/9j/"));

        // 系统结束投屏：服务停下，页面收到关，不再给帧
        cb[0].onStop();
        js = lastJs(web);
        assertTrue(js, js.contains("yxScreenState(") && js.contains("\\\"on\\\":false"));
        // Once the projection has stopped, no frame is served and screenFrame returns an empty
        // string.
        assertEquals("", phone.screenFrame());
        sv.onDestroy();
    }

    private static String lastJs(WebView web) {
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
