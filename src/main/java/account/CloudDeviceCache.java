/*
 * Holds one process-wide list of cloud device records, created on first use through a
 * double-checked singleton. Callers replace the whole list with setDeviceList and then look
 * entries up by physical_id. Each lookup scans the list in order and returns the first match.
 * getDeviceStatus and getFreePeriod return -1 when nothing matches, and findDevice returns null.
 */
package account;

import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;

import java.util.Iterator;
import java.util.List;

import app.util2.CommonUtils;

public class CloudDeviceCache {
    private static CloudDeviceCache instance;
    /**
     * Raw list whose entries are cast to CloudDeviceItem on read, so it must hold only that type.
     * It is null until setDeviceList is called.
     */
    private List deviceList;

    public static CloudDeviceCache getInstance() {
        if (instance == null) {
            synchronized (CloudDeviceCache.class) {
                if (instance == null) {
                    instance = new CloudDeviceCache();
                }
            }
        }
        return instance;
    }

    /**
     * Requires setDeviceList to have supplied a non-null list first, because the list is iterated
     * without a check. item.physical_id must be non-null, since it is the receiver of equals.
     */
    public int getDeviceStatus(DeviceItem item) {
        Iterator iterator = this.deviceList.iterator();
        while (iterator.hasNext()) {
            CloudDeviceItem data = (CloudDeviceItem) iterator.next();
            if (item.physical_id.equals(data.physical_id)) {
                return data.status;
            }
        }
        return -1;
    }

    public int getFreePeriod(DeviceItem item) {
        Iterator iterator = this.deviceList.iterator();
        while (iterator.hasNext()) {
            CloudDeviceItem next = (CloudDeviceItem) iterator.next();
            if (item.physical_id.equals(next.physical_id)) {
                return next.free_period;
            }
        }
        return -1;
    }

    public void setDeviceList(List list) {
        this.deviceList = list;
    }

    /**
     * physicalId is the receiver of equals, so it must be non-null. List entries whose physical_id
     * is null simply never match.
     */
    public CloudDeviceItem findDevice(String physicalId) {
        if (!CommonUtils.isListEmpty(this.deviceList)) {
            for (CloudDeviceItem deviceItem : (List<CloudDeviceItem>) this.deviceList) {
                if (physicalId.equals(deviceItem.physical_id)) {
                    return deviceItem;
                }
            }
        }
        return null;
    }

    public List getDeviceList() {
        return this.deviceList;
    }
}
