/*
 * Process-wide client for a bound speech service. The singleton binds on creation. Each public
 * call either forwards to the remote ISpeaker or, while no binder is held, rebinds and parks the
 * call as a Handler message. onServiceConnected sends that message, and the handler then replays
 * the same public method. Calls with a callback get a random id, and the registered listener
 * routes start and end events back by that id, dropping the entry when the utterance ends.
 * Clearing the binder on disconnect makes the next call rebind.
 */
package com.minotia.speaker.common;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.speaker.aidl.ISpeaker;
import com.speaker.aidl.ISpeakerListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SpeakerManager {
    /**
     * Holds at most one deferred call: a second call made before the connection arrives replaces
     * the first, so only the last one is replayed.
     */
    private Message pendingMessage;
    private Context context;

    private ISpeaker speaker;
    /**
     * Keyed by speak id. The map is synchronized because puts come from callers while removals
     * come from the remote listener callbacks.
     */
    private Map<String, SpeakCallback> callbacks;

    /**
     * volatile, together with the double-checked lock below, ensures other threads see a fully
     * constructed instance.
     */
    private volatile static SpeakerManager instance;

    public static SpeakerManager getInstance() {
        if (instance == null) {
            synchronized (SpeakerManager.class) {
                if (instance == null) {
                    instance = new SpeakerManager();
                }
            }
        }

        return instance;
    }

    /**
     * The field initializers for connection, listener and handler run before this body, so they
     * already exist when bind is called.
     */
    private SpeakerManager() {
        context = MinotiaApp.getGlobalContext();
        bind(null);

        callbacks = Collections.synchronizedMap(new HashMap<String, SpeakCallback>());
    }

    // 绑定朗读服务，连接成功后发送待处理的消息
    private void bind(Message pendingMessage) {
        this.pendingMessage = pendingMessage;

        Intent intent = new Intent();
        // The explicit package plus action targets the speech service directly.
        intent.setPackage("com.speaker");
        intent.setAction("com.speaker.SPEAKERSERVICE");
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void registerListener() {
        Log.d("SpeakerManager", "setSpeakerListener ");
        try {
            // Registered once per connection, so the shared listener receives events for every id,
            // including those from speakWithId.
            speaker.registerListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void speak(String text, boolean interrupt) {
        if (speaker == null) {
            // Message 1 carries the arguments in an Object[], and their order must match the casts
            // in handleMessage.
            bind(handler.obtainMessage(1, new Object[]{ text, interrupt }));
        } else {
            Log.d("SpeakerManager", "speak " + text + ", " + interrupt);
            try {
                speaker.speak(text, interrupt);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void speakWithCallback(String text, boolean interrupt, SpeakCallback callback) {
        if (speaker == null) {
            bind(handler.obtainMessage(6, new Object[]{ text, interrupt, callback }));
        } else {
            // A random id keeps the callbacks of concurrent utterances apart.
            String speakId = UUID.randomUUID().toString();
            Log.d("SpeakerManager", "speakWithListener " + text + ", " + interrupt + ", " + callback + ", speakId " + speakId);

            if (callback != null) {
                // Stored before speakTo, so an onStart that arrives at once still finds the
                // callback.
                callbacks.put(speakId, callback);
            }

            try {
                speaker.speakTo(text, interrupt, speakId);
            } catch (RemoteException e) {
                e.printStackTrace();
                // When the remote call fails, the entry is removed and the caller gets onError
                // with the exception message.
                SpeakCallback failed = callbacks.remove(speakId);
                if (failed != null) {
                    failed.onError(e.getMessage());
                }
            }
        }
    }

    /**
     * The caller chooses the id, as SpeakCursor ids do. No callback is stored, so the manager's
     * own listener only logs these events.
     */
    public void speakWithId(String text, boolean interrupt, String id) {
        if (speaker == null) {
            bind(handler.obtainMessage(2, new Object[]{ text, interrupt, id }));
        } else {
            Log.d("SpeakerManager", "speakWithID " + text + ", " + interrupt + ", " + id);
            try {
                speaker.speakTo(text, interrupt, id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (speaker == null) {
            bind(handler.obtainMessage(3));
        } else {
            Log.d("SpeakerManager", "stop ");
            try {
                speaker.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void resume() {
        if (speaker == null) {
            bind(handler.obtainMessage(4));
        } else {
            Log.d("SpeakerManager", "resume ");
            try {
                speaker.resume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        if (speaker == null) {
            bind(handler.obtainMessage(5));
        } else {
            Log.d("SpeakerManager", "pause ");
            try {
                speaker.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in an ISpeaker proxy.
            speaker = ISpeaker.Stub.asInterface(service);

            // The listener is registered before the pending call is replayed, so that call's
            // events are received.
            registerListener();

            if (pendingMessage != null) {
                // Goes to handler, whose handleMessage calls the public method again, now that
                // speaker is set.
                pendingMessage.sendToTarget();
                // Cleared so that a later reconnect does not replay the same call.
                pendingMessage = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With speaker null, the next public call rebinds.
            speaker = null;
        }
    };

    private ISpeakerListener listener = new ISpeakerListener.Stub() {
        @Override
        public void onStart(String s) {
            Log.d("SpeakerManager", "onSpeechStart " + s);
            // Uses get rather than remove, because later events for the same id still need the
            // callback.
            SpeakCallback callback = callbacks.get(s);
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        public void onProgress(String s, int i) {
            Log.d("SpeakerManager", "onSpeechProgressChanged " + s + ", " + i);
        }

        @Override
        public void onResult(String s, String s1) {
            Log.d("SpeakerManager", "onError " + s + ", " + s1);
            // This event ends the utterance, so the entry is removed and s1 is reported through
            // onError.
            SpeakCallback callback = callbacks.remove(s);
            if (callback != null) {
                callback.onError(s1);
            }
        }

        @Override
        public void onError(String s) {
            Log.d("SpeakerManager", "onSpeechFinish " + s);
            // This event also ends the utterance: the entry is removed and the caller gets
            // onFinish.
            SpeakCallback callback = callbacks.remove(s);
            if (callback != null) {
                callback.onFinish();
            }
        }
    };

    /**
     * A Handler built without a Looper uses the looper of the thread that created the singleton,
     * and replayed calls run there.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The codes are 1 speak, 2 speakWithId, 3 stop, 4 resume, 5 pause and 6
            // speakWithCallback. They must match the obtainMessage code used in each public
            // method.
            switch (msg.what) {
                case 1: {
                    Object[] objects = (Object[]) msg.obj;
                    speak((String) objects[0], (Boolean) objects[1]);
                }
                break;

                case 2: {
                    Object[] objects = (Object[]) msg.obj;
                    speakWithId((String) objects[0], (Boolean) objects[1], (String) objects[2]);
                }
                break;

                case 3:
                    stop();
                    break;

                case 4:
                    resume();
                    break;

                case 5:
                    pause();
                    break;

                case 6: {
                    Object[] objects = (Object[]) msg.obj;
                    speakWithCallback((String) objects[0], (Boolean) objects[1], (SpeakCallback) objects[2]);
                }
                break;
            }
        }
    };
}
