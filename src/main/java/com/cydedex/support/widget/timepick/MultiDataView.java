package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Three wheels put into a container, starting at today: month (0..11), day (0-based, as many as the
 * month has) and year. Each turn tells the listener the whole date.
 */
public class MultiDataView {

    public interface OnSelectListener {
        void onDatePicked(int month, int day, int year);
    }

    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final NumberPicker yearPicker;
    private OnSelectListener listener;

    public MultiDataView(Context context, ViewGroup container) {
        Calendar today = Calendar.getInstance();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        monthPicker = picker(context, row, 0, 11);
        monthPicker.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths(), 12));
        dayPicker = picker(context, row, 0, 30);
        dayPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.valueOf(value + 1);
            }
        });
        int year = today.get(Calendar.YEAR);
        yearPicker = picker(context, row, year - 100, year + 20);
        monthPicker.setValue(today.get(Calendar.MONTH));
        yearPicker.setValue(year);
        updateDays();
        dayPicker.setValue(today.get(Calendar.DAY_OF_MONTH) - 1);
        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private NumberPicker picker(Context context, LinearLayout row, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                if (p != dayPicker) {
                    updateDays();
                }
                if (listener != null) {
                    listener.onDatePicked(monthPicker.getValue(), dayPicker.getValue(), yearPicker.getValue());
                }
            }
        });
        row.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /** Limits the day wheel to the days of the chosen month. */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(yearPicker.getValue(), monthPicker.getValue(), 1);
        dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
    }

    public void setSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }
}
