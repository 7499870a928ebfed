// Stand-in for the device's camera app: installed for ACTION_IMAGE_CAPTURE, it writes a picture (a JPEG) to the EXTRA_OUTPUT it is given and answers RESULT_OK.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.OutputStream;

public class CameraApp {
    private static final ComponentName CAPTURE = new ComponentName("com.android.camera2", "com.android.camera.CaptureActivity");
    private final Application app;

    private CameraApp(Application app) {
        this.app = app;
    }

    public static CameraApp install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = CAPTURE.getPackageName();
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addActivityIfNotPresent(CAPTURE);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(CAPTURE, filter);
        return new CameraApp(app);
    }

    /** Runs the capture that the caller last started for a result, and hands the caller the answer as the host does. */
    public void capture(Activity caller) throws IOException {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        ResolveInfo to = app.getPackageManager().resolveActivity(request.intent, 0);
        if (to == null || !CAPTURE.getClassName().equals(to.activityInfo.name)) {
            throw new IllegalArgumentException("not for the camera: " + request.intent);
        }
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, null);
    }
}
