package com.cydedex.support.widget.actionsheet;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/** A bottom sheet of buttons whose listener hears only the button index (see ActionSheetFragment). */
public class ActionListSheet extends ActionSheetFragment {

    public interface ActionSheetListener {
        void onDismiss(boolean isCancel);

        void onOtherButtonClick(int index);
    }

    private ActionSheetListener mListener;

    @Override
    void onButtonClick(int index) {
        if (mListener != null) {
            mListener.onOtherButtonClick(index);
        }
    }

    @Override
    void onSheetDismiss(boolean isCancel) {
        if (mListener != null) {
            mListener.onDismiss(isCancel);
        }
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public static class Builder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private final ActionListSheet mSheet = new ActionListSheet();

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

        public ActionListSheet show() {
            mSheet.showIn(mFragmentManager);
            return mSheet;
        }
    }
}
