/*
 * Shows one setpoint as a title, a number and a unit, between increase and decrease image buttons.
 * A tap or a long-press repeat reads the number currently shown, adds or subtracts one, and hands
 * that candidate to the listener without changing the display, so the listener decides whether to
 * call setTemp. While the display shows "--" from setLine, a step posts EventMsg(404) instead of
 * calling the listener. setLeftEnable and setRightEnable map to the decrease and increase buttons.
 */
package com.cydedex.support.widget.thermostat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.thermostat.schedule.LongClickImageView;

import app.util2.ToastUtils;

/**
 * @Description 自定义view
 *              恒温器
 */
public class SingleView extends LinearLayout  implements View.OnClickListener
{
    private TextView mTv_Title ;
    private TextView mTv_Temp ;
    private TextView mTv_Unit ;
    private LongClickImageView mIv_increse;
    private LongClickImageView mIv_decrese;
    private RelativeLayout mRl_ctrl;
    /**
     * Holds the last candidate or set value; getTemp reads the text instead of this field.
     */
    private int int_temp;
    /**
     * Must be set before the first step, since the step methods call it without a null check.
     */
    SingleView.OnClickListener Listener;
    public SingleView(Context context)
    {
        this(context, null);
    }

    public SingleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SingleView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init()
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.thermosterat_block_view, this);
        mTv_Title = view.findViewById(R.id.mTv_Title);
        mTv_Temp = view.findViewById(R.id.mTv_Temp);
        mTv_Unit = view.findViewById(R.id.mTv_Unit);
        mIv_increse = view.findViewById(R.id.mIv_increse);
        mIv_decrese = view.findViewById(R.id.mIv_decress);
        mRl_ctrl = view.findViewById(R.id.mRl_ctrl);

        mIv_increse .setOnClickListener( this );
        mIv_decrese .setOnClickListener( this );

        // LongClick type 1 repeats increase and type 0 repeats decrease.
        mIv_increse .setLongClickRepeatListener( new LongClick(1),50L);
        mIv_decrese .setLongClickRepeatListener( new LongClick(0),50L);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.mIv_increse:
                IncreseTemp();
                break;
            case R.id.mIv_decress:
                DecreseTemp();
                break;
        }
    }

    /**
     * @Description 单击减温
     */
    public void DecreseTemp()
    {
        // "--" marks an unavailable value, so the step becomes an event and no candidate is
        // produced.
        if(mTv_Temp.getText().toString().trim().toString().contentEquals("--")){
            EventMsgUtils.postEventMsg(new EventMsg(404));
        }else {
            // Example: "72" shown gives 71 to the listener; the display still reads 72 until the
            // listener calls setTemp.
            int_temp = Integer.parseInt(mTv_Temp.getText().toString().trim()) - 1;
            Listener.onDecrese(int_temp);
        }
    }

    /**
     * @Description  单击加温
     */
    public void IncreseTemp()
    {
        if(mTv_Temp.getText().toString().trim().toString().contentEquals("--")) {
            EventMsgUtils.postEventMsg(new EventMsg(404));
        } else {
            int_temp = Integer.parseInt(mTv_Temp.getText().toString().trim()) + 1;
            Listener.onIncrese(int_temp);
        }
    }



    private class LongClick implements LongClickImageView.RepeatListener
    {
        private int type;
        public LongClick(int type)
        {
            this.type=type;
        }

        @Override
        public void repeatAction()
        {
            // Type 0 decreases; any other value increases.
            if(type == 0) {
                DecreseTemp();
            } else {
                IncreseTemp();
            }
        }
    }

    /**
     * Greys or whitens all text and the control background and toggles both buttons, unlike
     * setLeftEnable and setRightEnable, which toggle one button without recoloring.
     */
    public void setEnable( boolean enabled )
    {
        if( enabled ) {
            mTv_Title.setTextColor( ToastUtils.getColor(R.color.white) );
            mTv_Temp.setTextColor( ToastUtils.getColor(R.color.white) );
            mTv_Unit.setTextColor( ToastUtils.getColor(R.color.white) );
            mIv_increse.setEnabled( true );
            mIv_decrese.setEnabled( true );
            mRl_ctrl.setBackgroundResource( R.drawable.bg_shape_thermostat_ctrl_enable );
        } else {
            mTv_Title.setTextColor( ToastUtils.getColor(R.color.color_thermostat_mode_gray) );
            mTv_Temp.setTextColor( ToastUtils.getColor(R.color.color_thermostat_mode_gray) );
            mTv_Unit.setTextColor( ToastUtils.getColor(R.color.color_thermostat_mode_gray) );
            mIv_increse.setEnabled( false );
            mIv_decrese.setEnabled( false );
            mRl_ctrl.setBackgroundResource( R.drawable.bg_shape_thermostat_ctrl_unable );
        }
        invalidate();
    }

    public void setLeftEnable( boolean enabled )
    {
        mIv_decrese.setEnabled( enabled );
    }

    public void setRightEnable( boolean enabled )
    {
        mIv_increse.setEnabled( enabled );
    }

    /**
     * After this, getTemp returns 0 and both steps post the 404 event.
     */
    public void setLine()
    {
        mTv_Temp.setText( "--" );
        mTv_Unit.setVisibility( View.GONE );
        invalidate();
    }

    /**
     * Makes the unit visible again after setLine hid it.
     */
    public void setTemp( int temp )
    {
        int_temp = temp;
        mTv_Temp.setText( temp +"" );
        mTv_Unit.setVisibility( View.VISIBLE );
        invalidate();
    }

    /**
     * Returns 0 for "--"; here the text is compared untrimmed, while the step methods trim before
     * comparing.
     */
    public int getTemp()
    {
        if( mTv_Temp.getText().toString().contentEquals( "--" ) ) {
            return 0;
        } else {
            return Integer.parseInt( mTv_Temp.getText().toString().trim() );
        }
    }

    public void setTitle(String title)
    {
        mTv_Title.setText( title );
        invalidate();
    }

    interface OnClickListener
    {
         void onIncrese(int temp);
         void onDecrese(int temp);
    }
    public void setChangeListener(SingleView.OnClickListener listener)
    {
        Listener = listener;
    }

    /**
     * Returns the title view.
     */
    public TextView getTvDec()
    {
        return mTv_Title;
    }

    public TextView getTempNum()
    {
        return mTv_Temp;
    }

    public TextView getTempUnit()
    {
        return mTv_Unit;
    }

    public LongClickImageView getAddBtn()
    {
        return mIv_increse;
    }

    public LongClickImageView getMinusBtn()
    {
        return mIv_decrese;
    }

    public RelativeLayout getBorder()
    {
        return mRl_ctrl;
    }

}
