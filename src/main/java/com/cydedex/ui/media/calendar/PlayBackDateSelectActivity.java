package com.cydedex.ui.media.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.library.base.BaseActivity;

import java.io.Serializable;
import java.util.List;

import calendarutil.CalendarDay;

/**
 * Month calendar for SD-card playback. The days that hold records (extra_date_list, or else asked
 * of the device_item on extra_channel) are marked, days after the device's today
 * (extra_device_time) cannot be reached. A tapped day goes back as
 * extra_result_date with RESULT_OK, together with the date list.
 */
public class PlayBackDateSelectActivity extends BaseActivity implements CalendarCard.DateSelectionListener, View.OnClickListener {
    private CalendarCard calendarCard;
    private TextView monthText;
    private List<CalendarDate> dateList;
    private String[] monthNames;

    @Override
    @SuppressWarnings("unchecked")
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_playback_date_select);
        monthNames = getResources().getStringArray(AppResources.array.twelve_month);
        monthText = findViewById(AppResources.id.tv_month);
        findViewById(AppResources.id.iv_pre_month).setOnClickListener(this);
        findViewById(AppResources.id.iv_next_month).setOnClickListener(this);

        CalendarDate deviceTime = (CalendarDate) getSerializeFromExtra("extra_device_time");
        if (deviceTime == null) {
            deviceTime = new CalendarDate(System.currentTimeMillis());
        }
        dateList = (List<CalendarDate>) getIntent().getSerializableExtra("extra_date_list");
        calendarCard = new CalendarCard(this, deviceTime, this);
        calendarCard.setDates(dateList);
        ((FrameLayout) findViewById(AppResources.id.fl_calendar)).addView(calendarCard);
        DeviceItem device = (DeviceItem) getSerializeFromExtra("device_item");
        if (dateList == null && device != null) {
            queryRecordDates(device, getIntent().getIntExtra("extra_channel", 0), deviceTime);
        }
    }

    /**
     * Asks the device, through a playback player of its own that is released with the answer,
     * which days of the year up to today hold records.
     */
    private void queryRecordDates(DeviceItem device, int channel, CalendarDate today) {
        final DevicePlayer player = new DevicePlayer(device, 1, channel);
        player.create(null);
        CalendarDate start = CalendarDate.fromYMD(today.year() - 1, today.month(), today.day());
        boolean asked = player.queryRecordDates(start, today, new DevicePlayer.RecordDateCallback() {
            @Override
            public void onRecordDates(List<CalendarDate> dates, String reason) {
                player.destroy();
                if (reason == null && dates != null && !isFinishing()) {
                    dateList = dates;
                    calendarCard.setDates(dateList);
                    calendarCard.invalidate();
                }
            }
        });
        if (!asked) {
            player.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.id.iv_pre_month) {
            calendarCard.previousMonth();
        } else if (v.getId() == AppResources.id.iv_next_month) {
            calendarCard.nextMonth();
        }
    }

    @Override
    public void onMonthChanged(CalendarDay date) {
        if (monthText != null) {
            monthText.setText(monthNames[date.getMonth() - 1] + " " + date.getYear());
        }
    }

    @Override
    public void onDayClicked(CalendarDay date) {
        Intent intent = new Intent();
        intent.putExtra("extra_result_date", CalendarDate.fromYMD(date.year, date.month, date.day));
        if (dateList != null) {
            intent.putExtra("extra_date_list", (Serializable) dateList);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
