/*
 * Captures the phone screen through MediaProjection into a scaled-down virtual display, runs
 * Chinese ML Kit OCR on throttled frames and publishes each result on YanxiBus as yxScreenText,
 * with on/off state as yxScreenState. onStartCommand raises the foreground notification, obtains
 * the projection, then wires a worker HandlerThread, an ImageReader and a VirtualDisplay. onImage
 * runs on that worker thread: it converts frames to Bitmaps, keeps a smaller copy for
 * frameDataUrl() and submits at most one OCR job at a time. Static volatile fields and the inst
 * reference let other code read status without binding. Stopping from the notification, the
 * system, fail() or stop() leads to onDestroy, which tears the pipeline down and clears inst.
 */
package com.a8q9.yanxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import timber.log.Timber;

/*
 * 实时看屏服务
 *
 * 用 MediaProjection 抓取手机屏幕，再用 ML Kit 中文 OCR 读出屏上的文字，
 * 通过 YanxiBus 发出 `yxScreenText`：{text, changed, at, app}。
 *
 * ── 生命周期 ──
 *   1. 启动 Intent 带上系统屏幕授权（EXTRA_CODE / EXTRA_DATA）和节流间隔
 *   2. 先 startForeground() 亮前台通知，再 createVirtualDisplay
 *   3. ImageReader 回调按 intervalMs 节流取帧，OCR 异步完成，不阻塞抓帧
 *   4. 通知里按"停止看屏"或系统停止投屏时关闭服务，状态经 `yxScreenState` 发出
 *
 * 最近一帧缩小后留在内存里，frameDataUrl() 按需编成 JPEG data URL。
 */
public class YanxiScreenService extends Service {

    private static final String TAG = "YanxiScreen";

    /**
     * onStartCommand matches the stop action before the null-intent check, so a stop works even
     * without extras; any other intent that carries a grant starts capture.
     */
    public static final String ACTION_START = "com.a8q9.yanxi.SCREEN_START";
    public static final String ACTION_STOP  = "com.a8q9.yanxi.SCREEN_STOP";
    /**
     * Result code of the capture consent, passed with EXTRA_DATA to getMediaProjection; defaults
     * to 0 when absent.
     */
    public static final String EXTRA_CODE   = "code";
    public static final String EXTRA_DATA   = "data";
    /**
     * Requested throttle in ms; values outside 800–5000 are ignored and the current intervalMs is
     * kept.
     */
    public static final String EXTRA_INTERVAL = "interval";

    private static final String CHANNEL = "yanxi_screen";
    /**
     * startForeground posts under this fixed id, so a repeated start replaces the notification
     * instead of adding a second one.
     */
    private static final int NOTIFY_ID  = 12;

    // ── 共享状态 ──
    /** 是否正在看屏。 */
    public static volatile boolean running = false;
    /** 最近一次识别到的屏幕 OCR 文本（空 = 还没成功识别过）。 */
    public static volatile String lastText = "";
    /** 最近一次 OCR 完成的时间戳（毫秒）。 */
    public static volatile long lastAt = 0L;
    /** 最近错误（启动失败 / OCR 失败后填充，否则空）。 */
    public static volatile String lastError = "";
    /** 当前抓屏节流间隔（毫秒）。 */
    public static volatile int intervalMs = 1500;

    /** 单例: 服务活着时指向当前实例，供静态方法读取最近一帧。 */
    private static volatile YanxiScreenService inst;

    /** 屏幕是否正在被看。 */
    public static boolean alive() { return running; }

    /** 返回缓存好的最近一帧 data URL；服务不在或还没编过时返回空串。 */
    public static String latestFrame() {
        // Returns only the cached string and never encodes, so it stays empty after each new frame
        // until frameDataUrl() has run.
        YanxiScreenService s = inst;
        if (s == null) return "";
        return s.lastFrameB64;
    }

    // ── MediaProjection 与屏幕采集管线 ──
    private MediaProjection projection;
    private VirtualDisplay vd;
    private ImageReader reader;
    private HandlerThread worker;
    private Handler workerHandler;
    private TextRecognizer ocr;

    /** 上次抓帧时间，用于节流；OnImageAvailable 在虚拟屏刷新时会一直回调，
     *  不节流会把 ML Kit OCR 循环压垮。 */
    private long lastShotAt = 0;
    /** OCR 进行中标志: 上一次结果回来前不再提交新图，避免堆积。 */
    private final AtomicBoolean ocrBusy = new AtomicBoolean(false);

