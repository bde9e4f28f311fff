/*
 * Defines the mode-type codes 0, 1 and 2 for room, device and control records, plus a map from
 * integer key to lists of BaseInfo.
 */
package com.cydedex.data.newdata.mode;

import com.cydedex.data.newdata.item.BaseInfo;

import java.util.List;
import java.util.TreeMap;

public class BaseModeInfo {

    /**
     * 房间
     */
    public static final int MODE_TYPE_ROOM = 0;
    /**
     * 设备
     */
    public static final int MODE_TYPE_DEVICE = 1;
    /**
     * 模块
     */
    public static final int MODE_TYPE_CONTROL = 2;

    /** 
     * 存放所有设备信息
     */
    public TreeMap<Integer, List<BaseInfo>> infoMap;

}
