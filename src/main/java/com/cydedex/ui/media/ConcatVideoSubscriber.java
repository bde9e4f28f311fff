/*
 * Runs the last step of a delete: once the second cut part is written, its path is appended to the
 * shared concat list and one ffmpeg concat command joins the listed parts into a new file. The
 * activity and list path come from the CutVideoSubscriber that started this step, so the list
 * already holds the first part. Progress and errors drive that activity's loading dialog, and
 * runFfmpeg reloads the joined file as a new edit.
 */
package com.cydedex.ui.media;

import com.cydedex.support.util.Logger;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import app.util2.StorageUtils;

class ConcatVideoSubscriber extends RxFFmpegSubscriber {
    final String segmentPath;
    final CutVideoSubscriber cutSubscriber;

    ConcatVideoSubscriber(CutVideoSubscriber cutSubscriber, String segmentPath) {
        this.cutSubscriber = cutSubscriber;
        this.segmentPath = segmentPath;
    }

    @Override
    public void onFinish() {
        Logger.logDebugMessage("-------onFinish------2,outputFile2:" + this.segmentPath);
        CutVideoSubscriber cutVideoSubscriber = this.cutSubscriber;
        // The list must be complete before the concat command reads it; after this line it holds
        // the first part and then this one, which sets their order in the output.
        cutVideoSubscriber.activity.appendConcatEntry(cutVideoSubscriber.listPath, this.segmentPath);
        StringBuilder sb = new StringBuilder();
        sb.append(StorageUtils.getDirPath("/acmecam/photo/"));
        sb.append(this.cutSubscriber.activity.generateFileName());
        sb.append(".mp4");
        String filePath = sb.toString();
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        // -safe 0 lets the list hold absolute paths, and -c copy joins the streams without
        // re-encoding.
        cmdlist.append("-f")
                .append("concat")
                .append("-safe")
                .append("0")
                .append("-i")
                .append(this.cutSubscriber.listPath)
                .append("-c")
                .append("copy")
                .append(filePath);
        Logger.logDebugMessage("-------onFinish------3,outputFile3:" + filePath);
        this.cutSubscriber.activity.runFfmpeg(cmdlist, filePath);
    }

    @Override
    public void onProgress(int progress, long progressTime) {
        Logger.logDebugMessage("-------onProgress:" + progress);
        if (this.cutSubscriber.activity.loadingDialog != null) {
            this.cutSubscriber.activity.loadingDialog.setTitle("waiting...." + progress + "%");
        }
    }

    @Override
    public void onCancel() {
        Logger.logDebugMessage("-------onCancel------");
    }

    @Override
    public void onError(String message) {
        Logger.logDebugMessage("-------onError------" + message);
        if (this.cutSubscriber.activity.loadingDialog != null) {
            this.cutSubscriber.activity.loadingDialog.dismiss();
        }
    }
}
