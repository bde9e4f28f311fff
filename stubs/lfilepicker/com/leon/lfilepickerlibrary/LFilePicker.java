/*
 * Stand-in for the LFilePicker library (com.leon:lfilepickerlibrary, not served by Maven Central):
 * a builder that starts a small file chooser Activity for a result. The chosen files come back
 * as the String ArrayList extra "paths". Only the members that the app calls.
 */
package com.leon.lfilepickerlibrary;

import android.content.Intent;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {
    private Fragment fragment;
    private int requestCode;
    private boolean multiMode = true;
    private boolean greater = false;
    private String[] fileFilter;
    private int maxNum = Integer.MAX_VALUE;
    private long fileSize;

    public LFilePicker withSupportFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** True lets several files be ticked; false returns the first file tapped. */
    public LFilePicker withMutilyMode(boolean multiMode) {
        this.multiMode = multiMode;
        return this;
    }

    /** True lists files larger than the size given to withFileSize, false those not larger. */
    public LFilePicker withIsGreater(boolean greater) {
        this.greater = greater;
        return this;
    }

    /** Name endings that are listed, e.g. {".jpg", ".mp4"}; empty entries are ignored. */
    public LFilePicker withFileFilter(String[] fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    public LFilePicker withMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    /** Size limit in bytes (see withIsGreater); 0 or less lists every size. */
    public LFilePicker withFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public void start() {
        Intent intent = new Intent(fragment.getContext(), LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_START, Environment.getExternalStorageDirectory().getAbsolutePath());
        intent.putExtra(LFilePickerActivity.EXTRA_MULTI, multiMode);
        intent.putExtra(LFilePickerActivity.EXTRA_GREATER, greater);
        intent.putExtra(LFilePickerActivity.EXTRA_FILTER, fileFilter);
        intent.putExtra(LFilePickerActivity.EXTRA_MAX_NUM, maxNum);
        intent.putExtra(LFilePickerActivity.EXTRA_FILE_SIZE, fileSize);
        fragment.startActivityForResult(intent, requestCode);
    }
}
