// Stand-in for the device's media player on the app's own sounds: a WAV opened by file descriptor (an asset's openFd) plays in Robolectric's MediaPlayer for the length its header gives (data length over byte rate).
package standin;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public final class DeviceMediaPlayer {
    private DeviceMediaPlayer() {
    }

    /** From now on (Robolectric resets it after each test) a player given a WAV's descriptor knows the sound and its length. */
    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String source = fd + "@" + offset;
            int duration = wavDuration(fd, offset);
            if (duration >= 0) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
            return source;
        });
    }

    /** The length in ms of the WAV at offset in fd (its data chunk's length over the fmt chunk's byte rate), or -1 when there is none. */
    private static int wavDuration(FileDescriptor fd, long offset) {
        // read at positions, leaving the descriptor's own position; not closed, as that would close the app's descriptor
        FileChannel file = new FileInputStream(fd).getChannel();
        ByteBuffer chunk = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (file.read(chunk, offset) < 12 || !"RIFF".equals(id(chunk, 0)) || !"WAVE".equals(id(chunk, 8))) {
                return -1;
            }
            long byteRate = 0;
            for (long at = offset + 12; file.read(chunk.clear(), at) >= 8; ) {
                long size = chunk.getInt(4) & 0xffffffffL;
                if ("fmt ".equals(id(chunk, 0)) && file.read(chunk.clear(), at + 8) >= 12) {
                    byteRate = chunk.getInt(8) & 0xffffffffL;
                } else if ("data".equals(id(chunk, 0)) && byteRate > 0) {
                    return (int) (size * 1000 / byteRate);
                }
                at += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            // unreadable: no sound the player knows
        }
        return -1;
    }

    private static String id(ByteBuffer chunk, int at) {
        return new String(chunk.array(), at, 4, StandardCharsets.US_ASCII);
    }
}
