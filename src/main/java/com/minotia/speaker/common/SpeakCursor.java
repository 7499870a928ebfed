/*
 * Tracks the position in a run of count utterances, each identified as baseId_index. With baseId
 * "a" and count 3 the ids are a_0, a_1 and a_2. advance returns false once index reaches 2, and
 * index then stays at 2.
 */
package com.minotia.speaker.common;

import android.text.TextUtils;

import java.util.Locale;

public class SpeakCursor {
    private String baseId;
    private int count;
    private int index;

    public SpeakCursor(String baseId, int count) {
        this.baseId = baseId;
        this.count = count;
    }

    public String currentId() {
        return String.format(Locale.getDefault(), "%s_%d", baseId, index);
    }

    public boolean isCurrent(String id) {
        return TextUtils.equals(currentId(), id);
    }

    public boolean advance() {
        if (index < count - 1) {
            index++;
            return index < count;
        }

        return false;
    }

    public int getIndex() {
        return index;
    }
}
