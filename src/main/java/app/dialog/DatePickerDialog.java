/*
 * A bottom-anchored date dialog around a MultiDataView picker. The picker's listener stores each
 * selection in the month, day and year fields. The right button dismisses the dialog, fills in
 * defaults for anything not picked, and hands the values to the DateCallback. The left button only
 * dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cydedex.AppResources;
import com.cydedex.support.widget.timepick.MultiDataView;

import java.util.Calendar;

//时间选择控件  底部弹出 日期选择
public class DatePickerDialog extends Dialog {

    /**
     * -1 marks a field the picker has not reported yet. The confirm handler replaces these with
     * defaults.
     */
    int month = -1;
    int day = -1;
    int year = -1;
    DateCallback callback;

    /**
     * Must be set before the right button is pressed, because that handler calls the callback
     * without a null check.
     */
    public void setCallback(DateCallback callback) {
        this.callback = callback;
    }

    public DatePickerDialog(Context context) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_date);
        //初始化界面控件
        RelativeLayout mTime_Picker_Contaner = findViewById(AppResources.id.time_picker_contaner);
        MultiDataView multiDataView = new MultiDataView(getContext(), mTime_Picker_Contaner);
        multiDataView.setSelectListener(new MultiDataView.OnSelectListener() {
            @Override
            public void onDatePicked(int month, int day, int year) {
                // Month and day are stored one higher than the picker reports them. For example,
                // month 0 and day 14 become 1 and 15, while the year is kept as is.
                DatePickerDialog.this.month = month+1;
                DatePickerDialog.this.day = day+1;
                DatePickerDialog.this.year = year;

            }
        });

        Window window = getWindow();
        window.setWindowAnimations(AppResources.style.Animation_Bottom_Rising);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        // Cancel path: closes the dialog and never calls the callback.
        findViewById(AppResources.id.tvleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(AppResources.id.tvright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Defaults for an untouched picker: the year becomes the current calendar year,
                // and month and day become 0. So picking nothing yields (0, 0, current year),
                // while picking the first entries yields 1 and 1.
                if (year<0){
                    year = Calendar.getInstance().get(Calendar.YEAR);
                }

                if (month<0){
                    month = 0;
                }

                if (day<0){
                    day = 0;
                }
                callback.onDateSet(month,day,year);
                // Pads single digits with a zero. Month 3 prints as "03", and day 12 prints as
                // "12".
                Log.e("aaa","日期1   "+year+"-"+(month<10?"0"+month:month)+"-"+(day<10?"0"+day:day));
            }
        });

    }


    public interface DateCallback {
        void onDateSet(int month, int day, int year);
    }
}
