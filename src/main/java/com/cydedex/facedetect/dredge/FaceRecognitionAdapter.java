/*
 * Binds each face device in the list to one row, choosing which of the switch, the subscribe
 * button, img1 and the status text appear from the device's ipenable, if_cvr, type and status
 * values. Switch toggles go to the SwitchListener given at construction, together with the row
 * position. The subscribe button is wired in bindAction to the listener from setClickListener.
 * Every row, whatever branch it takes, gets its device name and picture at the end of bindData.
 */
package com.cydedex.facedetect.dredge;

import android.content.Context;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.DataResponse;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;

import java.util.List;

import app.util2.UrlUtils;

/**
 * 未开通人脸识别列表
 */
public class FaceRecognitionAdapter extends BaseRecyclerView {

    /**
     * Used only to look up the status strings in bindData.
     */
    private Context context;

    /**
     * Receives the row position captured when the row was bound and the value reported by
     * LoadingSwitch.
     */
    public interface SwitchListener {
        void onSwitchChanged(int position, int check);
    }

    private SwitchListener switchListener;
    /**
     * Stays null until setClickListener is called.
     */
    private View.OnClickListener clickListener;

    /**
     * Switch changes go to switchListener. Button clicks use the listener from setClickListener,
     * which must be set before rows are bound, because bindAction passes the field's value at bind
     * time.
     */
    public FaceRecognitionAdapter(Context context, List data, SwitchListener switchListener, int layoutRes) {
        super(context, data, layoutRes);
        this.context = context;
        this.switchListener = switchListener;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void bindAction(RecyclerViewHolder holder, Object item, int position) {
        // The list activity's listener reads the position back from the clicked view's
        // recyclerview_position tag.
        holder.setOnClickListener(AppResources.id.btn_subscribe, item, clickListener, position);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, Object item, final int position) {
        DataResponse.FaceQueryData.FaceDevice device = (DataResponse.FaceQueryData.FaceDevice) item;
        // ipenable 0 shows the cannot-enable text and img1, with the title and picture below.
        if (device.getIpenable() == 0) {
            holder.setVisible(AppResources.id.sw, false);
            holder.setVisible(AppResources.id.btn_subscribe, false);
            holder.setVisible(AppResources.id.img1, true);
            holder.setText(AppResources.id.tv_subscribed, context.getResources().getString(AppResources.string.txt_face_recognition_cannot_enabl));
        } else {
            holder.setVisible(AppResources.id.img1, false);
            // When if_cvr is 1 the switch shows and the button hides, and type picks the text: 1
            // gives the type_7 string, 2 the type_30 string, and any other value blank text.
            if (device.getIf_cvr() == 1) {
                if (device.getType() == 1) {
                    holder.setText(AppResources.id.tv_subscribed, context.getResources().getString(AppResources.string.txt_face_recognition_subscribed_type_7));
                } else if (device.getType() == 2) {
                    holder.setText(AppResources.id.tv_subscribed, context.getResources().getString(AppResources.string.txt_face_recognition_subscribed_type_30));
                } else {
                    holder.setText(AppResources.id.tv_subscribed, "");
                }
                holder.setVisible(AppResources.id.sw, true);
                // The cast assumes the sw view in the row layout is a LoadingSwitch.
                LoadingSwitch sw = (LoadingSwitch) holder.getView(AppResources.id.sw);
                sw.setSwitchState(device.getFaceswitch());
                // A new listener is attached on each bind, so it reports the position passed to
                // this call; for example, a row bound at position 3 calls onSwitchChanged(3,
                // check).
                sw.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                    @Override
                    public void onCheckedChanged(View v, int check) {
                        switchListener.onSwitchChanged(position, check);
                    }
                });
                holder.setVisible(AppResources.id.btn_subscribe, false);
            } else {
                // Only statuses 0, 2, 5 and 6 show the button and the not-subscribed text. Any
                // other status sets none of sw, btn_subscribe or tv_subscribed here, though img1
                // was already hidden above.
                int status = device.getStatus();
                if (status == 0 || status == 2 || status == 5 || status == 6) {
                    holder.setVisible(AppResources.id.sw, false);
                    holder.setVisible(AppResources.id.btn_subscribe, true);
                    holder.setText(AppResources.id.tv_subscribed, context.getResources().getString(AppResources.string.txt_face_recognition_no_subscribed));
                }
            }
        }
        // The picture URL gets the token added and is requested at 100 by 100.
        holder.setText(AppResources.id.tv_title, device.getDevice_name());
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(device.getPic_url()), (SimpleDraweeView) holder.getView(AppResources.id.img), 100, 100);
    }
}