    /** 缓存的屏幕 JPEG data URL（新帧到来时置空，frameDataUrl() 取时再编）。 */
    private volatile String lastFrameB64 = "";

    /** 最近一帧保存的时间戳。 */
    private volatile long lastFrameAt = 0;

    /** 把抓到的 bitmap 缩小后存成最近一帧，并让已缓存的 data URL 失效。
     *  与 frameDataUrl() 的编码同锁：正在编的帧不会被回收，旧帧的 URL 也不会写回缓存。 */
    private synchronized void recacheFrame(Bitmap bmp) {
        try {
            // 宽度缩到不超过 720px
            float s = Math.min(1f, 720f / bmp.getWidth());
            // Example: a 900x2000 capture gives s = 0.8, so the stored frame is 720x1600; a frame
            // already 720 wide or less keeps s = 1 and its size. The floor of 2 keeps tiny inputs
            // valid for createScaledBitmap.
            int tw = Math.max(2, (int) (bmp.getWidth() * s));
            int th = Math.max(2, (int) (bmp.getHeight() * s));
            Bitmap small = Bitmap.createScaledBitmap(bmp, tw, th, true);
            // The field is swapped before recycling so it never points at a recycled bitmap; the
            // identity check keeps the new frame alive if scaling handed back the same object.
            Bitmap old = lastFrame;
            lastFrame = small;
            lastFrameB64 = "";           // 无效化，下次 frameDataUrl() 再编
            lastFrameAt = System.currentTimeMillis();
            if (old != null && old != small) old.recycle();
        } catch (Throwable ignored) {}
    }

