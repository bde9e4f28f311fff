/*
 * Full-screen popup with three options: take photo, choose photo and cancel. Clicks on the first
 * two are passed to the caller's listener, which tells them apart by view id. Every click, cancel
 * included, then dismisses the popup.
 */
package app.cytelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cydedex.AppResources;

public class CyteLinPopup extends PopupWindow implements View.OnClickListener {

    private View.OnClickListener clickListener;
    private View contentView;
    private LinearLayout takePhotoButton;
    private LinearLayout choosePhotoButton;
    private LinearLayout cancelButton;

    public CyteLinPopup(Context context, View.OnClickListener listener){

        super(context);
        // The caller's listener receives the clicked row view itself, so it must compare view ids
        // with ll_take_photo and ll_choose_photo.
        clickListener = listener;
        //导入布局
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(AppResources.layout.face_dectect_profile_popwindow, null);
        takePhotoButton = contentView.findViewById(AppResources.id.ll_take_photo);
        choosePhotoButton = contentView.findViewById(AppResources.id.ll_choose_photo);
        cancelButton = contentView.findViewById(AppResources.id.ll_cancel);

        takePhotoButton.setOnClickListener(this);
        choosePhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        this.setContentView(contentView);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可获得焦点
        this.setFocusable(true);

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == AppResources.id.ll_take_photo) {
            clickListener.onClick(v);
        } else if (i == AppResources.id.ll_choose_photo) {
            clickListener.onClick(v);
        }
        // Runs after the listener returns, so any activity the listener started is already
        // launched when the popup closes.
        dismiss();
    }
}
