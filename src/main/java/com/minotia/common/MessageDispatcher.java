/*
 * Singleton that routes Messages by their what value to every Handler registered for it. Each
 * Handler gets its own copy through sendMessage. A single MessageCallback can also receive
 * messages directly through forwardMessage. Register with addHandler and unregister with
 * removeHandler for the same type.
 */
package com.minotia.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.CopyOnWriteArrayList;

public class MessageDispatcher {

    /**
     * Keyed by message what; copy-on-write lists let dispatch iterate while handlers are added or
     * removed.
     */
    private SparseArray<CopyOnWriteArrayList<Handler>> handlers;
    private MessageCallback listener;

    private MessageDispatcher() {
        handlers = new SparseArray<>();
    }

    private static class SingletonHolder {
        static MessageDispatcher INSTANCE;

        public static MessageDispatcher getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new MessageDispatcher();

            }
            return INSTANCE;
        }
    }

    /**
     * Returns the instance created on the first call.
     */
    public static MessageDispatcher getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Duplicates are allowed: adding the same handler twice makes it receive two copies of each
     * message.
     */
    public void addHandler(int type, Handler handler) {
        CopyOnWriteArrayList<Handler> array = handlers.get(type);

        if(array == null) {
            array = new CopyOnWriteArrayList<>();
        }
        array.add(handler);
        handlers.put(type,array);

    }

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    /**
     * Sends a copy of the message to each Handler, so it is handled on that Handler's looper.
     * Returns false when no handler is registered for msg.what.
     */
    public boolean dispatchMessage(Message msg) {
        // The msg passed in is never sent itself, so the caller still owns it.
        CopyOnWriteArrayList<Handler> array = handlers.get(msg.what);

        if(array == null || array.size() ==0) {
            Log.e("BaseHandler","not find handler to do this receive " + msg.what);
            return false;
        }
        for(Handler handler : array) {
            Log.d("BaseHandler","handler to handle message " + msg.what);
            handler.sendMessage(Message.obtain(msg));
        }
        return true;
    }

    /**
     * Removes one occurrence only. The type's list stays in the map even when it becomes empty.
     */
    public void removeHandler(int type, Handler handler) {
        CopyOnWriteArrayList<Handler> array = handlers.get(type);

        if(array == null || array.size() ==0) {
            Log.e("BaseHandler","no handler to remove " + type);
            return;
        }

        if( array.remove(handler) )
        {
            Log.d("BaseHandler","handler have remove " + type);
        }

    }

    /**
     * Dropped without notice when no callback is set.
     */
    public void forwardMessage(Message message) {
        if(listener != null)
            listener.onMessage(message);
    }



    /**
     * Clears the callback whatever listener is passed in.
     */
    public void clearListener(MessageCallback listener){
        this.listener = null;
    }

    public interface MessageCallback{
        void onMessage(Message message);

    }

}
