/*
 * Models a comment or a like attached to an essay. createFromJson fills the fields through Nson
 * and marks the item as a like when type is 2, while the constructors set the like flag directly.
 * toJsonObj writes the fields back under the KEY_ constants, and toString returns that JSON text.
 */
package com.cydedex.data;

import com.nine.nson.Nson;

import org.json.JSONObject;

public class CommentItem extends EssayItem {
    private static final long serialVersionUID = 1L;

    public String commentid;
    public String userid;
    public long timestamp;
    public String text;
    /**
     * 2 for like
     */
    public int type;
    /**
     * 被点赞和评论的文章id
     */
    public String replyid;

    /**
     * Kept apart from type: only createFromJson derives it from type, and setLiked or the
     * constructors change it without touching type.
     */
    private boolean isLike;

    public static final String KEY_ID = "commentid";
    public static final String KEY_REPLY_ID = "replyid";
    public static final String KEY_USER_ID = "userid";
    public static final String KEY_TIME_STAMP = "timestamp";
    public static final String KEY_TEXT = "text";

    public static CommentItem createFromJson(JSONObject json) {
        CommentItem item = new CommentItem();
        item.fromJsonObj(json);

        if (item.type == 2)
            item.isLike = true;

        return item;
    }

    public CommentItem() {
    }

    public CommentItem(String commentid) {
        this.commentid = commentid;
        this.isLike = false;
    }

    public CommentItem(boolean isLike) {
        this.isLike = isLike;
    }

    public CommentItem(boolean isLike, String commentid) {
        this.isLike = isLike;
        this.commentid = commentid;
    }

    public boolean isLike() {
        return isLike;
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
	public JSONObject toJsonObj() {
        // A put that fails is printed, and the partly filled object is still returned.
        JSONObject json = new JSONObject();

        try {
            json.put(KEY_ID, commentid);
            json.put(KEY_USER_ID, userid);
            json.put(KEY_TIME_STAMP, timestamp);
            // Likes carry only id, user and time; text and replyid are written for comments alone.
            if (!isLike()) {
                json.put(KEY_TEXT, text);
                json.put(KEY_REPLY_ID, replyid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return toJsonObj().toString();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUserid() {
        return userid;
    }

    public void setLiked(boolean liked) {
        this.isLike = liked;
    }
}
