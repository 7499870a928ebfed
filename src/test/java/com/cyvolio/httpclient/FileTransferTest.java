package com.cyvolio.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cyvolio.httpclient.database.DataBaseManager;
import com.cyvolio.httpclient.database.DownloadDBEntity;
import com.cyvolio.httpclient.database.DownloadDao;
import com.cyvolio.httpclient.database.UploadDao;
import com.cyvolio.httpclient.download.DownloadManager;
import com.cyvolio.httpclient.download.DownloadTask;
import com.cyvolio.httpclient.download.DownloadTaskListener;
import com.cyvolio.httpclient.upload.UploadManager;
import com.cyvolio.httpclient.upload.UploadTask;
import com.cyvolio.httpclient.upload.UploadTaskListener;
import com.cyvolio.httpclient.util.HttpClientUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.HttpStandIn;

/** Issue 3 job 3: chunked upload and resumable download against the file-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HttpStandIn.start();
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private static void idleMainUntil(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 300 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, latch.getCount());
    }

    @Test
    public void uploadResumesAfterTheLastConfirmedChunk() throws Exception {
        final byte[] content = randomBytes(1000000); // 3 chunks of 409600
        File file = new File(app.getFilesDir(), "video.mp4");
        Files.write(file.toPath(), content);
        final UploadManager manager = UploadManager.getInstance(app);
        final List<Integer> percents = new ArrayList<Integer>();
        final String[] url = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        UploadTaskListener listener = new UploadTaskListener() {
            public void onPrepare(DownloadTask t) { }
            public void onStart(DownloadTask t) { }
            public void onCancel(DownloadTask t) { }
            public void onPause(UploadTask t) { }
            public void onUploading(UploadTask t, int percent) {
                if (percents.isEmpty()) {
                    manager.pause(t);
                }
                percents.add(percent);
            }
            public void onCompleted(UploadTask t, String result) {
                url[0] = result;
                done.countDown();
            }
            public void onError(UploadTask t, int code) {
                done.countDown();
            }
        };
        UploadTask task = new UploadTask.Builder().setFileAllPath(file.getPath()).setUrl(HttpStandIn.url())
                .setId("f1").setSenderId("10001").setReceiverId("10002").setListener(listener).build();
        manager.addUploadTask(task);

        UploadDao rows = DataBaseManager.getInstance(app).getDaoMaster().newSession().getUploadDao();
        for (int i = 0; i < 200 && (rows.load("f1") == null || rows.load("f1").getChunk() < 2); i++) {
            rows.detachAll();
            Thread.sleep(25);
        }
        rows.detachAll();
        assertEquals(2, rows.load("f1").getChunk());
        Thread.sleep(300); // the paused run ends before the next chunk
        int before = percents.size();

        manager.resume("f1", listener);
        idleMainUntil(done);
        // the resumed run starts with chunk 2, at 409600 of 1000000 bytes
        assertTrue(percents.get(before) >= 40);
        assertArrayEquals(content, HttpClientUtil.getInstance().syncHttpGet(url[0], null).body().bytes());
        rows.detachAll();
        assertNull(rows.load("f1"));
    }

    @Test
    public void aMissingOrEmptyFileIsNotUploaded() throws Exception {
        File empty = new File(app.getFilesDir(), "empty.txt");
        empty.createNewFile();
        final List<Integer> codes = new ArrayList<Integer>();
        final CountDownLatch done = new CountDownLatch(2);
        UploadTaskListener listener = new UploadTaskListener() {
            public void onPrepare(DownloadTask t) { }
            public void onStart(DownloadTask t) { }
            public void onCancel(DownloadTask t) { }
            public void onPause(UploadTask t) { }
            public void onUploading(UploadTask t, int percent) { }
            public void onCompleted(UploadTask t, String result) {
                done.countDown();
            }
            public void onError(UploadTask t, int code) {
                codes.add(code);
                done.countDown();
            }
        };
        UploadManager manager = UploadManager.getInstance(app);
        manager.addUploadTask(new UploadTask.Builder().setFileAllPath(app.getFilesDir() + "/none.txt").setUrl(HttpStandIn.url())
                .setId("f2").setSenderId("10001").setReceiverId("10002").setListener(listener).build());
        manager.addUploadTask(new UploadTask.Builder().setFileAllPath(empty.getPath()).setUrl(HttpStandIn.url())
                .setId("f3").setSenderId("10001").setReceiverId("10002").setListener(listener).build());
        idleMainUntil(done);
        // the missing file fails before any request; the server refuses to merge no chunks
        assertTrue(codes.contains(UploadTaskListener.UPLOAD_ERROR_FILE_NOT_FOUND));
        assertTrue(codes.contains(UploadTaskListener.UPLOAD_ERROR_MERGE_CHUNKS_FAILED));
    }

    @Test
    public void downloadResumesFromTheSavedRowAndANewOneTakesAFreeName() throws Exception {
        final byte[] content = randomBytes(300000);
        String url = HttpStandIn.putFile("d1", "photo.jpg", content);
        String dir = app.getFilesDir().getPath() + "/";
        FileOutputStream partial = new FileOutputStream(dir + "photo.jpg");
        partial.write(content, 0, 100000);
        partial.close();
        DownloadDao rows = DataBaseManager.getInstance(app).getDaoSession().getDownloadDao();
        rows.insert(new DownloadDBEntity("d1", content.length, 100000, url, dir, "photo.jpg", "10002", 6));

        final CountDownLatch done = new CountDownLatch(2);
        final List<DownloadTask> finished = new ArrayList<DownloadTask>();
        DownloadTaskListener listener = new DownloadTaskListener() {
            public void onPrepare(DownloadTask t) { }
            public void onStart(DownloadTask t) { }
            public void onDownloading(DownloadTask t) { }
            public void onPause(DownloadTask t) { }
            public void onCancel(DownloadTask t) { }
            public void onCompleted(DownloadTask t) {
                finished.add(t);
                done.countDown();
            }
            public void onError(DownloadTask t, int code) {
                done.countDown();
            }
        };
        DownloadManager manager = DownloadManager.getInstance(app);
        manager.resume("d1", listener);
        manager.addDownloadTask(new DownloadTask.Builder().setUrl(url).setFileId("d2").setFileName("photo.jpg")
                .setSavePath(dir).setSenderId("10002").build(), listener);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(2, finished.size());
        assertArrayEquals(content, Files.readAllBytes(new File(dir + "photo.jpg").toPath()));
        assertEquals("photo-1.jpg", finished.get(1).getFileName());
        assertArrayEquals(content, Files.readAllBytes(new File(dir + "photo-1.jpg").toPath()));
        assertNull(rows.load("d1"));
    }

    @Test
    public void aMissingFileFailsWithItsHttpCodeAndKeepsItsRow() throws Exception {
        String dir = app.getFilesDir().getPath() + "/";
        final int[] code = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        DownloadManager.getInstance(app).addDownloadTask(new DownloadTask.Builder()
                .setUrl(HttpStandIn.url() + HttpStandIn.FILES + "none/none.txt").setFileId("d3")
                .setFileName("none.txt").setSavePath(dir).build(), new DownloadTaskListener() {
            public void onPrepare(DownloadTask t) { }
            public void onStart(DownloadTask t) { }
            public void onDownloading(DownloadTask t) { }
            public void onCompleted(DownloadTask t) { }
            public void onPause(DownloadTask t) { }
            public void onCancel(DownloadTask t) { }
            public void onError(DownloadTask t, int errCode) {
                code[0] = errCode;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(404, code[0]);
        Thread.sleep(200);
        assertEquals(4, DataBaseManager.getInstance(app).getDaoSession().getDownloadDao().load("d3").getDownloadStatus());
    }

    /** Runs the download to its end; the task when it completed, else null. */
    private DownloadTask runDownload(DownloadTask task) throws InterruptedException {
        final DownloadTask[] finished = new DownloadTask[1];
        final CountDownLatch done = new CountDownLatch(1);
        DownloadManager.getInstance(app).addDownloadTask(task, new DownloadTaskListener() {
            public void onPrepare(DownloadTask t) { }
            public void onStart(DownloadTask t) { }
            public void onDownloading(DownloadTask t) { }
            public void onPause(DownloadTask t) { }
            public void onCancel(DownloadTask t) { }
            public void onCompleted(DownloadTask t) {
                finished[0] = t;
                done.countDown();
            }
            public void onError(DownloadTask t, int code) {
                done.countDown();
            }
        });
        done.await(20, TimeUnit.SECONDS);
        return finished[0];
    }

    @Test
    public void aDownloadIntoFoldersNotYetMadeMakesThem() throws Exception {
        byte[] content = randomBytes(70000);
        String url = HttpStandIn.putFile("d4", "notes.txt", content);
        String dir = app.getFilesDir().getPath() + "/inbox/10002/";
        assertNotNull(runDownload(new DownloadTask.Builder().setUrl(url).setFileId("d4").setFileName("notes.txt")
                .setSavePath(dir).setSenderId("10002").build()));
        assertArrayEquals(content, Files.readAllBytes(new File(dir + "notes.txt").toPath()));
    }

    @Test
    public void aDownloadSentWithoutALengthCompletes() throws Exception {
        final byte[] content = randomBytes(120000);
        HttpStandIn.handle("/stream/", ex -> {
            ex.sendResponseHeaders(200, 0); // chunked, so no Content-Length
            try (OutputStream os = ex.getResponseBody()) {
                os.write(content);
            }
        });
        String dir = app.getFilesDir().getPath() + "/";
        assertNotNull(runDownload(new DownloadTask.Builder().setUrl(HttpStandIn.url() + "/stream/clip.bin").setFileId("d5")
                .setFileName("clip.bin").setSavePath(dir).setSenderId("10002").build()));
        assertArrayEquals(content, Files.readAllBytes(new File(dir + "clip.bin").toPath()));
        assertNull(DataBaseManager.getInstance(app).getDaoSession().getDownloadDao().load("d5"));
    }
}
