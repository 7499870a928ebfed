package com.minotia.video;

import android.content.Context;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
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
     * follow one another. Tracks whose handler is neither "soun" nor "vide" are dropped, and a kind
     * with no tracks gets no output track.
     */
    public static void mergeMp4Files(Context context, String outpath, String[] appendMp4path) throws IOException {

        Movie[] movieArray = new Movie[appendMp4path.length];
        int i = 0;
        for (String path : appendMp4path) {
            movieArray[i] = MovieCreator.build(path);
            i++;
        }

        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();

        for (Movie m : movieArray) {
            for (Track t : m.getTracks()) {
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }

        }

        Movie result = new Movie();

        if (audioTracks.size() > 0) {
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }

        if (videoTracks.size() > 0) {
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        }

        Container out = new DefaultMp4Builder().build(result);

        RandomAccessFile raf = new RandomAccessFile(outpath, "rw");
        try {
            FileChannel fc = raf.getChannel();
            fc.truncate(0);
            out.writeContainer(fc);
        } finally {
            raf.close();
        }

    }
}
