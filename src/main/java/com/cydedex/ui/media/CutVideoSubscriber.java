/*
 * Handles the end of the first cut in a delete and starts the second. Its fields carry the chain's
 * state: the activity, the concat list path, the cut bounds in seconds and the source file. On
 * finish it lists the first part, cuts the second part from the source and subscribes a
 * ConcatVideoSubscriber with that part's path.
 */
package com.cydedex.ui.media;

import com.cydedex.support.util.Logger;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import app.util2.StorageUtils;

class CutVideoSubscriber extends RxFFmpegSubscriber {
    final VideoEditActivity activity;
    final int startSec;
    final String listPath;
    final int endSec;
    final String trimmedPath;
    final String sourcePath;

    CutVideoSubscriber(VideoEditActivity videoEditActivity, String trimmedPath, String listPath, int startSec, int endSec, String sourcePath) {
        this.activity = videoEditActivity;
        this.trimmedPath = trimmedPath;
        this.listPath = listPath;
        this.startSec = startSec;
        this.endSec = endSec;
        this.sourcePath = sourcePath;
    }

    @Override
    public void onFinish() {
        Logger.logDebugMessage("-------onFinish------1+outputFile:" + this.trimmedPath);
        // Listing the first part here, before the second cut starts, makes it the first line of
        // the concat list.
        this.activity.appendConcatEntry(this.listPath, this.trimmedPath);
        StringBuilder sb = new StringBuilder();
        sb.append(StorageUtils.getDirPath("/acmecam/photo/"));
        sb.append(this.activity.generateFileName());
        sb.append(".mp4");
        String filePath = sb.toString();
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        // Example: startSec 5 and endSec 10 give -ss 5 -t 6, a part starting at second 5 that
        // lasts 6 seconds; -codec copy skips re-encoding, and -avoid_negative_ts 1 shifts
        // timestamps so they are not negative.
        cmdlist.append("-ss")
                .append("" + this.startSec)
                .append("-t")
                .append("" + ((this.endSec - this.startSec) + 1))
                .append("-accurate_seek")
                .append("-i")
                .append(this.sourcePath)
                .append("-codec")
                .append("copy")
                .append("-avoid_negative_ts")
                .append("1")
                .append(filePath);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist.build()).subscribe(new ConcatVideoSubscriber(this, filePath));
    }

    @Override
    public void onProgress(int progress, long progressTime) {
        Logger.logDebugMessage("-------onProgress:" + progress);
        if (this.activity.loadingDialog != null) {
            this.activity.loadingDialog.setTitle("waiting...." + progress + "%");
        }
    }

    @Override
    public void onCancel() {
        Logger.logDebugMessage("-------onCancel------");
    }

    @Override
    public void onError(String message) {
        Logger.logDebugMessage("-------onError------" + message);
        if (this.activity.loadingDialog != null) {
            this.activity.loadingDialog.dismiss();
        }
    }
}