    /** 把 lastFrame 编成 JPEG data URL：没在看 / 无帧时返回空串，已编过则直接返回缓存。 */
    public static String frameDataUrl() {
        // inst is read once into a local so a concurrent onDestroy clearing it cannot null it
        // mid-method.
        YanxiScreenService s = inst;
        // Returns empty whenever running is false, even if inst still exists, as after stop() but
        // before onDestroy.
        if (s == null || !running) return "";
        // Same monitor as recacheFrame, so the bitmap being compressed cannot be recycled or
        // swapped mid-encode, and the string written here always belongs to the current lastFrame.
        synchronized (s) {
            if (s.lastFrameB64 != null && s.lastFrameB64.length() > 0) return s.lastFrameB64;
            Bitmap bmp = s.lastFrame;
            if (bmp == null) return "";
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG 质量 55
                bmp.compress(Bitmap.CompressFormat.JPEG, 55, bos);
                // The full data URL is cached; later calls return it until the next recacheFrame
                // clears it.
                s.lastFrameB64 = "data:image/jpeg;base64,"
                    + Base64.encodeToString(bos.toByteArray(),
                        Base64.NO_WRAP);
                return s.lastFrameB64;
            } catch (Throwable ignored) {}
        }
        // Reached when compression or encoding throws; the cache stays empty so the next call
        // tries again.
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance to the static accessors before any capture starts; onDestroy
        // sets it back to null.
        inst = this;
        // 从 SharedPreferences 读默认节流，限制在 800~5000ms
        try {
            android.content.SharedPreferences sp = getSharedPreferences("yanxi_phone", MODE_PRIVATE);
            // Example: a stored 300 becomes 800, 9000 becomes 5000, and a missing key gives 1500.
            int iv = sp.getInt("screen_interval", 1500);
            if (iv < 800) iv = 800;
            if (iv > 5000) iv = 5000;
            intervalMs = iv;
        } catch (Throwable ignored) {}
        // The channel must exist before startForegroundCompat posts the notification on it.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 通知栏里按"停止看屏"——同一个 PendingIntent 会调回本服务，
        // 这里: 发一条 yxScreenState=off + 移除通知 + 停掉自己。
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelfSafely();
            return START_NOT_STICKY;
        }
        // A null intent, as when the system restarts a sticky service, carries no grant, so
        // nothing is started.
        if (intent == null) return START_NOT_STICKY;

        int code = intent.getIntExtra(EXTRA_CODE, 0);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        int iv = intent.getIntExtra(EXTRA_INTERVAL, intervalMs);
        // This runs before the existing-projection check, so a repeated start can still change the
        // interval of a running capture.
        if (iv >= 800 && iv <= 5000) intervalMs = iv;
        if (data == null) {
            fail("\u6ca1\u6709\u62ff\u5230\u7cfb\u7edf\u7684\u5c4f\u5e55\u6388\u6743");
            return START_NOT_STICKY;
        }

        // 1) 先亮前台通知——必须在 createVirtualDisplay 之前。
        startForegroundCompat();

        // 2) 拿 MediaProjection
        if (projection != null) { return START_STICKY; }
        // Reached only on the first start; a repeated start returned just above with the pipeline
        // unchanged.
        try {
            MediaProjectionManager mgr = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A null projection ends the service through fail() with a message for the caller.
            projection = mgr.getMediaProjection(code, data);
            if (projection == null) {
                fail("\u7cfb\u7edf\u6ca1\u6709\u7ed9\u51fa\u5c4f\u5e55\u753b\u9762\uff08\u6388\u6743\u53ef\u80fd\u5df2\u5931\u6548\uff09");
                return START_NOT_STICKY;
            }
            // When the system or user ends the projection, this callback on the main thread stops
            // the service, and onDestroy releases the rest.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    Timber.tag(TAG).i("projection stopped by system");
                    stopSelfSafely();
                }
            }, new Handler(getMainLooper()));

            // 3) 算一个不太大的抓图尺寸，OCR 速度 + 内存都舒服
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Full display size in pixels; these fields are read only in this method.
            width = dm.widthPixels;
            height = dm.heightPixels;
            density = dm.densityDpi;
            if (width <= 0 || height <= 0) {
                fail("\u8bfb\u4e0d\u5230\u5c4f\u5e55\u5c3a\u5bf8");
                return START_NOT_STICKY;
            }
            int targetW = 900;                                  // 宽度缩到不超过 900px
            // Example: a 1440x3200 screen gives scale 0.625, so the capture is 900x2000; a
            // 720-wide screen keeps scale 1. Masking with ~1 clears the low bit to keep sizes
            // even, e.g. 1999 becomes 1998.
            float scale = Math.min(1f, targetW / (float) width);
            int shotW = Math.max(2, (int) (width  * scale) & ~1); // 偶数
            int shotH = Math.max(2, (int) (height * scale) & ~1);

            // 4) 后台线程 + ImageReader + VirtualDisplay
            worker = new HandlerThread("yanxi-screen");
            // The worker thread hosts both the virtual display callbacks and onImage, so
            // conversion and the throttle check stay off the main thread.
            worker.start();
            workerHandler = new Handler(worker.getLooper());
            ocr = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
            // RGBA_8888 matches toBitmap's single-plane copy; with at most 2 images, every
            // acquired Image must be closed or the reader stops delivering frames.
            reader = ImageReader.newInstance(shotW, shotH, PixelFormat.RGBA_8888, 2);
            // Auto-mirror makes the virtual display show the default screen, rendered at the
            // reduced size straight into the reader's Surface.
            vd = projection.createVirtualDisplay(
                "yanxi-screen",
                shotW, shotH, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, workerHandler
            );
            // Attached last, once ocr and workerHandler exist, because onImage uses both.
            reader.setOnImageAvailableListener(YanxiScreenService.this::onImage, workerHandler);
            running = true;
            lastError = "";
            // Zero lets the first frame after start pass the throttle at once.
            lastShotAt = 0;
            emitState(true, "");
            Timber.tag(TAG).i("screen capture started " + shotW + "x" + shotH
                + " interval=" + intervalMs);
            return START_STICKY;
        } catch (Throwable e) {
            // Any setup failure ends the service through fail(); whatever was created before the
            // throw is released in onDestroy.
            Timber.tag(TAG).w(e, "start failed");
            fail("\u5f00\u542f\u5c4f\u5e55\u8bfb\u53d6\u5931\u8d25\uff1a" + e.getMessage());
            return START_NOT_STICKY;
        }
    }

    private int width, height, density;

    private void startForegroundCompat() {
        Notification n = buildNotification();
        try {
            // From Android Q the media projection service type is declared; if that call throws,
            // it retries without a type, and a second failure is only swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } catch (Throwable e) {
            Timber.tag(TAG).w(e, "startForeground failed");
            try { startForeground(NOTIFY_ID, n); } catch (Throwable ignored) {}
        }
    }

    /**
     * 抓屏回调（虚拟屏刷新时一直回调，按 intervalMs 节流）。
     *  - 节流没到: 直接丢掉这一帧（acquireLatestImage 后 close，避免 ImageReader 卡住）
     *  - 节流到: 转 Bitmap → ML Kit OCR 异步 → emit yxScreenText
     */
    private void onImage(ImageReader r) {
        Image img = null;
        try {
            long now = System.currentTimeMillis();
            // Example: with intervalMs 1500 and lastShotAt 10000, a frame at 11200 is dropped
            // (1200 < 1500) and one at 11600 is processed.
            if (now - lastShotAt < intervalMs) {
                // 不到节流点 → 把图丢掉
                img = r.acquireLatestImage();
                if (img != null) img.close();
                return;
            }
            img = r.acquireLatestImage();
            if (img == null) return;
            // Updated as soon as an image is taken, even if conversion or OCR is skipped later, so
            // the next attempt is at least one interval away.
            lastShotAt = now;
            // 立刻把 Image 转 Bitmap，OCR 异步处理
            Bitmap bmp = toBitmap(img);
            // Closed right after copying so the reader's buffer is free before OCR starts; img is
            // nulled so the catch block does not close it twice.
            img.close();
            img = null;
            if (bmp == null) return;
            // Every converted frame is cached, including ones that skip OCR below, so
            // frameDataUrl() can be newer than lastText.
            recacheFrame(bmp);                       // 顺手存一份缩小的最近一帧
            // OCR busy guard: 上次还在识别就跳过这一张
            if (!ocrBusy.compareAndSet(false, true)) return;

            // Only the frame that flipped ocrBusy to true reaches here; both listeners below clear
            // the flag.
            ocr.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override public void onSuccess(Text t) {
                        ocrBusy.set(false);
                        // A null result counts as empty, and empty text becomes a fixed
                        // placeholder message, so every emitted text is non-empty.
                        String text = (t == null) ? "" : String.valueOf(t.getText());
                        text = text.trim();
                        if (text.isEmpty()) text = "\uff08\u5c4f\u5e55\u4e0a\u6ca1\u6709\u8bc6\u522b\u5230\u6587\u5b57\uff09";
                        // Since lastText starts empty and every result is non-empty, the first
                        // emitted result always has changed=true; repeated blank screens give
                        // false after the first.
                        boolean changed = !text.equals(lastText);
                        lastText = text;
                        lastAt = System.currentTimeMillis();
                        try {
                            JSONObject o = new JSONObject();
                            o.put("text", text);
                            o.put("changed", changed);
                            o.put("at", lastAt);
                            // app is YanxiFocusService.foregroundApp, or empty when that is null.
                            o.put("app", YanxiFocusService.foregroundApp != null ? YanxiFocusService.foregroundApp : "");
                            YanxiBus.emit("yxScreenText", o);
                        } catch (Throwable ignored) {}
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) {
                        ocrBusy.set(false);
                        // A failure only sets lastError; nothing is emitted, and the next frame
                        // past the throttle tries again.
                        lastError = "OCR \u5931\u8d25\uff1a" + e.getMessage();
                    }
                });
        } catch (Throwable e) {
            // Closes an image still held when acquiring or converting threw, and the flag reset
            // covers a throw after ocrBusy was set.
            if (img != null) { try { img.close(); } catch (Throwable ignored) {} }
            // 出错时确保 OCR 标志不会永久锁死
            ocrBusy.set(false);
        }
    }

    /** RGBA_8888 → Bitmap。RowStride 可能 > width*4 带对齐 padding，要正确剥掉。 */
    private Bitmap toBitmap(Image img) {
        try {
            Image.Plane p = img.getPlanes()[0];
            ByteBuffer buf = p.getBuffer();
            int pixelStride = p.getPixelStride();              // 一般 4（RGBA）
            int rowStride  = p.getRowStride();                 // 一般 = w*4，有时多几字节
            // Example: width 900, pixelStride 4, rowStride 3648 gives 48 padding bytes, i.e. 12
            // pixels; the temporary bitmap is 912 wide so copyPixelsFromBuffer reads each padded
            // row whole, then it is cropped back to 900.
            int rowPadding = rowStride - pixelStride * img.getWidth();
            Bitmap bmp = Bitmap.createBitmap(
                img.getWidth() + rowPadding / pixelStride,
                img.getHeight(), Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            // 剪到精确宽度
            Bitmap cropped = Bitmap.createBitmap(bmp, 0, 0, img.getWidth(), img.getHeight());
            // 释放带 padding 的临时大图
            if (cropped != bmp) bmp.recycle();
            return cropped;
        } catch (Throwable e) {
            Timber.tag(TAG).w(e, "toBitmap failed");
            // A null result makes onImage skip this frame.
            return null;
        }
    }

    /** 最近一帧（缩小过）。覆盖式——只留最新那 1 帧。 */
    private volatile Bitmap lastFrame;

    private void fail(String msg) {
        // A null message is replaced by a fixed default message.
        lastError = msg == null ? "\u5c4f\u5e55\u8bfb\u53d6\u5931\u8d25" : msg;
        running = false;
        emitState(false, lastError);
        // stopSelf leads to onDestroy, which emits a second off state without the error and
        // releases whatever was set up.
        try { stopSelf(); } catch (Throwable ignored) {}
    }

    private void stopSelfSafely() {
        // Used by the notification's stop action and the projection's onStop callback; onDestroy
        // then emits its own off state as well.
        running = false;
        emitState(false, "");
        try { stopForeground(true); } catch (Throwable ignored) {}
        // stopSelf 触发 onDestroy，那里释放资源
        stopSelf();
    }

    /**
     * For callers outside the service: clearing running first makes alive() and frameDataUrl()
     * report off at once, before onDestroy runs.
     */
    public static void stop(Context ctx) {
        running = false;
        try {
            ctx.stopService(new Intent(ctx, YanxiScreenService.class));
        } catch (Throwable ignored) {}
    }

    /**
     * interval is always included; error only when non-empty.
     */
    static void emitState(boolean on, String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("on", on);
            o.put("at", System.currentTimeMillis());
            if (error != null && !error.isEmpty()) o.put("error", error);
            o.put("interval", intervalMs);
            YanxiBus.emit("yxScreenState", o);
        } catch (Throwable ignored) {}
    }

    /** 服务关闭时清理工作线程 + VirtualDisplay + ImageReader + projection + OCR。 */
    @Override
    public void onDestroy() {
        running = false;
        emitState(false, "");
        try { stopForeground(true); } catch (Throwable ignored) {}
        try {
            // The listener is detached first so no further onImage runs while the display and
            // reader are released.
            if (reader != null) { reader.setOnImageAvailableListener(null, null); }
            // The virtual display is released before the projection stops and before the reader
            // backing its Surface is closed.
            if (vd != null) { vd.release(); }
            if (projection != null) { projection.stop(); }
            if (reader != null) { reader.close(); }
            if (ocr != null) { ocr.close(); }
            // quitSafely lets messages already due finish before the worker thread ends.
            if (worker != null) { worker.quitSafely(); }
        } catch (Throwable ignored) {}
        vd = null; projection = null; reader = null; ocr = null; worker = null;
        // With inst cleared, latestFrame() and frameDataUrl() return empty.
        inst = null;
        // The frame is detached from the field before it is recycled.
        Bitmap f = lastFrame; lastFrame = null; lastFrameB64 = "";
        if (f != null) { f.recycle(); }
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    // ── 通知 ──
    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "\u5b9e\u65f6\u770b\u5c4f",
            NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent stopI = new Intent(this, YanxiScreenService.class);
        stopI.setAction(ACTION_STOP);
        // The same PendingIntent serves the action button and a tap on the notification, so either
        // sends ACTION_STOP back to onStartCommand; nothing fills it in, so it is immutable.
        PendingIntent stopPi = PendingIntent.getService(this, 21, stopI,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("\u8a00\u6816\u6b63\u5728\u8bfb\u53d6\u5c4f\u5e55")
            .setContentText("\u6bcf 1~2 \u79d2\u8bc6\u522b\u4e00\u6b21\u5c4f\u5e55\u6587\u5b57\uff1b\u70b9\u8fd9\u91cc\u505c\u6b62")
            .setOngoing(true)
            .setShowWhen(false)
            .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_stat),
                "\u505c\u6b62\u770b\u5c4f", stopPi).build())
            .setContentIntent(stopPi)
            .build();
    }
}
