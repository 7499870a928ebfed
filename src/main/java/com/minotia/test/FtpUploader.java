/*
 * Uploads a local file to an FTP server through one FTPClient, resuming a shorter remote copy
 * where possible. Callers must call connect with a config before uploadFile. connect drops any
 * earlier session, opens the control connection and logs in. uploadFile then finds the remote file
 * by the local file's bare name in the server's current directory, picks a restart offset, streams
 * the bytes through an append stream, and confirms the transfer with completePendingCommand. Both
 * methods are synchronized on the instance, so one connect or upload runs at a time per uploader.
 */
package com.minotia.test;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploader {
    private static String TAG = "FTPManager";
    /**
     * One client per uploader, shared by connect, uploadFile and disconnect; it is created in the
     * constructor and reused across connects.
     */
    FTPClient ftpClient = null;


    public FtpUploader() {
        ftpClient = new FTPClient();
    }


    public void disconnect() throws IOException {
        if (ftpClient.isConnected()) {
            ftpClient.disconnect();
        }
    }

    /**
     * A null or invalid config returns false without touching the connection. An IOException from
     * the socket connect itself propagates to the caller. Failures after connecting, including
     * login exceptions, are logged and reported as false.
     */
    public synchronized boolean   connect(FtpConfig config) throws IOException {
        boolean successuploaded = false;
        if (null == config || !config.isValid()) {

            return successuploaded;
        }

        Log.d(TAG, "before connect operation isconnected? " + ftpClient.isConnected());
        // An already connected client is closed first, so each call starts a fresh session and
        // login.
        if (ftpClient.isConnected()) {
            ftpClient.disconnect();
        }

        // 20 * 1000 ms gives a 20-second connect timeout.
        ftpClient.setConnectTimeout(20 * 1000);
        ftpClient.setControlEncoding("utf-8");


        ftpClient.connect(config.getIp(),config.getPort());
        Log.d(TAG, "after connect operation isconnected ? " + ftpClient.isConnected() + "the FTPsever IP " + config.getIp() + ":" + config.getPort());

        try {
            // The code checks the server's greeting reply. A non-2xx greeting leaves the result
            // false, and the connection is not closed here.
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                Log.d(TAG, "isPositiveCompletion login by username:" + config.getUsername());
                if (ftpClient.login(config.getUsername(),config.getPassword())) {
                    successuploaded = true;
                    Log.d(TAG, "connect success");
                } else {
                    Log.d(TAG, "connect: fail");
                }

            }
        } catch (Exception e) {

            Log.e(TAG, "ftpconnect fail info :" + e.toString());
        }
        return successuploaded;
    }


    /**
     * 上传本地文件，远端文件较小时续传，否则删除后重新上传
     *
     * @param localPath
     * @return boolean
     * @throws IOException
     */
    public synchronized boolean uploadFile(String localPath) throws IOException {
        Log.d(TAG, "uploadFile: localPath " + localPath + "   request to connect and upload.");

        File file = new File(localPath);
        if (!file.exists()) {
            Log.d(TAG, "uploadFile:  the localPathlogfile  do not exists");

            return false;
        }


        Log.d(TAG, "the log filename is " + file.getName());
        String filename = file.getName();
        long filesize = file.length();
        // Lists the remote entry with the bare local file name, so the file is looked up in the
        // server's current working directory.
        FTPFile[] files = ftpClient.listFiles(filename);


        long remoteSize = 0;
        // No remote match keeps remoteSize at 0, so the whole file is sent.
        if (files.length == 0) {
            Log.d(TAG, "uploadFile:  the serverPathfile do not exists");
        } else {

            // The first match's size is the resume point. For example, a local file of 5000 bytes
            // and a remote copy of 3000 bytes means only the last 2000 bytes are sent.
            remoteSize = files[0].getSize();
        }


        // A remote copy at least as large is deleted and sent again from 0. If the delete fails,
        // the upload is reported as failed.
        if (filesize <= remoteSize) {

            boolean delResult = ftpClient.deleteFile(filename);
            if (delResult) {
                Log.d(TAG, "uploadFile:  the serverPathfile  exists，delete，upload again");
                remoteSize = 0;

            } else {
                Log.d(TAG, "uploadFile: upload failed");
                return false;
            }
        }

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        OutputStream out = null;
        try {
            // The step is 1% of the file size, with a minimum of 1 so that files under 100 bytes
            // don't divide by zero. For example, 250000 bytes gives a step of 2500. uploadlenth
            // counts only bytes sent in this call, so a resumed upload reports progress from 0.
            long step = Math.max(filesize / 100, 1);
            long progress = 0;
            long uploadlenth = 0;
            ftpClient.enterLocalPassiveMode();
            // 2 is the commons-net binary file type, so bytes are sent without line-ending
            // conversion.
            ftpClient.setFileType(2);
            // The restart offset and the local seek below both use remoteSize, so the server and
            // the local reader agree on where the tail begins.
            ftpClient.setRestartOffset(remoteSize);

            raf.seek(remoteSize);
            // APPE appends to the remote file, so the tail lands after the bytes already on the
            // server.
            out = ftpClient.appendFileStream(filename);
            byte[] bytes = new byte[1024];
            int c;

            while ((c = raf.read(bytes)) != -1) {
                out.write(bytes, 0, c);
                uploadlenth += c;
                // Logs only when the percentage moves to a new value that is a multiple of 10.
                if ((uploadlenth / step) != progress) {
                    progress = uploadlenth / step;
                    if (progress % 10 == 0) {
                        Log.d(TAG, "uploadFile: upload process" + progress);
                    }
                }
            }


            out.flush();
            out.close();
            // Setting out to null tells the finally block that the stream is already closed.
            out = null;
        } finally {
            try {
                // The local file is closed first; the inner finally still closes the stream if
                // this close throws.
                raf.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }


        // Must run after the data stream is closed; it reads the server's final reply for the
        // transfer and is true only on a positive completion.
        boolean successuploaded = ftpClient.completePendingCommand();
        if (successuploaded) {

            Log.d(TAG, "uploadFile: upload sucess");
        } else {
            Log.d(TAG, "uploadFile: upload failed");
        }

        return successuploaded;
    }


}
