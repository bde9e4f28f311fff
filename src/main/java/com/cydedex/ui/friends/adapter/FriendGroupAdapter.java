package com.cydedex.ui.friends.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.MomentItem;

import java.util.ArrayList;
import java.util.List;

import account.ContactDao;
import app.util2.CommonUtils;
import app.util2.UrlUtils;

/**
 * The friends' moments feed: one row a moment with the author, the text, the first picture, the
 * time and the like and comment counts. Comments and likes are kept in each moment's own lists.
 */
public class FriendGroupAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<MomentItem> moments = new ArrayList<MomentItem>();

    public FriendGroupAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setMoments(List<MomentItem> list) {
        moments.clear();
        if (list != null) {
            moments.addAll(list);
        }
    }

    public void addMoments(List<MomentItem> list) {
        if (list != null) {
            moments.addAll(list);
        }
    }

    public void insertHeader(MomentItem item) {
        if (item != null) {
            moments.add(0, item);
        }
    }

    public void deleteMoment(String momentId) {
        MomentItem item = find(momentId);
        if (item != null) {
            moments.remove(item);
        }
    }

    public void addComment(String momentId, CommentItem comment) {
        MomentItem item = find(momentId);
        if (item != null && comment != null) {
            item.addComment(comment);
            notifyDataSetChanged();
        }
    }

    public void delComment(String momentId, CommentItem comment) {
        MomentItem item = find(momentId);
        if (item != null && comment != null && item.delComment(comment)) {
            notifyDataSetChanged();
        }
    }

    private MomentItem find(String momentId) {
        for (MomentItem item : moments) {
            if (item.momentid != null && item.momentid.equals(momentId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return moments.isEmpty();
    }

    @Override
    public int getCount() {
        return moments.size();
    }

    @Override
    public Object getItem(int position) {
        return moments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_friend_moment, parent, false);
        }
        MomentItem item = moments.get(position);
        final TextView nameText = convertView.findViewById(R.id.tv_user_name);
        ((TextView) convertView.findViewById(R.id.tv_moment_text)).setText(item.describe);
        ((TextView) convertView.findViewById(R.id.tv_time_stamp)).setText(item.showTime(activity));
        ((TextView) convertView.findViewById(R.id.tv_moment_like)).setText(String.valueOf(CommonUtils.isListEmpty(item.like) ? 0 : item.like.size()));
        ((TextView) convertView.findViewById(R.id.tv_moment_comment)).setText(String.valueOf(CommonUtils.isListEmpty(item.comment) ? 0 : item.comment.size()));
        SimpleDraweeView image = convertView.findViewById(R.id.iv_moment_image);
        if (CommonUtils.isListEmpty(item.resourceid) || TextUtils.isEmpty(item.resourceid.get(0))) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.resourceid.get(0)), image);
        }
        nameText.setText(item.userid);
        nameText.setTag(item.userid);
        ContactDao.getInstance().queryContact(item.userid, new ContactDao.ContactCallback() {
            @Override
            public void onContact(ContactInfo contact) {
                if (contact != null && contact.id.equals(nameText.getTag())) {
                    nameText.setText(contact.showName());
                }
            }
        });
        return convertView;
    }
}
