package com.minotia.video;

import android.content.Context;

import com.a.a.a.f;
import com.coremedia.iso.boxes.Container;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

/**
 * Appends the audio and video tracks of the given MP4 files and writes the result to outpath.
 */
public final class Mp4Merger {
    /**
     * Inputs are read in array order and their tracks are appended in that order, so the clips
     * follow one another. Tracks whose l() is neither "soun" nor "vide" are dropped, and a kind
     * with no tracks gets no output track.
     */
    public static void mergeMp4Files(Context context, String outpath, String[] appendMp4path) throws IOException {

        com.a.a.a.b_2[] movieArray = new com.a.a.a.b_2[appendMp4path.length];
        int i = 0;
        for (String path : appendMp4path) {
            movieArray[i] = com.a.a.a.b.a.a_2.a(path);
            i++;
        }

        List<f> videoTracks = new LinkedList<f>();
        List<f> audioTracks = new LinkedList<f>();

        for (com.a.a.a.b_2 m : movieArray) {
            for (f t : m.a()) {
                if (t.l().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.l().equals("vide")) {
                    videoTracks.add(t);
                }
            }

        }

        com.a.a.a.b_2 result = new com.a.a.a.b_2();

        if (audioTracks.size() > 0) {
            result.a(new com.a.a.a.d.a_2(audioTracks.toArray(new f[audioTracks.size()])));
        }

        if (videoTracks.size() > 0) {
            result.a(new com.a.a.a.d.a_2(videoTracks.toArray(new f[videoTracks.size()])));
        }

        Container out = new com.a.a.a.a.a_2().a(result);

        FileChannel fc = new RandomAccessFile(outpath, "rw").getChannel();
        out.writeContainer(fc);
        fc.close();

    }
}
