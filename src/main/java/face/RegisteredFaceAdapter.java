/*
 * Binds a list of registered faces to item views, each showing the face photo loaded from a
 * token-bearing URL and the face name. Incoming items are wrapped in SelectableFace objects that
 * carry a per-item selection flag. In normal mode tapping a card toggles it as the single
 * selection and reports it. In add mode a trailing slot shows an add button, and every tap only
 * reports its position to the callback.
 */
package face;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.face.RegisteredFaceItem;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import app.util2.CommonUtils;
import app.util2.UrlUtils;

public class RegisteredFaceAdapter extends BaseAdapter {

    /**
     * Holds SelectableFace wrappers, not the raw items passed in; getItem, bindView and
     * deselectOthers cast back to that type.
     */
    private List faces = new ArrayList(); // 注册的人脸，用于展示
    private LayoutInflater inflater;
    private Context context;
    /**
     * Fixed at construction; decides whether a trailing add slot is counted and whether taps
     * toggle selection.
     */
    private boolean addMode = false;

    private OnFaceSelectListener callback;

    public RegisteredFaceAdapter(Context context, List faces, boolean addMode) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        setFaces(faces);
        this.addMode = addMode;
    }

    private void bindView(final int position, View convertView) {
        final SelectableFace item = (SelectableFace) getItem(position);
        View faceContainer = convertView.findViewById(R.id.ll_face_registered);
        SimpleDraweeView faceIv = convertView.findViewById(R.id.iv_face);
        TextView nameTv = convertView.findViewById(R.id.tv_name);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(addMode){
                    if(callback != null) {
                        callback.onItemSelected(position, false);
                    }
                }else {
                    if (item != null) {
                        // Flips the flag, and clearing the others then redrawing keeps at most one
                        // face selected. Example: with A selected, tapping B selects B, clears A
                        // and reports (B's position, true); tapping B again reports (B's position,
                        // false).
                        item.selected ^= true;
                        Logger.logError("selected:" + item.selected);
                        deselectOthers(item);
                        notifyDataSetChanged();
                        if (callback != null) {
                            callback.onItemSelected(position, item.selected);
                        }
                    }
                }
            }
        };

        // A null item means the position is past the face list, which only happens for the add
        // slot in add mode; it gets the add icon and text instead of a photo.
        if (item != null) {
            if(!addMode) {
                faceContainer.setSelected(item.selected);
            }
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.face.photo_url), faceIv);
            nameTv.setText(item.face.face_name);

            faceContainer.setOnClickListener(listener);

        } else {
            faceIv.setActualImageResource(R.drawable.icon_face_recognition_add_image);
            nameTv.setText(R.string.add);

            faceContainer.setOnClickListener(listener);
        }
    }

    private void deselectOthers(SelectableFace except) {
        if(!CommonUtils.isListEmpty(faces)) {
            for (Object face : faces) {
                SelectableFace item = (SelectableFace) face;
                // SelectableFace does not override equals, so this compares identity with the
                // tapped wrapper.
                if (!item.equals(except) && item.selected) {
                    item.selected = false;
                }
            }
        }
    }

    @Override
    public int getCount() {
        // In add mode one extra row is counted for the add button, e.g. 3 faces give 4 rows. When
        // the list counts as empty, 0 is returned even in add mode, so no add button shows.
        if (!CommonUtils.isListEmpty(faces)) {
            if(addMode) {
                return faces.size() + 1; // 加上添加按钮
            }
            return faces.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the list size return null, which bindView treats as the add slot.
        if (!CommonUtils.isListEmpty(faces) && position < faces.size()) {
            return faces.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every id is 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when given one; bindView resets image, text, click listener and,
        // outside add mode, selection, so state from the previous position is overwritten.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_face_existed, parent, false);
        }

        bindView(position, convertView);

        return convertView;
    }

    public void setFaces(List faces) {
        // An empty input leaves the current faces untouched instead of clearing them. Otherwise
        // every entry is cast to RegisteredFaceItem and wrapped with selection off, dropping
        // earlier selections; no notifyDataSetChanged call is made here.
        if (!CommonUtils.isListEmpty(faces)) {
            this.faces.clear();
            for (Object entry : faces) {
                SelectableFace face = new SelectableFace((RegisteredFaceItem) entry);
                this.faces.add(face);
            }
        }
    }

    public void setCallback(OnFaceSelectListener callback) {
        this.callback = callback;
    }

    class SelectableFace {
        public RegisteredFaceItem face;
        public boolean selected = false;

        public SelectableFace(RegisteredFaceItem faceItem) {
            face = faceItem;
        }
    }

    public interface OnFaceSelectListener{
        void onItemSelected(int position, boolean selected);
    }
}
