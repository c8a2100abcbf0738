// Stand-in for ML Kit's TextRecognition entry point: the Chinese recognizer
// (com.google.mlkit:text-recognition-chinese) isn't served here, so getClient hands out the
// stand-in TextRecognizer, which recognises no text.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
