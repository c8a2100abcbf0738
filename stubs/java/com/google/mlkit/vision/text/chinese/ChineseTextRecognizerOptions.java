// Stand-in for ML Kit's ChineseTextRecognizerOptions, whose library no registry here serves:
// carries no settings; TextRecognition.getClient takes it to pick the (stand-in) recognizer.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public static class Builder {
        public ChineseTextRecognizerOptions build() { return new ChineseTextRecognizerOptions(); }
    }
}
