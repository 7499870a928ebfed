/*
 * Holds shared constants for HTTP file transfer in chat: the local save folder, server endpoint
 * paths, Handler message codes and the transfer status codes stored on each message. The status
 * values are grouped in numeric ranges, and other code compares against those ranges as well as
 * matching exact values.
 */
package com.minotia.main.message.http;

import android.os.Environment;

import java.io.File;

public class Define {
    public static final String ECAHT_PATH = "eChat";
    /**
     * Computed once, when the class loads, from the external storage directory. It ends with a
     * separator, so a file name can be appended directly.
     */
    public static final String SAVE_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + ECAHT_PATH + File.separator;
    public static final boolean IS_HTTP_STYLE = true;
    public static final String TAG = "--eChathttp";
    public static final String TAG_FILE_LIST = "--eChatfilelist";

    /**
     * Scheme prefix; each endpoint path below begins with "/", so it can follow the host.
     */
    public static final String HTTP = "http://";
    public static final String HTTP_QUERY_DEFENSE = "/mdcs/gatherController/query";
    public static final String HTTP_REPORT_DEFENSE = "/mdcs/gatherController/report";
    public static final String HTTP_FILE_SERVER = "fileserver";
    public static final String HTTP_QUERY_FILELIST = "/mdcs/fileDownloadController/getServerUploadList";
    public static final String HTTP_QUERY_FILEDID = "/mdcs/fileUploadController/getUniqueFileId";
    /**
     * An HTTP response code rather than a path.
     */
    public static final int HTTP_FILE_NOT_FOUND = 404;
    public static final String HTTP_REPORT_LOCATION = "/mdcs/positionGatherController/resourceReport";
    public static final String HTTP_QUERY_RESOURCE = "/mdcs/positionGatherController/getResourceTree";

    /**
     * Values for Message.what. CommonBaseView sends UPLOAD_FILE_CONTINUE, UPLOAD_FILE_CANCEL,
     * DOWNLOAD_FILE_CONTINUE and DOWNLOAD_FILE_CANCEL to the HttpDownloadUtil handler. The
     * CircleView handler in CommonBaseView uses its own codes 1 and 2 instead.
     */
    public class Message {
        public static final int MESSAGE_UPLOAD_SUCCESS = 0x01;
        public static final int MESSAGE_DOWNLOAD_SUCCESS = 0x02;

        public static final int REFRESH_FILE_PROGRESS = 0x3e9;
        public static final int DOWNLOAD_FILE_PAUSE = 0x3ea;
        public static final int DOWNLOAD_FILE_CONTINUE = 0x3eb;
        public static final int DOWNLOAD_FILE_CANCEL = 0x3ec;
        public static final int DOWNLOAD_FILE_ERROR = 0x3ed;
        public static final int DOWNLOAD_FILE_SUCCESS = 0x3ee;

        public static final int UPLOAD_FILE_PAUSE = 0x3f2;
        public static final int UPLOAD_FILE_CONTINUE = 0x3f3;
        public static final int UPLOAD_FILE_CANCEL = 0x3f4;
        public static final int UPLOAD_FILE_ERROR = 0x3f5;
        public static final int UPLOAD_FILE_SUCCESS = 0x3f6;
        public static final int UPLOAD_FILE_MERGE_FAILED = 0x3f7;
        public static final int DOWNLOAD_ERROR_SHOW_TOAST = 0x406;

        public static final int DOWNLOAD_FIRST_FRAME_SUCCESS = 0x3fc;
        public static final int DOWNLOAD_FIRST_FRAME_FAILED = 0x3fd;
    }

    /**
     * Values stored in CachedMessage.status. Upload states occupy 0x0a to 0x0f, and download
     * states and everything after start at 0x14. CommonBaseView treats status >=
     * STATUS_DOWNLOADING as an incoming message when it picks video thumbnail paths. Renumbering
     * must therefore keep every upload value below 0x14.
     */
    public class Status {
        public static final int STATUS_UPLOADING = 0x0a;
        public static final int STATUS_UPLOAD_PAUSE = 0x0b;
        public static final int STATUS_UPLOAD_SUCCESS = 0x0c;

        public static final int STATUS_UPLOAD_FAILED = 0x0d;
        public static final int STATUS_UPLOAD_PENDING = 0x0e;
        public static final int STATUS_UPLOAD_MERGE_FAILED = 0x0f;

        /**
         * Equal to STATUS_UPLOADING (0x0a), the lowest transfer status.
         */
        public static final int STATUS_BASE = 0x0a;

        public static final int STATUS_DOWNLOADING = 0x14;
        public static final int STATUS_DOWNLOAD_PAUSE = 0x15;
        public static final int STATUS_DOWNLOAD_SUCCESS = 0x16;
        public static final int STATUS_DOWNLOAD_FAILED = 0x17;
        public static final int STATUS_DOWNLOAD_PENDING = 0x18;

        public static final int STATUS_MESSAGE_RECEIVE_FAILED = 0x19;//receive message failed

        public static final int STATUS_DOWNLOAD_FIRST_FRAME_SUCCESS= 0x1e;
        public static final int STATUS_DOWNLOAD_FIRST_FRAME_FAILED = 0x1f;
        public static final int STATUS_DOWNLOAD_FIRST_FRAME = 0x20;

        /**
         * Negative, so it lies outside every range above. CommonBaseView stores it as the percent
         * when no transfer record is registered for a row.
         */
        public static final int STATUS_ILLEAGL = -88;
    }
}
