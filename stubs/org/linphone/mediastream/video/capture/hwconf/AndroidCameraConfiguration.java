// Stand-in for mediastreamer2's AndroidCameraConfiguration: the cameras android.hardware.Camera reports.
package org.linphone.mediastream.video.capture.hwconf;

public class AndroidCameraConfiguration {
    public static class AndroidCamera {
        public final int id;

        AndroidCamera(int id) {
            this.id = id;
        }
    }

    /** One entry per camera android.hardware.Camera reports (at least one). */
    public static AndroidCamera[] retrieveCameras() {
        AndroidCamera[] cams = new AndroidCamera[Math.max(android.hardware.Camera.getNumberOfCameras(), 1)];
        for (int i = 0; i < cams.length; i++) {
            cams[i] = new AndroidCamera(i);
        }
        return cams;
    }
}
