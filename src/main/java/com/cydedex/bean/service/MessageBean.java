/*
 * Models one chat message, built either from server JSON through Nson or by the createFromItem
 * overloads from a GetInfoBean, SendMsgBean, StartBean or JsonItem. Messages built from
 * GetInfoBean carry a greeting or closing text plus option lists copied by getClickedItemBean.
 * Each such message therefore owns its own copy with its own clicked marks. The other builders
 * produce the user's own messages, tagged with the LoginManager user id.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseBean;
import com.cydedex.data.base.JsonItem;
import account.LoginManager;
import com.nine.nson.Nson;

import java.util.TreeMap;

import org.json.JSONObject;

public class MessageBean extends BaseBean {

    /**
     * The user-side builders set the local values, and the GetInfoBean builder sets the URL
     * values.
     */
    public static final int IMG_TYPE_LOCAL = 1;
    public static final int IMG_TYPE_URL = 2;
    public static final int TEXT_TYPE_LOCAL = 1;
    public static final int TEXT_TYPE_URL = 2;

    /**
     * TYPE_IMAGE is the value 2 that the JsonItem builder writes directly into type.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;

    //业务类型，10是欢迎语+typetemp，11是结束语+gradetemp
    public static final int TYPE_FAQ_SELECT = 10;
    public static final int TYPE_GRADE = 11;
    //已评价
    public static final int TYPE_COMMENT_SELECTED = 12;
    public static final int TYPE_GRADE_SELECTED = 13;

    //消息Id
    public String id;

    /**
     * Set to 1 by the SendMsgBean, StartBean and JsonItem builders, and 0 by the GetInfoBean
     * builder.
     */
    public int isuser;

    //用户Id
    public String uid = "";

    public String nickname;
    //消息体
    public String content;
    //消息业务类型
    public int type;

    public long timestamp;
    //消息状态
    public int status = 1;
    /**
     * The GetInfoBean builder copies allClickable into the flag matching the list it fills; both
     * flags take part in equals and hashCode.
     */
    public boolean typeTempClickable = false;
    public boolean gradetempClickable = false;

    //图片类型，1是本地，2是网络
    public int contentType = 2;
    //文本类型，1是本地，2是网络
    public int contentTextType = 2;

    //欢迎语 + typetemp（点击问题列表）
    public TreeMap<Integer, FaqItem> typetemp = new TreeMap<>();

    //结束语 + gradetemp
    public TreeMap<Integer, FaqItem> gradetemp = new TreeMap<>();

    //当前点击选择的选项
    public int clickedType = -1;

    /**
     * Any exception from Nson is printed and reported as false.
     */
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

    /**
     * Compares id, type, timestamp, both clickable flags and clickedType. Content, uid, nickname and
     * status are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageBean that = (MessageBean) o;

        if (type != that.type) return false;
        if (timestamp != that.timestamp) return false;
        if (typeTempClickable != that.typeTempClickable) return false;
        if (gradetempClickable != that.gradetempClickable) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (clickedType != that.clickedType) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals except id, so equal messages still hash alike. The long
        // timestamp is folded to an int by XOR of its upper and lower halves.
        int result = type;
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (typeTempClickable ? 1 : 0);
        result = 31 * result + (gradetempClickable ? 1 : 0);
        result = 31 * result + clickedType;
        return result;
    }

    /**
     * Builds a service-side message stamped with the current time and status 2. TYPE_FAQ_SELECT
     * takes welcome with typetemp, while TYPE_GRADE and TYPE_GRADE_SELECTED take conclusion with
     * gradetemp. Any other definedType, TYPE_COMMENT_SELECTED included, leaves type 0, content
     * null and both maps empty. The chosen map in item must be non-null, since getClickedItemBean
     * iterates it.
     */
    public static MessageBean createFromItem(GetInfoBean item, int definedType, int clickedType, boolean allClickable) {
        MessageBean msg = new MessageBean();
        msg.id = "";
        msg.isuser = 0;
        msg.uid = "";
        msg.nickname = "";

        if (definedType == TYPE_FAQ_SELECT) {
            msg.type = TYPE_FAQ_SELECT;
            msg.content = item.welcome;
            msg.typeTempClickable = allClickable;
            msg.typetemp = getClickedItemBean(item.typetemp, clickedType, msg.type, allClickable);
        }
        if (definedType == TYPE_GRADE) {
            msg.type = TYPE_GRADE;
            msg.content = item.conclusion;
            msg.gradetempClickable = allClickable;
            msg.gradetemp = getClickedItemBean(item.gradetemp, clickedType, msg.type, allClickable);
        }
        if (definedType == TYPE_GRADE_SELECTED) {
            msg.type = TYPE_GRADE_SELECTED;
            msg.content = item.conclusion;
            msg.gradetempClickable = allClickable;
            msg.gradetemp = getClickedItemBean(item.gradetemp, clickedType, msg.type, allClickable);
        }

        msg.timestamp = System.currentTimeMillis();
        msg.contentTextType = TEXT_TYPE_URL;
        msg.contentType = IMG_TYPE_URL;
        msg.status = 2;
        return msg;
    }

    /**
     * Copies each option into a new FaqItem, so setting clicked never touches the source map.
     * Entries are re-keyed by position. With allClickable set, or clicked -1, nothing is marked.
     * Otherwise only the option whose own key equals clicked is marked: clicked 2 marks the item
     * with key 2, not the third entry.
     */
    private static TreeMap<Integer, FaqItem> getClickedItemBean(TreeMap<Integer, FaqItem> itemBeanTreeMap, int clicked, int definedCiiickedType, boolean allClickable) {
        TreeMap<Integer, FaqItem> tempMap = new TreeMap<>();

        int count = 0;
        for (int key : itemBeanTreeMap.keySet()) {
            FaqItem info = itemBeanTreeMap.get(key);
            FaqItem tempInfo = new FaqItem();
            // Each copy carries the type and the allClickable flag of the message it belongs to.
            tempInfo.type = definedCiiickedType;
            tempInfo.allClickable = allClickable;
            tempInfo.key = info.key;
            tempInfo.value = info.value;
            if (tempInfo.allClickable) {
                tempInfo.clicked = false;
            } else if (clicked == -1) {
                tempInfo.clicked = false;
            } else {
                tempInfo.clicked = tempInfo.key == clicked;
            }
            tempMap.put(count, tempInfo);
            count++;
        }
        return tempMap;
    }

    /**
     * Takes id and timestamp from the send result and the text as content. type stays 0 and status
     * stays at its default 1.
     */
    public static MessageBean createFromItem(SendMsgBean item, String txt) {
        MessageBean msg = new MessageBean();

        msg.isuser = 1;
        msg.uid = LoginManager.getUserId();
        msg.content = txt;
        msg.id = item.msgid;
        msg.timestamp = item.timestamp;
        msg.contentTextType = TEXT_TYPE_LOCAL;
        msg.contentType = IMG_TYPE_LOCAL;

        return msg;
    }

    /**
     * A timestamp of -1, StartBean's default, is replaced by the current time. A null msgid leaves
     * id null, which equals matches only against another null id.
     */
    public static MessageBean createFromItem(StartBean item, String txt) {
        MessageBean msg = new MessageBean();

        msg.isuser = 1;
        msg.uid = LoginManager.getUserId();
        msg.content = txt;

        if (item.timestamp != -1) {
            msg.timestamp = item.timestamp;
        } else {
            msg.timestamp = System.currentTimeMillis();
        }

        if (item.msgid != null) {
            msg.id = item.msgid;
        }

        return msg;
    }

    /**
     * Builds a user image message: type 2 is TYPE_IMAGE, content holds txt, and the image flag is
     * local. Timestamp and msgid are read from item.
     */
    public static MessageBean createFromItem(JsonItem item, String txt) {
        MessageBean msg = new MessageBean();
        msg.isuser = 1;
        msg.uid = LoginManager.getUserId();
        msg.timestamp = item.getLong("timestamp");
        msg.id = item.getString("msgid");
        msg.content = txt;
        msg.type = 2;
        msg.contentType = IMG_TYPE_LOCAL;

        return msg;
    }


    @Override
    public String toString() {
        return "MessageBean{" +
                "id='" + id + '\'' +
                ", isuser=" + isuser +
                ", uid='" + uid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", content='" + content + '\'' +
                ", type=" + type +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", typeTempClickable=" + typeTempClickable +
                ", gradetempClickable=" + gradetempClickable +
                ", contentType=" + contentType +
                ", contentTextType=" + contentTextType +
                ", typetemp=" + typetemp +
                ", gradetemp=" + gradetemp +
                '}';
    }
}
