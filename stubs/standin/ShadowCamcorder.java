// Stand-in for the device's back camera and its recorder (a Robolectric shadow of MediaRecorder, named in robolectric.properties): when it stops, the recorder writes the output file it was given, an MP4 whose sound track lasts as long as the take.
package standin;

import android.app.Application;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaRecorder.class)
public class ShadowCamcorder extends ShadowMediaRecorder {
    private long started;

    /** Lists the device's back camera (id 0). */
    public static void install(Application app) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int frames = (int) Math.max(1, (SystemClock.uptimeMillis() - started) * 44100 / 1024 / 1000);
        int len = 7 + 8;
        ByteBuffer adts = ByteBuffer.allocate(len * frames);
        for (int i = 0; i < frames; i++) {
            // ADTS header: AAC LC, 44.1 kHz, mono, then the frame's bytes
            adts.put(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x40, (byte) (len >> 3),
                    (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.put(new byte[len - 7]);
        }
        adts.flip();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            Movie movie = new Movie();
            movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts)));
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e, e);
        }
    }
}
