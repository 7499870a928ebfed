package com.minotia.video;

import static org.junit.Assert.assertEquals;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class Mp4MergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an MP4 whose sound track holds `frames` AAC frames, each payload filled with `fill`. */
    private String clip(String name, int frames, byte fill) throws Exception {
        int len = 7 + 16;
        ByteBuffer adts = ByteBuffer.allocate(len * frames);
        for (int i = 0; i < frames; i++) {
            adts.put(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (len >> 11)),
                    (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
            for (int j = 0; j < 16; j++) adts.put(fill);
        }
        adts.flip();
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts)));
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        out.close();
        return f.getPath();
    }

    private static byte lastByte(Sample s) {
        ByteBuffer b = s.asByteBuffer();
        return b.get(b.limit() - 1);
    }

    @Test
    public void secondClipIsAppendedAfterTheFirst() throws Exception {
        String first = clip("a.mp4", 3, (byte) 1);
        String second = clip("b.mp4", 2, (byte) 2);
        String merged = new File(tmp.getRoot(), "m.mp4").getPath();

        Mp4Merger.mergeMp4Files(null, merged, new String[]{first, second});

        List<Track> tracks = MovieCreator.build(merged).getTracks();
        assertEquals(1, tracks.size());
        assertEquals("soun", tracks.get(0).getHandler());
        List<Sample> samples = tracks.get(0).getSamples();
        assertEquals(5, samples.size());
        assertEquals(1, lastByte(samples.get(2)));
        assertEquals(2, lastByte(samples.get(3)));
    }

    @Test
    public void mergeOverTheLongerOutputOfAnEarlierMergeHoldsOnlyTheNewClips() throws Exception {
        String first = clip("a.mp4", 3, (byte) 1);
        String second = clip("b.mp4", 2, (byte) 2);
        String fresh = new File(tmp.getRoot(), "fresh.mp4").getPath();
        Mp4Merger.mergeMp4Files(null, fresh, new String[]{first, second});
        String merged = new File(tmp.getRoot(), "m.mp4").getPath();
        Mp4Merger.mergeMp4Files(null, merged, new String[]{first, second, first, second});

        Mp4Merger.mergeMp4Files(null, merged, new String[]{first, second});

        assertEquals(new File(fresh).length(), new File(merged).length());
        assertEquals(5, MovieCreator.build(merged).getTracks().get(0).getSamples().size());
    }
}
