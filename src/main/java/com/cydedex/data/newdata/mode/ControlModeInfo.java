/*
 * Carries a single map from integer key to lists of BaseInfo and has no behaviour.
 */
package com.cydedex.data.newdata.mode;

import com.cydedex.data.newdata.item.BaseInfo;

import java.util.List;
import java.util.Map;

public class ControlModeInfo {

    public Map<Integer, List<BaseInfo>> infoMap;

}
