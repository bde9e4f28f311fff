package com.cydedex.support.widget.photo;

import java.util.List;

/** Receives the media that PhotoModel found. */
public interface PhotoInterface {
    void fileList(List<LocalMedia> list);
}
