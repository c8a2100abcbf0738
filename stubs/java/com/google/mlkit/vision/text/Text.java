// Stand-in for ML Kit's Text (a recognition result), which no registry here serves together with
// the Chinese recognizer: only the recognised text as one string.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) { this.text = text; }

    public String getText() { return text; }
}
