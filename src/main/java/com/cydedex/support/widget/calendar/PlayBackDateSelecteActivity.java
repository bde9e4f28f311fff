/*
 * Shows a swipeable month calendar and returns the day the user taps to the caller as a
 * SimpleDate, under the "result" extra with RESULT_OK. The launching intent may supply a date
 * list, which is handed to every card, and a start date whose year and month set the title;
 * without a start date a new SimpleDate is used. A ViewPager reuses three CalendarCard views
 * starting at page 1000. Each page change is compared with the previous index to get a slide
 * direction, and the card at position modulo three is told to slide. Cards report taps through
 * clickDate and month changes through changeDate, which rewrites the title.
 */
package com.cydedex.support.widget.calendar;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.library.base.BaseSwipeBackActivity;

import java.util.List;

public class PlayBackDateSelecteActivity extends BaseSwipeBackActivity implements CalendarCard.OnCellClickListener{


    public static final String EXTRA_DATE_LIST = "date_list";
    public static final String EXTRA_SELECT_DATE = "select_date";

	private ViewPager mViewPager;
	/**
	 * Starts equal to the pager's first page, so the first swipe to 1001 or 999 reads as RIGHT or
	 * LEFT.
	 */
	private int mCurrentIndex = 1000;
	private CalendarCard[] mShowViews;
	private CalendarViewAdapter<CalendarCard> adapter;
	/**
	 * Written by measureDirection and reset to NO_SILDE at the end of every updateCalendarView.
	 */
	private SildeDirection mDirection = SildeDirection.NO_SILDE;

     protected SimpleDate mSelectDate = null;

     protected List<SimpleDate>  mDateList = null;

	enum SildeDirection {
		RIGHT,
		LEFT,
		NO_SILDE;
	}

     public String[] monthName;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_calendar);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_DATE_LIST))
        {
            // Stays null when the extra is absent, and that null is still passed to each card's
            // setDates.
            mDateList = (List<SimpleDate>) intent.getSerializableExtra(EXTRA_DATE_LIST);
        }

        if (intent != null && intent.hasExtra(EXTRA_SELECT_DATE))
        {
            mSelectDate = (SimpleDate) getSerializeFromExtra(EXTRA_SELECT_DATE);
        }

        // Covers a missing extra or a null read, so setTitleFormat below always gets a year and
        // month.
        if (mSelectDate == null)
        {
            mSelectDate = new SimpleDate();
        }

        // Must load before setTitleFormat, which indexes it with month - 1, so months are taken as
        // 1 to 12.
        monthName = getResources().getStringArray(R.array.twelve_month);

        setTitleFormat(mSelectDate.year(),mSelectDate.month());

        initView();
    }

    private void initView()
    {
        mViewPager = findViewById(R.id.vp_calendar);

        // Only three cards exist; the page position modulo three picks which one is told to slide.
        CalendarCard[] views = new CalendarCard[3];
        for (int i = 0; i < 3; i++)
        {
            views[i] = new CalendarCard(this, this);
            views[i].setDates(mDateList);
        }

        adapter = new CalendarViewAdapter<CalendarCard>(views);
        mViewPager.setAdapter(adapter);
        // Matches mCurrentIndex and leaves room to swipe both ways; 1000 % 3 = 1, so the card at
        // index 1 answers to the first page.
        mViewPager.setCurrentItem(1000);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Direction is measured first because updateCalendarView reads it and then clears
                // it.
                measureDirection(position);
                updateCalendarView(position);

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }


    @Override
    public void clickDate(CustomDate date)
    {
        SimpleDate selectDate = SimpleDate.fromYMD(date.getYear(), date.getMonth(), date.getDay());

        Intent intent = new Intent();
        intent.putExtra("result", selectDate);
        setResult(RESULT_OK, intent);
        // The activity closes on the first tapped day, so only one date is ever returned.
        finish();
    }

    @Override
    public void changeDate(CustomDate date) {

        setTitleFormat(date.year,date.month);
    }

	/**
	 * 计算方向
	 */
	private void measureDirection(int position) {

		// Example: moving from 1000 to 1001 gives RIGHT; an equal position leaves mDirection as it
		// was, which is NO_SILDE after the last update.
		if (position > mCurrentIndex) {
			mDirection = SildeDirection.RIGHT;

		} else if (position < mCurrentIndex) {
			mDirection = SildeDirection.LEFT;
		}
		mCurrentIndex = position;
	}

	/**
	 * 更新日历视图
	 */
	private void updateCalendarView(int position) {
		mShowViews = adapter.getAllItems();

		if (mDirection == SildeDirection.RIGHT){
			// Example: position 1001 gives 1001 % 3 = 2, so views[2] gets rightSlide.
			mShowViews[position % mShowViews.length].rightSlide();
		} else if (mDirection == SildeDirection.LEFT){
			mShowViews[position % mShowViews.length].leftSlide();
		}
		mDirection = SildeDirection.NO_SILDE;
	}

    /*
     * set the format of the date in title
     */
    private void setTitleFormat(int year, int month) {

        // Chinese puts the year and its suffix string before the month name; other languages show
        // "Month Year".
        if(CydedexApp.getLanguageCode().equalsIgnoreCase("zh")){
            setTitle(year + getString(R.string.year) + monthName[month-1]);
        }else{
            setTitle(monthName[month-1] + " " + year);
        }

    }

}
