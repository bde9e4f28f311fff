package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Three wheels put into a container: hour (0..11), minute (0..59) and section (0 AM, 1 PM). Each turn of
 * a wheel tells the listener the whole time.
 */
public class MultiTimeView {

    public interface OnSelectListener {
        void onDatePicked(int hour, int minute, int section);
    }

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker sectionPicker;
    private OnSelectListener listener;

    public MultiTimeView(Context context, ViewGroup container) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hourPicker = picker(context, row, 0, 11, null);
        minutePicker = picker(context, row, 0, 59, null);
        sectionPicker = picker(context, row, 0, 1, new String[]{"AM", "PM"});
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.valueOf(value == 0 ? 12 : value);
            }
        });
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(java.util.Locale.US, "%02d", value);
            }
        });
        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private NumberPicker picker(Context context, LinearLayout row, int min, int max, String[] names) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        if (names != null) {
            picker.setDisplayedValues(names);
        }
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                if (listener != null) {
                    listener.onDatePicked(hourPicker.getValue(), minutePicker.getValue(), sectionPicker.getValue());
                }
            }
        });
        row.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    public void setSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setDefaultValue_hour(int hour) {
        hourPicker.setValue(hour);
    }

    public void setDefaultValue_min(int minute) {
        minutePicker.setValue(minute);
    }

    public void setDefaultValue_section(int section) {
        sectionPicker.setValue(section);
    }
}
