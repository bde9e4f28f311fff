/*
 * Bottom-anchored dialog offering take photo, select picture and cancel, which reports a choice to
 * an optional ActionListener as code 0 or 1. It reports code 2 whenever its view is destroyed, so
 * a pick is followed by 2 once the dialog closes.
 */
package app.ui.actionsheet;

import android.view.Gravity;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseDialogFragment;

public class ActionSheetDialog extends BaseDialogFragment implements View.OnClickListener {

    private View containerView;

    private View takePhotoView;

    private View selectPictureView;

    private View cancelView;

    private ActionListener actionListener;

    @Override
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    @Override
    protected int setLayoutId() {
        return AppResources.layout.fragment_face_action_sheet_select;
    }

    @Override
    protected void initView() {
        super.initView();

        // All four views must exist in the layout, because each one is given this click listener
        // straight away.
        containerView = mRootView.findViewById(AppResources.id.item_container);

        takePhotoView = mRootView.findViewById(AppResources.id.item_take_photo);

        selectPictureView = mRootView.findViewById(AppResources.id.item_select_picture);

        cancelView = mRootView.findViewById(AppResources.id.item_cancel);

        // Taps on the surrounding container close the dialog, just as cancel does.
        containerView.setOnClickListener(this);

        takePhotoView.setOnClickListener(this);

        selectPictureView.setOnClickListener(this);

        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == AppResources.id.item_container) {

            dismiss();
        } else if (id == AppResources.id.item_take_photo) {

            // With no listener set, the dialog is simply dismissed.
            if (null != actionListener) {

                // 0: take photo
                actionListener.onActionSelected(0);
            }

            dismiss();
        } else if (id == AppResources.id. item_select_picture) {

            if (null != actionListener) {

                // 1: select picture
                actionListener.onActionSelected(1);
            }

            dismiss();
        } else if (id == AppResources.id.item_cancel) {

            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs on every close. A container tap, cancel or any other close sends only 2, while
        // a photo or picture pick sends 0 or 1 first.
        if (null != actionListener) {
            // 2: closed
            actionListener.onActionSelected(2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // This places the dialog at the bottom of the screen and applies the BottomDialog enter
        // and exit animation.
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(AppResources.style.BottomDialog);
    }

    public interface ActionListener {
        void onActionSelected(int action);
    }

    /**
     * This replaces any earlier listener and should be set before the user taps.
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
