/*
 * Lets the web page manage on-device GGUF models: it reports status, downloads a model file for
 * one of two tiers, loads it through the native LocalLlm calls and runs chat prompts. Downloads
 * run on one single-thread executor and inference on another, and results reach the page as calls
 * on window.YanxiLM through evaluateJavascript on the main thread. The downloading flag allows one
 * download at a time across both tiers. At most one native model handle is held: load, unload and
 * the inference step synchronize on the bridge, and loading another tier frees the current one
 * first.
 */
package com.a8q9.yanxi;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// 端上本地模型桥（GGUF 模型 + 原生 LocalLlm）。
// 与 YanxiFusionBridge 同型：WebView 内 JS 调桥做事，结果经 evaluateJavascript 推回页面。
// 模型文件存 app 外部私有目录下的 models，由网页给出下载链接后下载。
public class YanxiLocalModelBridge {

    // tier → 本地文件名
    private static final String FILE_1_5B = "Qwen2.5-1.5B-Instruct-Q4_K_M.gguf";
    private static final String FILE_4B   = "Qwen3-4B-Q4_K_M.gguf";
    /**
     * The check runs on the trimmed link before any connection is opened.
     */
    private static final String HOST_PREFIX = "https://portal.example/"; // 只接受这个前缀的下载链接

    private final MainActivity act;
    private final WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Separate single-thread executors keep a long download from delaying chat, and requests of
     * the same kind run one after another in submission order.
     */
    private final ExecutorService dl = Executors.newSingleThreadExecutor();
    private final ExecutorService infer = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet in download and cleared in its finally block, so a failed download
     * still frees the slot.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    // 当前已加载的模型句柄（同一时刻只加载一个，加载新的会先释放旧的省内存）
    private long handle = 0;
    /**
     * Empty when nothing is loaded; load sets it only when nativeLoad returned a non-zero handle.
     */
    private String loadedTier = "";

    YanxiLocalModelBridge(MainActivity act, WebView web) {
        this.act = act; this.web = web;
    }

