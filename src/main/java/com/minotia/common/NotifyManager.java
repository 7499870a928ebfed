/*
 * Routes app events to registered listeners through one eagerly created instance. Ready, count,
 * state and type events fan out to lists that ignore duplicate adds, while number changes and
 * fragment attachment each go to one slot that its setter overwrites. Each notify call runs the
 * callbacks synchronously on the caller's thread in registration order. A listener that adds or
 * removes itself from the same list inside its callback makes the for-each loop throw
 * ConcurrentModificationException. Listeners stay referenced until removed.
 */
package com.minotia.common;

import android.app.Fragment;
import android.util.Log;

import java.util.ArrayList;

public class NotifyManager {
    /**
     * Created at class load, so getInstance never returns null.
     */
    private static NotifyManager mNotifyManager = new NotifyManager();
    /**
     * Duplicate checks use equals, so a listener registered twice is still called once.
     */
    private ArrayList<ReadyListener> mReadyListeners = new ArrayList<>();
    private ArrayList<CountListener> mCountListeners = new ArrayList<>();
    private ArrayList<StateListener> mStateListeners = new ArrayList<>();
    private ArrayList<TypeListener> mTypeListeners = new ArrayList<>();
    /**
     * Only one number listener and one fragment listener are held; setting a new one drops the
     * previous one, and null clears it.
     */
    private NumberListener mNumChanged;
    private FragmentListener mFragmentListener;

    public static NotifyManager getInstance() {
        return mNotifyManager;
    }

    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    public void notifyTypeChanged(int type) {
        if (mTypeListeners.size() > 0) {
            for (TypeListener l : mTypeListeners) {
                l.onTypeChanged(type);
            }
        }
    }

    /**
     * Does nothing when no fragment listener is set.
     */
    public void dispatchFragment(Fragment f) {
        if (mFragmentListener != null) {
            mFragmentListener.onFragmentAttached(f);
        }
    }

    public void addCountListener(CountListener listener) {
        if (!mCountListeners.contains(listener)) {
            mCountListeners.add(listener);
        }
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    public void addTypeListener(TypeListener listener) {
        if (!mTypeListeners.contains(listener)) {
            mTypeListeners.add(listener);
        }
    }

    public void addStateListener(StateListener listener) {
        if (!mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void setNumberListener(NumberListener numChanged) {
        this.mNumChanged = numChanged;
    }

    public void addReadyListener(ReadyListener listener) {
        if (!mReadyListeners.contains(listener)) {
            mReadyListeners.add(listener);
        }
    }

    /**
     * Logs instead of failing when no number listener is set.
     */
    public void notifyNumberChanged(String currentNum, int numType) {
        log("notify number changed " + currentNum + " numType " + numType);
        if (mNumChanged != null) {
            mNumChanged.onNumberChanged(currentNum, numType);
        } else {
            log("mNumChanged == null");
        }
    }

    /**
     * With no listeners registered, each notify method simply returns.
     */
    public void notifyReady() {
        if (mReadyListeners.size() > 0) {
            for (ReadyListener l : mReadyListeners) {
                l.onReady();
            }
        }
    }

    public void notifyCountChanged(int count) {
        if (mCountListeners.size() > 0) {
            for (CountListener l : mCountListeners) {
                l.onCountChanged(count);
            }
        }
    }

    /**
     * Removing a listener that is not registered is a no-op.
     */
    public void removeReadyListener(ReadyListener listener) {
        if (mReadyListeners.contains(listener)) {
            mReadyListeners.remove(listener);
        }
    }

    public void removeCountListener(CountListener listener) {
        if (mCountListeners.contains(listener)) {
            mCountListeners.remove(listener);
        }
    }

    public void removeTypeListener(TypeListener listener) {
        if (mTypeListeners.contains(listener)) {
            mTypeListeners.remove(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        if (mStateListeners.contains(listener)) {
            mStateListeners.remove(listener);
        }
    }

    /**
     * Sends a bare signal with no arguments to each state listener.
     */
    public void notifyState() {
        if (mStateListeners.size() > 0) {
            for (StateListener l : mStateListeners) {
                l.onStateChanged();
            }
        }
    }

    public interface FragmentListener {
        void onFragmentAttached(Fragment f);
    }

    public interface TypeListener {
        void onTypeChanged(int callType);
    }

    public interface ReadyListener {
        void onReady();
    }

    public interface NumberListener {
        void onNumberChanged(String num, int type);
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    public interface StateListener {
        void onStateChanged();
    }
}
