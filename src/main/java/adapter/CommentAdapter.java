package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;

import java.util.List;

import account.ContactDao;
import app.util2.UrlUtils;

/**
 * Comment rows of a moment: the commenter's avatar and name (looked up through ContactDao), the
 * text and the time.
 */
public class CommentAdapter extends BaseAdapter {
    private final Context context;
    private List<CommentItem> data;

    public CommentAdapter(Context context, List<CommentItem> data) {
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
            convertView = LayoutInflater.from(context).inflate(AppResources.layout.item_moment_comment, parent, false);
        }
        final CommentItem item = data.get(position);
        final TextView nameText = convertView.findViewById(AppResources.id.tv_user_name);
        final SimpleDraweeView avatar = convertView.findViewById(AppResources.id.iv_user_photo);
        ((TextView) convertView.findViewById(AppResources.id.tv_comment_text)).setText(item.text);
        ((TextView) convertView.findViewById(AppResources.id.tv_time_stamp)).setText(item.showTime(context));
        nameText.setText(item.userid);
        nameText.setTag(item.userid);
        avatar.setImageURI((String) null);
        ContactDao.getInstance().queryContact(item.userid, new ContactDao.ContactCallback() {
            @Override
            public void onContact(ContactInfo contact) {
                // The row may have been recycled for another comment meanwhile.
                if (contact == null || !contact.id.equals(nameText.getTag())) {
                    return;
                }
                nameText.setText(contact.showName());
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), avatar);
            }
        });
        return convertView;
    }
}
