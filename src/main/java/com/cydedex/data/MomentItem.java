/*
 * A feed moment with its comments and likes, stored in the "moment" table while the lists stay out
 * of it. Comments and likes share CommentItem and are told apart by isLike(). Adding or deleting
 * keeps the matching count field in step with its list. Whether the current user has liked is
 * found by matching like userids against LoginManager's user id.
 */
package com.cydedex.data;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBFieldExcluderAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import account.LoginManager;

import app.util2.CommonUtils;

/**
 * Names the static createFromJson below, so renaming that method means changing this annotation
 * too.
 */
@ParserAnnotation(method = "createFromJson")
@DBTableAnnotation(tableName = "moment")
public class MomentItem extends EssayItem {

    private static final long serialVersionUID = 1L;

    @DBFieldAnnotation(isUnique = true)
    public String momentid;

    @DBFieldAnnotation(notNull = false)
    public String userid;

    @DBFieldAnnotation(notNull = false)
    public String describe;

    /**
     * The lists are excluded from the table; only the counts are stored as columns.
     */
    @DBFieldExcluderAnnotation
    public List<String> resourceid;

    @DBFieldAnnotation(notNull = false)
    public int comment_count = 0;

    @DBFieldAnnotation(notNull = false)
    public int like_count = 0;

    @DBFieldExcluderAnnotation
    public List<CommentItem> comment = new ArrayList<CommentItem>();

    @DBFieldExcluderAnnotation
    public List<CommentItem> like = new ArrayList<CommentItem>();

    @DBFieldAnnotation(notNull = false)
    public long timestamp = 0;

    @DBFieldAnnotation(notNull = false)
    public int flag = 0;

    public MomentItem() {
    }

    public MomentItem(String momentId) {
        this.momentid = momentId;
    }

    /**
     * When the current user already has a like in the list, another like from them is ignored, so
     * like_count is not doubled. Likes from other users are added without any check. In the
     * already-liked case, a like whose userid is null throws.
     */
    public void addComment(CommentItem comment) {
        if(comment.isLike()) {
            if(like == null)
                like = new ArrayList<CommentItem>();

            if(this.isLiked() && comment.userid.equals(LoginManager.getUserId()))
                return;

            like.add(comment);
            this.like_count++;
        } else {
            if(this.comment == null)
                this.comment = new ArrayList<CommentItem>();

            this.comment.add(comment);
            this.comment_count++;
        }
    }

    public boolean delComment(CommentItem comment) {
        boolean ret= false;
        // Matches by commentid, removes only the first hit and decrements the count. The break
        // right after remove stops the for-each iterator from running over the changed list.
        // Returns true if either list lost an entry.
        if(comment.isLike() && !CommonUtils.isListEmpty(this.like)) {
            for(CommentItem item : like) {
                if(comment.commentid.equals(item.commentid)) {
                    this.like.remove(item);
                    this.like_count--;
                    ret = true;
                    break;
                }
            }
        }

        if(!comment.isLike() && !CommonUtils.isListEmpty(this.comment)) {
            for(CommentItem item : this.comment) {
                if(comment.commentid.equals(item.commentid)) {
                    this.comment.remove(item);
                    this.comment_count--;
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the current user's first like, or null when the list is empty or holds none of
     * theirs; a like with a null userid throws.
     */
    public CommentItem myLikeComment(){
        CommentItem mycomment = null;
        if(!CommonUtils.isListEmpty(like)) {
            for (CommentItem item : like) {
                if (item.userid.equals(LoginManager.getUserId())) {
                    mycomment = item;
                    break;
                }
            }
        }
        return mycomment;
    }

    public boolean isLiked(){
        return myLikeComment() != null;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getUserid() {
        return userid;
    }

    /**
     * Returns the item even when parsing fails, so callers get a possibly half-filled object
     * rather than null.
     */
    public static MomentItem createFromJson(JSONObject jsonObj) {
        MomentItem item = new MomentItem();
        item.fromJsonObj(jsonObj);
        return item;
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
