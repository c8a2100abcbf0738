/*
 * Robolectric tests for the local-model bridge that MainActivity registers as YanxiLM, run against
 * files written into the models folder of the app's external files directory. write() makes a
 * model file of an exact size that starts with a chosen header, so a test sets both whether it
 * looks like GGUF and which side of the 1 MiB install threshold it falls on. chat() is
 * asynchronous: it polls the main looper up to 500 times, 10 ms apart, about 5 seconds, until a
 * YanxiLM.onResult script for its id appears, then unwraps the JSON string argument.
 */
package com.a8q9.yanxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** 本地模型桥 YanxiLM：页面经 MainActivity 注册的桥调用，结果读 WebView 上执行的 JS。 */
@RunWith(RobolectricTestRunner.class)
public class LocalModelTest {
    private MainActivity act;
    private WebView web;
    private YanxiLocalModelBridge lm;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup)
                act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        lm = (YanxiLocalModelBridge) shadowOf(web).getJavascriptInterface("YanxiLM");
    }

    private File model(String tier) {
        // Each tier maps to one fixed file name, and any tier other than 4b resolves to the 1.5b
        // file.
        return new File(new File(act.getExternalFilesDir(null), "models"),
                "4b".equals(tier) ? "Qwen3-4B-Q4_K_M.gguf" : "Qwen2.5-1.5B-Instruct-Q4_K_M.gguf");
    }

    private File write(String tier, String head, int size) throws Exception {
        File f = model(tier);
        f.getParentFile().mkdirs();
        // size includes the header, so it must be at least head.length(). The remaining bytes are
        // zeros.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(head.getBytes()); o.write(new byte[size - head.length()]); }
        return f;
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** chat 在后台线程跑完后经主线程推 YanxiLM.onResult(id, "<json>")：等到它，取出结果对象。 */
    private JSONObject chat(String id, String req) throws Exception {
        lm.chat(id, req);
        for (int i = 0; i < 500; i++) {
            String js = lastJs();
            String head = "window.YanxiLM&&YanxiLM.onResult(" + JSONObject.quote(id) + ",";
            if (js != null && js.startsWith(head))
                return new JSONObject(new JSONArray("[" + js.substring(head.length(), js.length() - 1) + "]").getString(0));
            Thread.sleep(10);
        }
        throw new AssertionError("no onResult for " + id);
    }

    private static final String MSGS = "{\"maxTokens\":2,\"messages\":[{\"role\":\"user\",\"content\":\"first turn\"},"
            + "{\"role\":\"assistant\",\"content\":\"ok\"},{\"content\":\"how are you today\"}]}";

    @Test
    public void statusListsBothTiersInstalledOnlyPastOneMiB() throws Exception {
        // Exactly 1 MiB is not installed while one byte more is, so installed needs more than
        // 1,048,576 bytes. bytes still reports the file's real size.
        write("1.5b", "GGUF", 1024 * 1024);
        write("4b", "GGUF", 1024 * 1024 + 1);
        JSONArray ms = new JSONObject(lm.status()).getJSONArray("models");
        assertEquals(2, ms.length());
        assertEquals("1.5b", ms.getJSONObject(0).getString("tier"));
        assertFalse(ms.getJSONObject(0).getBoolean("installed"));
        assertEquals(1024 * 1024, ms.getJSONObject(0).getLong("bytes"));
        assertEquals("4b", ms.getJSONObject(1).getString("tier"));
        assertTrue(ms.getJSONObject(1).getBoolean("installed"));
    }

    @Test
    public void chatAnswersFromMessagesAndLoadsTheTierOnce() throws Exception {
        write("1.5b", "GGUF", 1024 * 1024 + 1);
        JSONObject r = chat("r1", MSGS);
        assertTrue(r.getBoolean("ok"));
        // With maxTokens 2 the answer is "how are", the first two words of the last message, which
        // has no role field.
        assertEquals("how are", r.getString("text"));
        assertEquals("1.5b", r.getString("tier"));
        JSONObject st = new JSONObject(lm.status());
        assertTrue(st.getBoolean("loaded"));
        assertEquals("1.5b", st.getString("tier"));
        // 已加载的档不再重新加载：文件换成非 GGUF 也照样能答
        write("1.5b", "JUNK", 16);
        assertTrue(chat("r2", MSGS).getBoolean("ok"));
    }

    @Test
    public void chatWithoutModelOrWithNonGgufFileFails() throws Exception {
        assertFalse(chat("n1", MSGS).getBoolean("ok"));
        // A non-GGUF header on a file past the size threshold fails to load, so size is not what
        // decides the failure.
        write("1.5b", "PK\3\4", 1024 * 1024 + 1);
        JSONObject r = chat("n2", MSGS);
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error").length() > 0);
        assertFalse(new JSONObject(lm.status()).getBoolean("loaded"));
    }

    @Test
    public void removeDeletesTheFileAndUnloads() throws Exception {
        File f = write("1.5b", "GGUF", 1024 * 1024 + 1);
        assertTrue(chat("m1", MSGS).getBoolean("ok"));
        lm.remove("1.5b");
        assertFalse(f.exists());
        JSONObject st = new JSONObject(lm.status());
        assertFalse(st.getBoolean("loaded"));
        assertEquals("", st.getString("tier"));
    }

    @Test
    public void downloadRefusesForeignLinksAndUnknownTiers() throws Exception {
        String before = lastJs();
        // An unknown tier is dropped without any script, so the last evaluated JS stays the same.
        // A known tier whose URL only carries the allowed host in its path gets onDone false
        // instead, and no download stays running.
        lm.download("7b", "https://portal.example/m.gguf");
        assertEquals(before, lastJs());
        lm.download("1.5b", "https://evil.example/portal.example/m.gguf");
        String js = lastJs();
        assertTrue(js, js.startsWith("window.YanxiLM&&YanxiLM.onDone(\"1.5b\",false,"));
        assertFalse(new JSONObject(lm.status()).getBoolean("downloading"));
    }
}
