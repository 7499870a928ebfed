// Stand-in for mediastreamer2's org.linphone.mediastream.Log.
package org.linphone.mediastream;

public final class Log {
    private Log() {
    }

    public static void i(Object... objects) {
        android.util.Log.i("Linphone", join(objects));
    }

    public static void d(Object... objects) {
        android.util.Log.d("Linphone", join(objects));
    }

    private static String join(Object[] objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        return sb.toString();
    }
}
