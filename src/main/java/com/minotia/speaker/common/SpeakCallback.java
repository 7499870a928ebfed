/*
 * Lifecycle events for one utterance started through SpeakerManager.speakWithCallback.
 */
package com.minotia.speaker.common;

public interface SpeakCallback {
    void onStart();

    void onError(String message);

    void onFinish();
}
