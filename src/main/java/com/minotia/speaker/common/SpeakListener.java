/*
 * Speaks an array of texts one after another. When the utterance whose id matches the cursor ends,
 * by result or by error, the cursor advances and the next text is sent through speakWithId under
 * the next id, with the same interrupt flag. Events for other ids are ignored. texts must hold at
 * least as many entries as the cursor's count.
 */
package com.minotia.speaker.common;

import android.util.Log;

import com.speaker.aidl.ISpeakerListener;

public class SpeakListener extends ISpeakerListener.Stub {
    private String[] texts;
    private SpeakCursor cursor;
    private boolean interrupt;

    public SpeakListener(String[] texts, SpeakCursor cursor, boolean interrupt) {
        this.texts = texts;
        this.cursor = cursor;
        this.interrupt = interrupt;
    }

    @Override
    public void onStart(String s) {
        Log.d("SpeakListener", "onSpeechStart " + s);
    }

    @Override
    public void onProgress(String s, int i) {
        Log.d("SpeakListener", "onSpeechProgressChanged " + s + ", " + i);
    }

    @Override
    public void onResult(String s, String s1) {
        Log.d("SpeakListener", "onError " + s + ", " + s1);
        // For example, with cursor base "x", the end of x_0 sends texts[1] as x_1; the end of the
        // last id advances nothing and the chain stops.
        if (cursor.isCurrent(s)) {
            if (cursor.advance()) {
                SpeakerManager.getInstance().speakWithId(texts[cursor.getIndex()], interrupt, cursor.currentId());
            }
        }
    }

    @Override
    public void onError(String s) {
        Log.d("SpeakListener", "onSpeechFinish " + s);
        if (cursor.isCurrent(s)) {
            if (cursor.advance()) {
                SpeakerManager.getInstance().speakWithId(texts[cursor.getIndex()], interrupt, cursor.currentId());
            }
        }
    }
}
