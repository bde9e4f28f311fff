package com.cydedex.bean.service;

import com.cydedex.data.base.BaseBean;
import com.nine.nson.Nson;

import org.json.JSONObject;

/**
 * Reply of the chat service when a chat is ended or commented on.
 */
public class EndBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String msgid;

    public long timestamp;

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try {
            Nson.fromJson(this, obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
