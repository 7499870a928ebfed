// Robolectric shadow standing in for the device's compat-change gating: a change enabled only after a target SDK (LocationManager's GpsStatus block, after R) stays off for this app (target 22), as on a device.
package standin;

import android.app.ActivityThread;
import android.compat.Compatibility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class ShadowTargetCompatibility {
    private static final long BLOCK_GPS_STATUS_USAGE = 144027538L;
    private static final long CALL_ACTIVITY_RESULT_BEFORE_RESUME = 78294732L;
    private static final long ENFORCE_EDGE_TO_EDGE = 309578419L;
    private static final long ENABLE_CHECKING_TELEPHONY_FEATURES_FOR_VCN = 330902016L;

    // The changes Robolectric itself gates keep its answers; any other change is enabled.
    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        int target = ActivityThread.currentApplication().getApplicationInfo().targetSdkVersion;
        if (changeId == BLOCK_GPS_STATUS_USAGE) {
            return target > 30;
        }
        if (changeId == ENFORCE_EDGE_TO_EDGE || changeId == ENABLE_CHECKING_TELEPHONY_FEATURES_FOR_VCN) {
            return target >= 35;
        }
        return changeId != CALL_ACTIVITY_RESULT_BEFORE_RESUME;
    }
}
