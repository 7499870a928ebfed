package com.minotia.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the log upload rests on: zip entry names, FTP login, resume and resend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogUploadRulesTest {
    private File home;
    private FtpServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
        server = LogFtpServer.start(home, 0);
        port = LogFtpServer.port(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void zipKeepsFolderNamesOfNestedFiles() throws Exception {
        File root = Files.createTempDirectory("zip").toFile();
        File log = new File(root, "log");
        new File(log, "old").mkdirs();
        write(new File(log, "a.txt"), "A");
        write(new File(log, "old/b.txt"), "B");
        File zip = new File(root, "log.zip");
        new ZipCompressor(zip.getPath(), log.getPath()).zipFolder();
        List<String> names = new ArrayList<String>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                names.add(e.getName());
            }
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("log/a.txt", "log/old/b.txt"), names);

        try {
            new ZipCompressor(zip.getPath(), new File(root, "none").getPath()).zipFolder();
            fail();
        } catch (IOException e) {
            // a missing folder is an I/O failure
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        FtpUploader client = new FtpUploader();
        assertFalse(client.connect(new FtpConfig("127.0.0.1", port, LogFtpServer.USER, "wrong")));
        assertFalse(client.connect(new FtpConfig("", port, LogFtpServer.USER, LogFtpServer.PASSWORD)));
    }

    @Test
    public void smallerRemoteCopyIsResumedLargerOneIsSentAgain() throws Exception {
        File local = new File(Files.createTempDirectory("up").toFile(), "log.zip");
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(local.toPath(), data);
        File remote = new File(home, "log.zip");
        // an interrupted earlier upload left the first 2000 bytes
        Files.write(remote.toPath(), Arrays.copyOf(data, 2000));
        assertTrue(upload(local));
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        // a remote copy at least as large is replaced
        Files.write(remote.toPath(), new byte[6000]);
        assertTrue(upload(local));
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));
    }

    private boolean upload(File local) throws Exception {
        FtpUploader client = new FtpUploader();
        assertTrue(client.connect(new FtpConfig("127.0.0.1", port, LogFtpServer.USER, LogFtpServer.PASSWORD)));
        boolean ok = client.uploadFile(local.getPath());
        client.disconnect();
        return ok;
    }

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
