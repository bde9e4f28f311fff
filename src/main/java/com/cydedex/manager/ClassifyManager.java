package com.cydedex.manager;

import com.cydedex.data.ClassifyItemBean;
import com.cydedex.net.NetUtil;

import java.util.TreeMap;

/**
 * Pages through the public (discovery) devices of one class for the classify grid.
 */
public class ClassifyManager {

    public interface ClassifyCallback {
        void onDataLoaded(int startRow, boolean success, TreeMap<Integer, ClassifyItemBean> map);
    }

    private static ClassifyManager instance;

    public static synchronized ClassifyManager getInstance() {
        if (instance == null) {
            instance = new ClassifyManager();
        }
        return instance;
    }

    /**
     * Asks for count devices of class type from startRow on; false when no user is signed in or
     * the request was not sent.
     */
    public boolean loadData(final int startRow, int count, int type, boolean replace, final ClassifyCallback callback) {
        PublicDeviceMgr mgr = PublicDeviceMgr.getCurrInstance();
        if (mgr == null) {
            return false;
        }
        return mgr.getDiscoveryDevices(startRow, count, type, replace, (code, isBindState, map) -> {
            if (callback != null) {
                callback.onDataLoaded(startRow, NetUtil.IsSuccess(code), map);
            }
        });
    }
}
