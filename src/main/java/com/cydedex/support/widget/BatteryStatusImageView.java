package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cydedex.data.BatteryLevel;

/**
 * A battery drawn by level code (BatteryLevel: EMPTY to FULL): an outline filled in proportion, red when
 * low or empty, green while charging, white otherwise; nothing for UNSUPPORT.
 */
public class BatteryStatusImageView extends ImageView {

    private final Paint mOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private BatteryLevel mLevel = BatteryLevel.UNSUPPORT;
    private boolean mCharging;

    public BatteryStatusImageView(Context context) {
        this(context, null);
    }

    public BatteryStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOutline.setStyle(Paint.Style.STROKE);
        mOutline.setStrokeWidth(2f);
        mOutline.setColor(Color.WHITE);
    }

    /** The device's battery_level code. */
    public void setBatteryLevel(int level) {
        mLevel = BatteryLevel.valueOf(level);
        invalidate();
    }

    public void setChargingLevelAndStatus(BatteryLevel level, boolean charging) {
        mLevel = level == null ? BatteryLevel.UNSUPPORT : level;
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLevel == BatteryLevel.UNSUPPORT || getWidth() < 6 || getHeight() < 4) {
            return;
        }
        float w = getWidth() - 4f, h = getHeight() - 2f;
        mRect.set(1f, 1f, w, h);
        canvas.drawRect(mRect, mOutline);
        canvas.drawRect(w, h / 3f, w + 3f, h * 2f / 3f, mOutline);
        float fraction = mLevel.value() / (float) BatteryLevel.FULL.value();
        if (mCharging) {
            mFill.setColor(Color.GREEN);
        } else {
            mFill.setColor(mLevel.value() <= BatteryLevel.LOW.value() ? Color.RED : Color.WHITE);
        }
        float inner = (w - 4f) * Math.max(0.1f, fraction);
        canvas.drawRect(3f, 3f, 3f + inner, h - 2f, mFill);
    }
}
