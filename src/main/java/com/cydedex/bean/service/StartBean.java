/*
 * Carries a token, timestamp and message id filled from JSON by Nson. The defaults -1 and null
 * mark values not received, which MessageBean.createFromItem checks. A parse error is printed,
 * logged with the class name and reported as false.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseBean;
import com.cydedex.support.util.Logger;
import com.nine.nson.Nson;

import org.json.JSONObject;

public class StartBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * 会话令牌
     */
    public String token;

    public long timestamp = -1;

    public String msgid = null;

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try {
            Nson.fromJson(this, obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfoMessage(getClass().getSimpleName() + ":" + e.getMessage());
        }

        return false;
    }
}
