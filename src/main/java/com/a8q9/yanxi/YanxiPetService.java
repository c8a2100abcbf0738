/*
 * Keeps a draggable pet image floating over other apps while the service runs in the foreground,
 * and turns touches on it into three gestures. All touch logic runs on the main looper and is
 * driven by delayed runnables on one Handler: a 650 ms long-press timer, a 260 ms single-tap timer
 * that a second touch cancels to open MainActivity instead, and a bubble-hide timer. A long-press
 * starts an AudioRecord whose bytes a background thread writes to voice.pcm until the volatile
 * recording flag is cleared. stopRecord then waits 320 ms before checking the file and opening
 * MainActivity with the petvoice action. Window position and timestamps go to the yanxi_pet
 * SharedPreferences, and show, failure and teardown are reported as yxPetEvent objects on
 * YanxiBus.
 */
package com.a8q9.yanxi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * 言栖桌宠 foreground service: a floating overlay pet.
 *
 * Tap → play a random little animation plus a Chinese bubble line (also
 * spoken via TTS). Double-tap → open MainActivity. Long-press → record a
 * short 16 kHz mono PCM clip to voice.pcm under YanxiPetStore.dir(); on
 * release MainActivity is opened with the "petvoice" action.
 *
 * Uses TYPE_APPLICATION_OVERLAY and remembers the dragged x/y position.
 */
public class YanxiPetService extends Service {

    /**
     * K_ON is only written here, set to false when the notification's stop action arrives.
     */
    public static final String PREFS = "yanxi_pet";
    public static final String K_ON = "pet_on";
    /**
     * Overlay top-left offset in pixels, saved by savePos after a drag and read back in showPet
     * with screen-based defaults.
     */
    static final String K_X = "pet_x";
    static final String K_Y = "pet_y";
    /**
     * Wall-clock millis of the last stopRecord call, written even when the clip later proves too
     * short.
     */
    static final String K_VOICE_AT = "pet_voice_at";

    private static final String CHANNEL = "yanxi_pet";
    /**
     * Id of the foreground notification; stopForeground(true) in onDestroy removes it.
     */
    private static final int NOTIFY_ID = 14;

    // Chinese witty lines for tap actions.
    private static final String[] LINES = {
        "我来啦～",
        "看我跳舞！",
        "嘿嘿，被你发现了",
        "今天也要开心呀",
        "要不要听我唱歌？",
        "我在打游戏呢",
        "抱抱我嘛",
        "摸摸头～",
        "我转个圈给你看",
        "陪我聊会儿天吧"
    };

    private WindowManager wm;
    private FrameLayout box;
    private ImageView pet;
    private TextView bubble;
    /**
     * Live window params: dragging mutates x/y here and pushes them with updateViewLayout, so this
     * object must stay the one passed to addView.
     */
    private WindowManager.LayoutParams lp;

    /**
     * Raw screen coordinates at ACTION_DOWN, used because the view itself moves while dragging;
     * the new position is the window position at DOWN plus the raw finger delta.
     */
    private float downX, downY;
    private int downLpX, downLpY;
    private TextToSpeech tts;
    /**
     * Set asynchronously by the TextToSpeech init callback; until then speak does nothing.
     */
    private boolean ttsOk = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True once the long-press runnable ran or a double-tap consumed the touch; the following UP
     * is then neither a tap nor a drag to save.
     */
    private boolean longFired = false;
    private boolean tapped = false; // saw one tap, waiting for double-tap decision

    // ---- voice (long-press → record) ----
    private AudioRecord rec;
    /**
     * Volatile because the recorder thread polls it while the main thread clears it to end the
     * read loop.
     */
    private volatile boolean recording = false;
    private long recStart = 0;
    /**
     * 20 s cap on a clip, enforced by the autoStop runnable.
     */
    private static final int REC_MAX_MS = 20000;

    private final Random rnd = new Random();
    private ObjectAnimator breath; // ongoing idle breathing

    // ---- lifecycle control ----
    public static void start(Context ctx) {
        // Failures such as background-start restrictions are not thrown to callers: they reach
        // the page as a yxPetEvent with on false, as other pet failures do.
        try {
            // Services started this way must call startForeground shortly after; onCreate does so
            // before anything else can fail.
            ctx.startForegroundService(new Intent(ctx, YanxiPetService.class));
        } catch (Throwable t) {
            emit(false, "start_failed");
        }
    }

