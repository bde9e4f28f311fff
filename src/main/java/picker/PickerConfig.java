/*
 * Holds the settings a wheel picker is built from, as public fields that callers set before use.
 * The constructor only chooses the layout: type 1 gets the options layout, and any other type gets
 * the time layout. The rest start at the defaults below, such as centered text, 18-size text, a
 * line spacing of 1.6 and full-width dividers.
 */
package picker;

import callbacks.DateViewCallback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;

import com.bigkoo.pickerview.R;
import com.contrarywind.view.WheelView;

import java.util.Calendar;

public class PickerConfig {
    public int layoutId;
    public DateViewCallback dateType;
    public Context context;
    public Calendar startDate, endDate;
    public Calendar endDate2;
    public int startYear, endYear, startMonth, endMonth, startDay, endDay;
    public int startHour, endHour;
    public boolean cyclic, isDialog = false, isCenterLabel = false, isCyclicAlt = false;
    public ViewGroup container;
    public boolean isSelectionVisible = false;
    public String labelYear, labelMonth, labelDay, labelHour, labelMinute, labelSecond, labelExtra, labelAfter, labelBefore;
    /**
     * Six flags in the same order as the year-to-second labels above. By default only the first
     * three are on.
     */
    public boolean[] supportedFields = new boolean[]{true, true, true, false, false, false};
    public boolean isTextCentered = false;
    public boolean isLunar = false;
    public int textGravity = Gravity.CENTER;
    public int textColorOut = 0xFF057DFF;
    public int textColorOutDisabled = 0xFF057DFF;
    public int textColorCenter = Color.BLACK;
    public int bgColor = Color.WHITE;
    public int dividerColor = 0xFFF5F5F5;
    public int gravity = Gravity.CENTER;
    public int textSizeOut = 18;
    public int textSizeCenter = 18;
    public int lineColorLeft = 0xFFA8A8A8;
    public int lineColorRight = 0xFF2A2A2A;
    public int centerLineColor = 0xFFD5D5D5;
    public int bgColorCenter = Color.WHITE;
    /**
     * This is a multiplier on line height, not a pixel value.
     */
    public float lineSpacing = 1.6f;
    public boolean isLabelVisible = true;
    public boolean isTranslucent = false;
    public Typeface typeface = Typeface.MONOSPACE;
    public WheelView.DividerType dividerType = WheelView.DividerType.FILL;

    /**
     * Any value other than 1, including 0 or a negative, selects the time layout.
     */
    public PickerConfig(int type) {
        // 1: 选项选择器布局，其他: 时间选择器布局
        if (type == 1) {
            layoutId = R.layout.pickerview_options;
        } else {
            layoutId = R.layout.pickerview_time;
        }
    }
}
