// Stand-in for ML Kit's TextRecognizer. The on-device OCR engine is not rebuilt: process()
// recognises no text. It answers through a real play-services Task, with an empty Text, or with
// a failure once the recognizer is closed.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer {
    private volatile boolean closed;

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> tcs = new TaskCompletionSource<>();
        if (closed) tcs.setException(new IllegalStateException("TextRecognizer is closed"));
        else tcs.setResult(new Text(""));
        return tcs.getTask();
    }

    public void close() { closed = true; }
}
