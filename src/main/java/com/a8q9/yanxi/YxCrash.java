/*
 * Records an uncaught exception to a file in the app's private files directory, then shows that
 * record once, in a dialog, the next time a page calls showIfAny. install makes a Recorder the
 * process-wide default handler and keeps the handler that was there before. The Recorder writes
 * the time, the thread name and the stack trace, then passes the exception to that earlier
 * handler. Both sides find the file only through file(), which resolves it against the application
 * context, so an Activity and the Application give the same path.
 */
package com.a8q9.yanxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/** 本地崩溃记录：未捕获异常写入私有目录，下次打开页面时弹一次后删除。 */
public final class YxCrash {
    private static final String TAG = "YxCrash";
    private static final String FILE = "last_crash.txt";

    private YxCrash() {}

    /** 装一次：默认处理器是进程级的，已经是本记录器时不再套一层。先记录，再交给原来的处理器。 */
    public static synchronized void install(Context ctx) {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Checking the current default stops repeated install calls from chaining Recorders, where
        // each one would rewrite the file and then call the next.
        if (prev instanceof Recorder) return;
        Thread.setDefaultUncaughtExceptionHandler(new Recorder(file(ctx), prev));
    }

    /** 有上次崩溃的记录 → 弹一个对话框显示，并删掉记录（只弹一次）。 */
    public static void showIfAny(Activity act) {
        try {
            File f = file(act);
            if (!f.exists()) return;
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // The record is deleted before the dialog is built, so if building the dialog throws,
            // the same record still does not come back.
            f.delete();
            new AlertDialog.Builder(act)
                    .setTitle("上次异常退出")
                    .setMessage(text)
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Throwable t) { Timber.tag(TAG).w(t, "showIfAny failed"); }
    }

    private static File file(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), FILE);
    }

    private static final class Recorder implements Thread.UncaughtExceptionHandler {
        private final File out;
        private final Thread.UncaughtExceptionHandler prev;
        Recorder(File out, Thread.UncaughtExceptionHandler prev) { this.out = out; this.prev = prev; }

        @Override public void uncaughtException(Thread t, Throwable e) {
            // The stream opens without append, so each crash replaces the previous record. Any
            // failure while writing is swallowed so that the earlier handler still runs.
            try (FileOutputStream os = new FileOutputStream(out)) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String rec = "时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                        + "\n线程: " + t.getName() + "\n\n" + sw;
                os.write(rec.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        }
    }
}
