// Stand-in for the outside speech app com.speaker: answers binds to com.speaker.SPEAKERSERVICE and "speaks" (records) each text in turn, reporting start and finish to its listener.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.speaker.aidl.ISpeaker;
import com.speaker.aidl.ISpeakerListener;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SpeakerApp extends ISpeaker.Stub {
    /** Texts in the order they were spoken. */
    public final List<String> spoken = new ArrayList<String>();
    private final LinkedList<String[]> queue = new LinkedList<String[]>();
    private ISpeakerListener listener;
    private boolean paused;

    /** Makes the app's bind to com.speaker.SPEAKERSERVICE reach a new speaker. */
    public static SpeakerApp install(Application app) {
        SpeakerApp speaker = new SpeakerApp();
        Intent intent = new Intent("com.speaker.SPEAKERSERVICE").setPackage("com.speaker");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.speaker", "com.speaker.SpeakerService"), speaker);
        return speaker;
    }

    @Override
    public void registerListener(ISpeakerListener listener) {
        this.listener = listener;
    }

    @Override
    public void speak(String text, boolean interrupt) throws RemoteException {
        speakTo(text, interrupt, null);
    }

    /** An interrupting text drops what still waits; texts wait while paused. */
    @Override
    public synchronized void speakTo(String text, boolean interrupt, String id) throws RemoteException {
        if (interrupt) {
            queue.clear();
        }
        queue.add(new String[]{text, id});
        drain();
    }

    @Override
    public synchronized void stop() {
        queue.clear();
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() throws RemoteException {
        paused = false;
        drain();
    }

    private void drain() throws RemoteException {
        while (!paused && !queue.isEmpty()) {
            String[] next = queue.removeFirst();
            if (listener != null) {
                listener.onStart(next[1]);
            }
            spoken.add(next[0]);
            if (listener != null) {
                // The service reports a finished utterance through onError (see SpeakerManager).
                listener.onError(next[1]);
            }
        }
    }
}
