package com.cydedex.bean.service;

import com.cydedex.data.base.BaseBean;
import com.nine.nson.Nson;
import com.nine.nson.annotation.ExcluderAnnotation;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Reply of the chat service to a sent message or comment: the message id and time, and for the
 * service's answer its conclusion, welcome text and option lists.
 */
public class SendMsgBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String msgid;

    public long timestamp;

    public String conclusion;

    public String welcome;

    @ExcluderAnnotation
    public TreeMap<Integer, FaqItem> typetemp;

    @ExcluderAnnotation
    public TreeMap<Integer, FaqItem> gradetemp;

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try {
            Nson.fromJson(this, obj);
            typetemp = GetInfoBean.getFaqItems(obj, "typetemp");
            gradetemp = GetInfoBean.getFaqItems(obj, "gradetemp");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