    public static void stop(Context ctx) {
        try {
            // No event is emitted here; onDestroy sends the off event once the service really
            // stops.
            ctx.stopService(new Intent(ctx, YanxiPetService.class));
        } catch (Throwable ignore) {
        }
    }

    /**
     * Set true only after the overlay window was added, and false at the start of onDestroy.
     */
    public static volatile boolean on = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The channel must exist before the notification built on it is posted.
        createChannel();
        try {
            Notification n = buildNotification();
            // The typed startForeground needs API 29. The microphone type is added from API 30
            // only when RECORD_AUDIO is already granted at creation, so a permission granted later
            // does not change the type until the service is created again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && canRecord()) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                startForeground(NOTIFY_ID, n, type);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } catch (Throwable e) {
        }

        // Checked after startForeground so the foreground requirement is met before stopping.
        // stopSelf leads to onDestroy, so the page sees no_overlay followed by a plain off event.
        if (!Settings.canDrawOverlays(this)) {
            emit(false, "no_overlay");
            stopSelf();
            return;
        }

        initTts();
        showPet();
    }

    private void initTts() {
        try {
            // The callback arrives later on its own; the language is set only on success, and a
            // failed setLanguage leaves ttsOk true with the engine's default voice.
            tts = new TextToSpeech(this, status -> {
                ttsOk = status == TextToSpeech.SUCCESS;
                if (ttsOk) {
                    try {
                        tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    } catch (Throwable ignore) {
                    }
                }
            });
        } catch (Throwable e) {
        }
    }

    private boolean canRecord() {
        try {
            // Checked on each call, so a permission granted while the pet is showing takes effect
            // on the next long-press.
            return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    // ---- overlay view ----
    private void showPet() {
        try {
            // Window is 140dp by 150dp and the pet 96dp, leaving the top strip for the bubble; at
            // density 2.0 that is a 280×300 px window and a 192 px pet.
            int size = dp(140);
            int bubbleH = dp(150);
            int petPx = dp(96);

            // Container: bubble on top, pet at the bottom.
            box = new FrameLayout(this);
            // Lets the pet's scale, rotation and translation animations draw outside the
            // container's bounds.
            box.setClipChildren(false);

            bubble = new TextView(this);
            bubble.setTextColor(0xFF171B26);
            bubble.setTextSize(12f);
            bubble.setGravity(Gravity.CENTER);
            bubble.setMaxLines(2);
            bubble.setPadding(dp(10), dp(6), dp(10), dp(6));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(12));
            bg.setColor(0xF2FFFFFF);
            bg.setStroke(dp(1), 0x1A6C5CE7);
            bubble.setBackground(bg);
            bubble.setVisibility(View.GONE);
            FrameLayout.LayoutParams bubLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            box.addView(bubble, bubLp);

            pet = new ImageView(this);
            pet.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pet.setContentDescription("言栖桌宠：点一下做动作，双击回到言栖，长按说话");
            // The stored image is loaded at the pet's pixel size; null falls back to the built-in
            // icon.
            Bitmap bmp = YanxiPetStore.load(this, petPx);
            if (bmp != null) pet.setImageBitmap(bmp);
            else pet.setImageResource(R.drawable.ic_stat); // built-in, never blank
            FrameLayout.LayoutParams petLp = new FrameLayout.LayoutParams(
                    petPx, petPx, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            box.addView(pet, petLp);

            // FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and FLAG_LAYOUT_NO_LIMITS
            // lets the window be dragged past screen edges.
            lp = new WindowManager.LayoutParams(size, bubbleH,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Default places the window 8dp from the right edge and two thirds down; for 1080×2400
            // px at density 2.625 that is x = 1080 − 368 − 21 = 691, y = 1600.
            lp.x = sp.getInt(K_X, dm.widthPixels - size - dp(8));
            lp.y = sp.getInt(K_Y, dm.heightPixels * 2 / 3);

            wm.addView(box, lp);

            // Marked on and announced only after addView succeeded; any exception above lands in
            // the failure branch instead.
            on = true;
            emit(true, "");

            startBreath();
            bindTouch();
        } catch (Throwable e) {
            Toast.makeText(this, "桌宠显示失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            emit(false, "overlay_failed");
            stopSelf();
        }
    }

    // ---- touch: tap=animation, double-tap=open app, long-press=record ----
    private void bindTouch() {
        box.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returning true for DOWN is what keeps MOVE and UP events coming to this
                // listener.
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = ev.getRawX();
                        downY = ev.getRawY();
                        downLpX = lp.x;
                        downLpY = lp.y;
                        longFired = false;
                        // A second DOWN within 260 ms of the first UP cancels the pending single
                        // tap, so no animation plays. No long-press timer is scheduled for this
                        // second touch, and its UP is skipped as after a long-press.
                        if (tapped) {
                            // second tap arrived inside the double-tap window
                            main.removeCallbacks(singleTap);
                            tapped = false;
                            longFired = true;
                            openApp("");
                        } else {
                            // Fires the long-press runnable unless a move beyond the slop, an UP
                            // or a CANCEL removes it first.
                            main.postDelayed(longPress, 650);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float mx = ev.getRawX() - downX;
                        float my = ev.getRawY() - downY;
                        // Movement is ignored while recording so the window stays put under the
                        // finger.
                        if (recording) return true; // hold still while recording
                        // 8dp slop separates jitter from a drag; at density 3 a 30 px move exceeds
                        // the 24 px slop and cancels the pending long-press.
                        if (Math.abs(mx) > dp(8) || Math.abs(my) > dp(8)) {
                            // drag
                            main.removeCallbacks(longPress);
                            // The float delta is truncated to whole pixels.
                            lp.x = downLpX + (int) mx;
                            lp.y = downLpY + (int) my;
                            try {
                                wm.updateViewLayout(box, lp);
                            } catch (Throwable ignore) {
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Every UP cancels a pending long-press, whatever else follows.
                        main.removeCallbacks(longPress);
                        // Releasing during a recording ends it and is never treated as a tap or
                        // drag.
                        if (recording) {
                            stopRecord();
                            return true;
                        }
                        float dx = ev.getRawX() - downX;
                        float dy = ev.getRawY() - downY;
                        boolean moved = Math.abs(dx) > dp(8) || Math.abs(dy) > dp(8);
                        // Judged on the UP position alone, so a drag that ends within 8dp of its
                        // start counts as a tap and its position is not saved.
                        if (!moved && !longFired) {
                            // tap candidate: wait briefly for a second tap.
                            tapped = true;
                            main.postDelayed(singleTap, 260);
                        } else if (!longFired) {
                            savePos(); // drag finished
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel ends a recording like UP does, but leaves any pending single tap
                        // in place.
                        main.removeCallbacks(longPress);
                        if (recording) stopRecord();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs 260 ms after a tap's UP unless a second DOWN removes it first.
     */
    private final Runnable singleTap = new Runnable() {
        @Override
        public void run() {
            tapped = false;
            playAction();
        }
    };

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longFired = true;
            // Without microphone permission the app is opened instead of recording.
            if (!canRecord()) {
                say("要先允许麦克风哦");
                openApp("");
                return;
            }
            if (startRecord()) say("松手发送");
            else say("录音失败了");
        }
    };

    private void playAction() {
        if (pet == null) return;
        // Breathing also animates translationY, so it is cancelled to avoid fighting the bounce
        // and restarted when the action ends.
        cancelBreath();
        // Picks one of five animations uniformly; the spoken line below is picked independently of
        // it.
        int kind = rnd.nextInt(5); // 0 bounce 1 wiggle 2 spin 3 pop 4 sway
        AnimatorSet set = new AnimatorSet();
        if (kind == 0) {
            ObjectAnimator a = ObjectAnimator.ofFloat(pet, "translationY", 0f, -dp(22), 0f);
            a.setDuration(520);
            // One repeat gives two bounces, about 1040 ms in all.
            a.setRepeatCount(1);
            set.playTogether(a);
        } else if (kind == 1) {
            ObjectAnimator a = ObjectAnimator.ofFloat(pet, "rotation", 0f, -12f, 12f, -8f, 0f);
            a.setDuration(620);
            set.playTogether(a);
        } else if (kind == 2) {
            ObjectAnimator a = ObjectAnimator.ofFloat(pet, "rotation", 0f, 360f);
            a.setDuration(700);
            set.playTogether(a);
        } else if (kind == 3) {
            ObjectAnimator sx = ObjectAnimator.ofFloat(pet, "scaleX", 1f, 1.25f, 1f);
            ObjectAnimator sy = ObjectAnimator.ofFloat(pet, "scaleY", 1f, 1.25f, 1f);
            sx.setDuration(560);
            sy.setDuration(560);
            set.playTogether(sx, sy);
        } else {
            ObjectAnimator a = ObjectAnimator.ofFloat(pet, "translationX", 0f, dp(26), -dp(26), 0f);
            a.setDuration(760);
            set.playTogether(a);
        }
        String line = LINES[rnd.nextInt(LINES.length)];
        // Resets the transforms the actions change; translationY is left because the restarted
        // breathing animation starts it from 0 again.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // settle any leftover transform then resume breathing.
                try {
                    pet.setRotation(0f);
                    pet.setScaleX(1f);
                    pet.setScaleY(1f);
                    pet.setTranslationX(0f);
                } catch (Throwable ignore) {
                }
                startBreath();
            }
        });
        set.start();
        // The bubble and the TTS voice use the same line.
        say(line);
        speak(line);
    }

    private void say(String line) {
        try {
            if (bubble == null) return;
            bubble.setText(line);
            bubble.setVisibility(View.VISIBLE);
            // Each call restarts the 2.2 s hide timer, so a newer line gets its full display time.
            main.removeCallbacks(hideBubble);
            main.postDelayed(hideBubble, 2200);
        } catch (Throwable ignore) {
        }
    }

    private final Runnable hideBubble = new Runnable() {
        @Override
        public void run() {
            try {
                if (bubble != null) bubble.setVisibility(View.GONE);
            } catch (Throwable ignore) {
            }
        }
    };

    private void speak(String line) {
        try {
            if (!ttsOk || tts == null) return;
            // QUEUE_FLUSH cuts off any line still being spoken.
            tts.speak(line, TextToSpeech.QUEUE_FLUSH, null, "pet");
        } catch (Throwable ignore) {
        }
    }

    private void startBreath() {
        try {
            if (pet == null) return;
            // Avoids stacking a second breathing animator on top of a running one.
            if (breath != null && breath.isRunning()) return;
            // Floats 6dp up and back, 1300 ms each way, until cancelled.
            breath = ObjectAnimator.ofFloat(pet, "translationY", 0f, -dp(6));
            breath.setDuration(1300);
            breath.setRepeatMode(ObjectAnimator.REVERSE);
            breath.setRepeatCount(ObjectAnimator.INFINITE);
            breath.start();
        } catch (Throwable ignore) {
        }
    }

    private void cancelBreath() {
        try {
            if (breath != null) {
                breath.cancel();
                // Nulled so the next startBreath builds a fresh animator.
                breath = null;
            }
        } catch (Throwable ignore) {
        }
    }

    // ---- voice: AudioRecord 16-bit PCM 16k mono → voice.pcm ----
    private boolean startRecord() {
        try {
            // 16 kHz mono 16-bit is 32000 bytes per second, so the buffer is at least one second
            // of audio or the platform minimum if larger.
            int rate = 16000;
            int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, rate * 2)); // ~1s buffer
            // An uninitialized recorder, for example when the microphone cannot be opened, is
            // released and reported as a failed start.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                try {
                    rec.release();
                } catch (Throwable ignore) {
                }
                rec = null;
                return false;
            }
            File out = new File(YanxiPetStore.dir(this), "voice.pcm");
            try {
                // Removes the previous clip so a stale file cannot pass the length check in
                // stopRecord.
                if (out.exists()) out.delete();
            } catch (Throwable ignore) {
            }
            // Set before the thread starts so its loop does not exit at once.
            recording = true;
            recStart = System.currentTimeMillis();
            rec.startRecording();
            new Thread(() -> {
                // 3200 bytes are 1600 samples, 100 ms at this format.
                byte[] pcm = new byte[3200]; // 100ms @16k mono 16bit
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(out);
                    // Each read blocks until audio arrives; the loop ends on the first check after
                    // recording is cleared.
                    while (recording) {
                        int n = rec.read(pcm, 0, pcm.length);
                        if (n > 0) fos.write(pcm, 0, n);
                    }
                } catch (Throwable ignore) {
                } finally {
                    // The recorder thread owns cleanup: it closes the file, then stops and
                    // releases the recorder and clears rec.
                    if (fos != null) try {
                        fos.close();
                    } catch (Throwable ignore) {
                    }
                    try {
                        if (rec != null) rec.stop();
                    } catch (Throwable ignore) {
                    }
                    try {
                        if (rec != null) rec.release();
                    } catch (Throwable ignore) {
                    }
                    rec = null;
                }
            }, "pet-rec").start();
            // Caps the clip at REC_MAX_MS if the finger is never lifted.
            main.postDelayed(autoStop, REC_MAX_MS);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private final Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                stopRecord();
                say("说太久啦，先发这段");
            }
        }
    };

    private void stopRecord() {
        // Removed before the flag check so a manual stop cannot be followed by a late auto-stop;
        // repeat calls after the first return here.
        main.removeCallbacks(autoStop);
        if (!recording) return;
        // Clearing the flag ends the recorder thread's loop, which then closes the file.
        recording = false;
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putLong(K_VOICE_AT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignore) {
        }
        // give the recorder thread a moment to flush and close the file.
        File out = new File(YanxiPetStore.dir(this), "voice.pcm");
        // 320 ms lets the thread finish its last write; a clip needs at least 3200 bytes, 100 ms
        // of audio, before MainActivity is opened with petvoice.
        main.postDelayed(() -> {
            try {
                if (out.isFile() && out.length() >= 3200) {
                    say("听到啦");
                    openApp("petvoice");
                } else {
                    say("没听清，再说一次");
                }
            } catch (Throwable ignore) {
            }
        }, 320);
    }

    private void openApp(String action) {
        try {
            Intent i = new Intent(this, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            // Null or empty action adds no extra, as for double-tap and the permission prompt.
            if (action != null && !action.isEmpty()) i.putExtra("action", action);
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // MainActivity if it is already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } catch (Throwable ignore) {
        }
    }

    private void savePos() {
        try {
            // apply writes asynchronously, so the position survives a later restart without
            // blocking the drag's UP.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putInt(K_X, lp.x)
                    .putInt(K_Y, lp.y)
                    .apply();
        } catch (Throwable ignore) {
        }
    }

    // ---- bus events ----
    private static void emit(boolean isOn, String err) {
        try {
            // Builds type "pet", the on flag and a millisecond timestamp; the error key is added
            // only for a non-empty code. Static so start() can report failures without an
            // instance.
            JSONObject o = new JSONObject();
            o.put("type", "pet");
            o.put("on", isOn);
            o.put("at", System.currentTimeMillis());
            if (err != null && !err.isEmpty()) o.put("error", err);
            YanxiBus.emit("yxPetEvent", o);
        } catch (Throwable ignore) {
        }
    }

    // ---- notification ----
    private void createChannel() {
        // Low importance and no sound keep the persistent notification quiet.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "桌宠",
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        // Tapping the notification sends this action back to onStartCommand; request code 34 and
        // FLAG_UPDATE_CURRENT keep a single matching PendingIntent.
        Intent stop = new Intent(this, YanxiPetService.class);
        stop.setAction("com.a8q9.yanxi.PET_STOP");
        PendingIntent pi = PendingIntent.getService(this, 34, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("言栖桌宠在桌面上")
                .setContentText("点一下做动作 · 双击回言栖 · 长按说话；点这里收起")
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(pi)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action records the pet as off and returns START_NOT_STICKY so the system does
        // not recreate it.
        if (intent != null && "com.a8q9.yanxi.PET_STOP".equals(intent.getAction())) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(K_ON, false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate and shows the pet again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing recording here also ends the recorder thread's loop.
        on = false;
        recording = false;
        try {
            // Drops every pending runnable, including the tap, long-press, auto-stop and
            // post-recording checks.
            main.removeCallbacksAndMessages(null);
            cancelBreath();
            if (box != null && wm != null) wm.removeView(box);
        } catch (Throwable ignore) {
        }
        box = null;
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Throwable ignore) {
        }
        // Always reported on teardown, including after a failed start that already emitted an
        // error.
        emit(false, "");
        try {
            stopForeground(true);
        } catch (Throwable ignore) {
        }
        super.onDestroy();
    }

    private int dp(int v) {
        // Rounds to whole pixels; 8dp at density 2.75 gives 22 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
