package pickerview;

import android.view.Gravity;

import com.bigkoo.pickerview.R;

public abstract class PickerAnimation {

    /**
     * 获取Slide特效
     *
     * @param gravity 只支持 Gravity.BOTTOM，其他返回 -1
     * @param isIn  true 执行显示动画，false 执行退出动画
     * @return 动画资源id，不支持时为 -1
     */
    public static int getSlideAnimation(int gravity, boolean isIn) {

        // Stays -1 for every gravity except BOTTOM, so callers must check before using it as an
        // animation resource.
        int id = -1;
        if (gravity == Gravity.BOTTOM) {
            id = (isIn ? R.anim.pickerview_slide_in_bottom : R.anim.pickerview_slide_out_bottom);
        }
        return id;
    }
}
