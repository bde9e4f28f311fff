package com.cydedex.support.widget.actionsheet;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/** A bottom sheet of buttons whose listener is told which sheet spoke (see ActionSheetFragment). */
public class ActionSheet extends ActionSheetFragment {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private ActionSheetListener mListener;

    @Override
    void onButtonClick(int index) {
        if (mListener != null) {
            mListener.onOtherButtonClick(this, index);
        }
    }

    @Override
    void onSheetDismiss(boolean isCancel) {
        if (mListener != null) {
            mListener.onDismiss(this, isCancel);
        }
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public static class Builder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private final ActionSheet mSheet = new ActionSheet();

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mSheet.cancelTitle = title;
            return this;
        }

        public Builder setCancelButtonTitle(int resId) {
            return setCancelButtonTitle(mContext.getString(resId));
        }

        public Builder setOtherButtonTitles(String... titles) {
            mSheet.otherTitles = titles == null ? new String[0] : titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mSheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mSheet.mListener = listener;
            return this;
        }

        public ActionSheet show() {
            mSheet.showIn(mFragmentManager);
            return mSheet;
        }
    }
}
