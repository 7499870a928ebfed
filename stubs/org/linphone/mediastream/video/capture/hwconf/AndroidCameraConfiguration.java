// Stand-in for mediastreamer2's AndroidCameraConfiguration: the cameras android.hardware.Camera reports.
package org.linphone.mediastream.video.capture.hwconf;

public class AndroidCameraConfiguration {
    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;

        AndroidCamera(int id, boolean frontFacing) {
            this.id = id;
            this.frontFacing = frontFacing;
        }
    }

    public static AndroidCamera[] retrieveCameras() {
        int n = android.hardware.Camera.getNumberOfCameras();
        AndroidCamera[] cams = new AndroidCamera[Math.max(n, 1)];
        for (int i = 0; i < cams.length; i++) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            if (i < n) {
                android.hardware.Camera.getCameraInfo(i, info);
            }
            cams[i] = new AndroidCamera(i, info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return cams;
    }
}
