package com.cydedex.data.device;

import app.model2.JsonModel;

import com.nine.nson.Nson;

import org.json.JSONObject;

/**
 * Cloud service record for one device or channel.
 */
public class CloudDeviceItem extends JsonModel {
    private static final long serialVersionUID = 1L;

    /**
     * cloud service none
     */
    public static final int CLOUD_SERVICE_TYPE_NONE = 0;

    /**
     * cloud service 7day
     */
    public static final int CLOUD_SERVICE_TYPE_7_DAY = 1;

    /**
     * cloud service 30day
     */
    public static final int CLOUD_SERVICE_TYPE_30_DAY = 2;

    /**
     * cloud using status not subcribe
     */
    public static final int CLOUD_USING_STATUS_NOT_SUBSCRIBE = 0;

    /**
     * cloud using status free trialing
     */
    public static final int CLOUD_USING_STATUS_FREE_TRIALING = 1;

    /**
     * cloud using status free deadline
     */
    public static final int CLOUD_USING_STATUS_FREE_DEADLINE = 2;
    /**
     * cloud using status has bought
     */
    public static final int CLOUD_USING_STATUS_HAS_BOUGHT = 3;

    /**
     * cloud using status has subscribe
     */
    public static final int CLOUD_USING_STATUS_CHARGE_SUBCVRIBED = 4;
    /**
     * cloud using status cancel subscribe
     */
    public static final int CLOUD_USING_STATUS_CHARGE_CANCEL_SUBCVRIBE = 5;
    /**
     * cloud bill pay fail
     */
    public static final int CLOUD_BILL_PAY_FAIL = 6;
    /**
     * cloud using status charge end
     */
    public static final int CLOUD_USING_STATUS_CHARGE_END = 7;
    /**
     * cloud service operations
     */
    public static final int CLOUD_SERVICE_OPERATION_ADD = 1;
    /**
     * Operation codes overlap numerically with the type and pay-type codes, so the constant groups
     * must not be mixed.
     */
    public static final int CLOUD_SERVICE_OPERATION_MODIFY = 2;
    /**
     * cloud service pay types
     */
    public static final int CLOUD_SERVICE_PAY_TYPE_NONE = 0;
    /**
     * Pay-type codes for pay_type; 0 means none.
     */
    public static final int CLOUD_SERVICE_PAY_TYPE_MONTH = 1;
    public static final int CLOUD_SERVICE_PAY_TYPE_YEAR = 2;
    /**
     * device physical id
     */
    public String physical_id;
    /**
     * cloud service id
     */
    public int id;
    /**
     * cloud service device name
     */
    public String device_name;

    /**
     * cloud service picture url
     */
    public String pic_url;
    /**
     * cloud service type day(7/T)
     */
    public int type;
    /**
     * cloud service start time
     */
    public long start_time;
    /**
     * cloud service end time
     */
    public long end_time;
    /**
     * cloud service message
     */
    public String message;
    /**
     * cloud service message hint , 0:no hint 1:hint
     */
    public int hint;
    /**
     * cloud service message free period
     */
    public int free_period;
    /**
     * cloud service message status
     */
    public int status;
    /**
     * status takes the CLOUD_USING_STATUS_* codes 0 to 7, with CLOUD_BILL_PAY_FAIL sharing that
     * sequence at 6.
     */
    public int device_type;
    public int channel_id;

    public int pay_type;
    public int pending;
    public long next_time;
    public int support_cvr;

    /**
     * Strings start as "" rather than null when nothing is parsed into them.
     */
    public CloudDeviceItem() {
        physical_id = "";
        device_name = "";
        pic_url = "";
        message = "";
    }

    public static CloudDeviceItem createFromJson(JSONObject json) {
        return JsonModel.createFromJson(CloudDeviceItem.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public JSONObject toJsonObj() {
        // The base result is kept as a fallback, so a Nson failure still returns that JSON.
        JSONObject json = super.toJsonObj();

        try {
            json = Nson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }
}
