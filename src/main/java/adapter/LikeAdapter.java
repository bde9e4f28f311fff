package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;

import java.util.List;

import account.ContactDao;
import app.util2.UrlUtils;

/**
 * Grid of the avatars of those who liked a moment (the like entries of MomentItem.like).
 */
public class LikeAdapter extends BaseAdapter {
    private final Context context;
    private List<CommentItem> data;

    public LikeAdapter(Context context, List<CommentItem> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(List<CommentItem> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.layout.item_moment_like, parent, false);
        }
        final SimpleDraweeView avatar = convertView.findViewById(AppResources.id.iv_user_photo);
        final String userId = data.get(position).userid;
        avatar.setTag(userId);
        avatar.setActualImageResource(AppResources.drawable.default_user_photo);
        ContactDao.getInstance().queryContact(userId, new ContactDao.ContactCallback() {
            @Override
            public void onContact(ContactInfo contact) {
                if (contact != null && contact.id.equals(avatar.getTag())) {
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), avatar);
                }
            }
        });
        return convertView;
    }
}
