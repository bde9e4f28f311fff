/*
 * A dialog pinned to the bottom of the screen, full width, that shows a title and subtitle given
 * at construction. One button dismisses it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.AppResources;

//底部弹出  提示文字
public class BottomTipDialog extends Dialog {

    String title;
    String subTitle;
    private TextView titleView;
    private TextView subView;


    /**
     * The texts are only stored here. They are put into the views in onCreate, because the views
     * do not exist until the content view is set.
     */
    public BottomTipDialog(Context context,String title,String subTitle) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.title = title;
        this.subTitle = subTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which would otherwise find nothing.
        setContentView(AppResources.layout.dialog_buttomview);
        //初始化界面控件
        Window window = getWindow();
        window.setWindowAnimations(AppResources.style.Animation_Bottom_Rising);
        // Removing the decor padding together with MATCH_PARENT width lets the dialog span the
        // whole screen width.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        titleView = findViewById(AppResources.id.mTv_Title);
        subView = findViewById(AppResources.id.mTv_Sub);

        titleView.setText(title);
        subView.setText(subTitle);

        findViewById(AppResources.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
