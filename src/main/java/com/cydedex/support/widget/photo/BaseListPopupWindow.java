package com.cydedex.support.widget.photo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup showing a list of items: the constructor keeps the list, hands the extra parameters to
 * beforeInit and then calls Init, where the subclass finds its views in the content view.
 */
public abstract class BaseListPopupWindow<T> extends PopupWindow {

    protected Context context;
    protected List<T> mDatas;
    private final View mContentView;

    public BaseListPopupWindow(View contentView, int width, int height, boolean focusable, List<T> datas, Object... params) {
        super(contentView, width, height, focusable);
        this.mContentView = contentView;
        this.context = contentView.getContext();
        this.mDatas = datas;
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        beforeInit(params);
        Init();
    }

    protected abstract void beforeInit(Object... params);

    public abstract void Init();

    /** Called before the popup shows, with the view it is shown against. */
    protected abstract void beforeShowWindow(View parent);

    public View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        beforeShowWindow(anchor);
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        beforeShowWindow(parent);
        super.showAtLocation(parent, gravity, x, y);
    }
}
