/*
 * Records one file transfer: the message row id, the server file id, the last percent and the view
 * that displays it. CommonBaseView creates one, registers it with HttpDownloadUtil under the row
 * id and reads its percent back when saving progress.
 */
package com.minotia.main.message.http;

import android.view.View;

public class TransferFileInfo {
    public int id;
    public String fileId;
    public int percent;
    public View itemView;

    public TransferFileInfo(int rowId) {
        id = rowId;
    }

    public TransferFileInfo(int rowId, String fileId, int percent, View view) {
        id = rowId;
        this.fileId = fileId;
        this.percent = percent;
        itemView = view;
    }

    public View getView() {
        return itemView;
    }

    public void setView(View view) {
        itemView = view;
    }
}