    /**
     * Models live under the app's external files directory, and the folder is created on first
     * use.
     */
    private File dir() {
        File d = new File(act.getExternalFilesDir(null), "models");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    /**
     * Any tier other than "4b", including null, maps to the 1.5B file.
     */
    private String fileName(String tier) { return "4b".equals(tier) ? FILE_4B : FILE_1_5B; }
    private File fileOf(String tier) { return new File(dir(), fileName(tier)); }

    private void js(final String code) {
        // The download and inference threads reach the page only through this, since
        // evaluateJavascript must run on the UI thread.
        ui.post(() -> { try { web.evaluateJavascript(code, null); } catch (Throwable ignored) {} });
    }
    /**
     * Quotes text as a JSON string literal, which JavaScript also accepts; null becomes an empty
     * literal.
     */
    private static String q(String s) { return s == null ? "\"\"" : JSONObject.quote(s); }

    @JavascriptInterface
    public String status() {
        try {
            JSONObject o = new JSONObject();
            // Reports the first supported ABI; only arm64 devices are marked supported.
            o.put("abi", Build.SUPPORTED_ABIS[0]);
            o.put("supported", Build.SUPPORTED_ABIS[0].startsWith("arm64"));
            o.put("loaded", handle != 0);
            o.put("tier", loadedTier);
            o.put("downloading", downloading.get());
            JSONArray arr = new JSONArray();
            for (String t : new String[]{"1.5b", "4b"}) {
                JSONObject m = new JSONObject();
                File f = fileOf(t);
                m.put("tier", t); m.put("file", fileName(t));
                // A file counts as installed only when larger than 1 MiB: 1,048,576 bytes is not
                // installed, one byte more is.
                m.put("installed", f.isFile() && f.length() > 1024 * 1024);
                m.put("bytes", f.isFile() ? f.length() : 0);
                arr.put(m);
            }
            o.put("models", arr);
            return o.toString();
        } catch (Throwable e) { return "{\"supported\":false}"; }
    }

    // 下载：支持断点续传，进度通过 js(onProgress) 回传；结束 onDone。只允许 HOST_PREFIX 下的链接。
    @JavascriptInterface
    public void download(final String tier, final String signedUrl) {
        // Unknown tiers are ignored without any callback to the page.
        if (!"1.5b".equals(tier) && !"4b".equals(tier)) return;
        final String url = signedUrl == null ? "" : signedUrl.trim();
        if (!url.startsWith(HOST_PREFIX)) {
            // A rejected link is reported at once through onDone with ok false, and no download
            // starts.
            js("window.YanxiLM&&YanxiLM.onDone(" + q(tier) + ",false," + q("没有下载授权，请先在设置页购买或开通会员") + ")");
            return;
        }
        // If another download is running, the call returns silently.
        if (!downloading.compareAndSet(false, true)) return;
        dl.execute(() -> {
            // Bytes go to a .part file beside the final name, so a partial download never counts
            // as an installed model.
            File part = new File(dir(), fileName(tier) + ".part");
            HttpURLConnection c = null;
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "YanxiApp");
                // Asks for an uncompressed body so byte counts match file offsets for resuming and
                // progress.
                c.setRequestProperty("Accept-Encoding", "identity");
                // Resumes from the current .part length; a 300 MiB part sends Range:
                // bytes=314572800-.
                long resume = part.isFile() ? part.length() : 0;
                if (resume > 0) c.setRequestProperty("Range", "bytes=" + resume + "-");
                c.connect();
                int code = c.getResponseCode();
                // 200 means the whole file is coming, so resume resets to 0 and the part is
                // overwritten; 206 continues; 401 and 403 get an authorization message and any
                // other code fails with its number.
                if (code == 200) resume = 0; else if (code == 401 || code == 403) throw new RuntimeException("没有下载授权（HTTP " + code + "）"); else if (code != 206) throw new RuntimeException("HTTP " + code);
                long total = 0;
                String range = c.getHeaderField("Content-Range");
                // The total is the number after the slash in Content-Range, so bytes 100-999/1000
                // gives 1000; a parse failure leaves it at 0.
                if (range != null && range.lastIndexOf('/') > 0) try { total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim()); } catch (Throwable ignored) {}
                // Otherwise the total is the body length plus the bytes already on disk; when
                // neither is known it stays 0 and progress reports -1.
                if (total <= 0) { long len = c.getContentLengthLong(); if (len > 0) total = len + resume; }
                in = c.getInputStream();
                // Appends when resuming and truncates after a 200.
                fos = new FileOutputStream(part, resume > 0);
                byte[] buf = new byte[256 * 1024]; long done = resume; int n; long lastUi = 0;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n); done += n;
                    long now = System.currentTimeMillis();
                    // Throttles progress to one page update per 700 ms at most.
                    if (now - lastUi > 700) {
                        lastUi = now;
                        // Computed in long before the int cast, so 1,500,000,000 of 3,000,000,000
                        // bytes gives 50.
                        final int pct = total > 0 ? (int) (done * 100 / total) : -1;
                        js("window.YanxiLM&&YanxiLM.onProgress(" + q(tier) + "," + pct + "," + done + "," + total + ")");
                    }
                }
                fos.close(); in.close();
                File finalFile = fileOf(tier);
                // An existing model file is deleted so the part can be renamed into its place.
                if (finalFile.exists()) finalFile.delete();
                if (!part.renameTo(finalFile)) throw new RuntimeException("rename failed");
                final long size = finalFile.length();
                // A final 100% report with the real file size, since the throttled loop may have
                // skipped the last update.
                js("window.YanxiLM&&YanxiLM.onProgress(" + q(tier) + ",100," + size + "," + size + ")");
                js("window.YanxiLM&&YanxiLM.onDone(" + q(tier) + ",true," + q("") + ")");
            } catch (Throwable t) {
                // Any failure, HTTP errors and the rename included, reaches the page as onDone
                // false with the exception message; the .part file stays, so a later call resumes
                // from it.
                js("window.YanxiLM&&YanxiLM.onDone(" + q(tier) + ",false," + q(String.valueOf(t.getMessage())) + ")");
            } finally {
                // Closed again here for a read or write that threw; a second close does nothing.
                try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
                try { if (in != null) in.close(); } catch (Throwable ignored) {}
                if (c != null) c.disconnect();
                // Cleared last, after the streams and connection are closed, so a new download
                // cannot start while this one still holds the part file.
                downloading.set(false);
            }
        });
    }

    @JavascriptInterface
    public void remove(String tier) {
        // The loaded model is freed even when it belongs to the other tier.
        unload();
        File f = fileOf(tier); if (f.isFile()) f.delete();
        // Also deletes an unfinished download, so the next download of this tier starts from zero.
        File p = new File(dir(), fileName(tier) + ".part"); if (p.isFile()) p.delete();
    }

    // load / unload and a chat's inference hold the bridge's lock, so a handle is never freed or
    // replaced while another thread uses it.
    @JavascriptInterface
    public synchronized boolean load(final String tier) {
        File f = fileOf(tier);
        if (!f.isFile()) return false;
        // Asking for the tier already loaded returns true without reloading.
        if (handle != 0 && tier.equals(loadedTier)) return true;
        unload();
        // Threads are the core count minus one, clamped to 2..6: 8 cores give 6, 4 give 3, 2 give
        // 2.
        int threads = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() - 1));
        handle = LocalLlm.nativeLoad(f.getAbsolutePath(), threads, 2048);
        // A zero handle means the native load failed; loadedTier is then cleared so status shows
        // nothing loaded.
        loadedTier = handle != 0 ? tier : "";
        return handle != 0;
    }

    @JavascriptInterface
    public synchronized void unload() {
        // Errors from the native free are ignored, and the handle is zeroed regardless so it is
        // never freed twice.
        if (handle != 0) { try { LocalLlm.nativeFree(handle); } catch (Throwable ignored) {} }
        handle = 0; loadedTier = "";
    }

    // 推理：异步，结果经 js(onResult) 回传，不堵主线程
    @JavascriptInterface
    public void chat(final String requestId, final String messagesJson) {
        // Runs on the inference executor, so chats are served one at a time in the order they were
        // sent.
        infer.execute(() -> {
            try {
                JSONObject req = new JSONObject(messagesJson);
                // The request's tier wins; without one the loaded tier is used, or 1.5b when
                // nothing is loaded.
                String tier = req.optString("tier", loadedTier.isEmpty() ? "1.5b" : loadedTier);
                // load and nativeChat share one block, so the handle load confirmed is the one
                // nativeChat uses.
                synchronized (this) {
                    if (!load(tier)) throw new RuntimeException("模型没装好或加载失败");
                    // 拼 ChatML prompt
                    String prompt = buildChatML(req.optJSONArray("messages"), tier);
                    // Defaults to 256 tokens and temperature 0.7 when the request leaves them out.
                    int maxTokens = req.optInt("maxTokens", 256);
                    float temp = (float) req.optDouble("temp", 0.7);
                    long t0 = System.currentTimeMillis();
                    String out = LocalLlm.nativeChat(handle, prompt, maxTokens, temp);
                    JSONObject r = new JSONObject();
                    r.put("ok", true); r.put("text", out == null ? "" : out);
                    r.put("ms", System.currentTimeMillis() - t0); r.put("tier", tier);
                    // The result object is passed as a quoted JSON string, so the page receives
                    // text it must parse.
                    js("window.YanxiLM&&YanxiLM.onResult(" + q(requestId) + "," + q(r.toString()) + ")");
                }
            } catch (Throwable t) {
                try {
                    // Bad JSON, a failed load or a native error reach the same onResult with ok
                    // false and the message.
                    JSONObject r = new JSONObject(); r.put("ok", false); r.put("error", String.valueOf(t.getMessage()));
                    js("window.YanxiLM&&YanxiLM.onResult(" + q(requestId) + "," + q(r.toString()) + ")");
                } catch (Throwable ig) {}
            }
        });
    }

    // 拼 ChatML；消息里没有 system 时在最前面补一条默认的。
    private String buildChatML(JSONArray msgs, String tier) {
        StringBuilder sb = new StringBuilder();
        boolean hasSys = false;
        if (msgs != null) {
            for (int i = 0; i < msgs.length(); i++) {
                // Non-object entries are skipped; a missing role defaults to user and missing
                // content to empty.
                JSONObject m = msgs.optJSONObject(i); if (m == null) continue;
                String role = m.optString("role", "user"); String content = m.optString("content", "");
                if ("system".equals(role)) hasSys = true;
                // A user message hi becomes <|im_start|>user, a newline, hi<|im_end|> and a
                // newline.
                sb.append("<|im_start|>").append(role).append("\n").append(content).append("<|im_end|>\n");
            }
        }
        // A default system turn is put first only when no message had role system.
        if (!hasSys) sb.insert(0, "<|im_start|>system\n你是手机本地的轻量模型，只做简短判断。\n<|im_end|>\n");
        if ("4b".equals(tier)) sb.insert(0, "");
        // The prompt ends with an open assistant turn for the model to complete.
        sb.append("<|im_start|>assistant\n");
        return sb.toString();
    }
}
