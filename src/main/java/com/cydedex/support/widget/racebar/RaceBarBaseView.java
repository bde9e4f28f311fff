/*
 * Abstract base for scrollable bar charts whose integer values are keyed by timestamp. The
 * constructor reads RaceBar style attributes, sizes each column from the screen width and the view
 * height from a fixed share of the screen height, then prepares the shared paints. Callers then
 * pass a bean, or pivot data converted into one, to initValue. initValue sets the view width and
 * either animates the bean's properties up from zero or shows them at once. Both paths leave one
 * bean in mDataSeries and invalidate, and onDraw hands the drawing to the subclass's drawRect,
 * which reads the shared geometry fields and getBarTopValue.
 */
package com.cydedex.support.widget.racebar;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.cydedex.R;
import com.cydedex.data.PivotData;
import com.cydedex.data.device.DeviceBaseBean;
import com.cydedex.ui.sensor.temperature.TempBaseFragment;
import com.cydedex.ui.sensor.temperature.TemperatureBaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.CommonUtils;
import app.util2.DisplayUtil;

public abstract class RaceBarBaseView extends View
{
    //自定義常量
    public static final int VIEW_TYPE_TEMP_DAY   = 1;           //日溫度
    public static final int VIEW_TYPE_TEMP_MONTH = 2;           //月溫度
    public static final int VIEW_TYPE_HUMID_DAY   = 3;           //日濕度
    public static final int VIEW_TYPE_HUMID_MONTH = 4;           //月濕度
    public static final int TEMP_DEGREE_MIN  = -45;
    public static final int TEMP_DEGREE_MAX  = 85;
    /**
     * Sentinel that the three getTemp*Value lookups return when the timestamp has no entry or maps
     * to null.
     */
    public static final int NA_TEMP          = -1000;
    /**
     * Fraction of screen height used for layoutHeight, viewHeight and the bar baseline yPoint, so
     * the baseline sits at the view's bottom edge apart from int truncation of the height.
     */
    public static final double HEIGHT_RADIO = 0.38461538461538464;
    //Attribute属性
    protected int barTopColor = 0xc000a8e2;
    protected int barBottomColor = 0xc067e1ff;
    protected int barBgColor = 0xefeff4;
    protected int timeAxisColor = 0xffbdbdbd;
    protected int dashLineColor = 0xffbdbdbd;
    protected int textColor =0xff000000;
    protected int pointLineColor = 0xffbdbdbd;
    protected int pointMaxLineColor = 0xffbdbdbd;
    protected int pointMinLineColor = 0xffbdbdbd;
    /**
     * Applied to paintDataShader and paintBarBg in initPaint on the 0-255 scale, so 180 is about
     * 71% opaque.
     */
    protected int alpha = 180;
    protected int numPerScreen = 5;
    protected int raceWidth = 0;//每列所占的宽度
    protected int barWidth = 0;//柱形所占的宽度
    protected int space = 0; //相邻柱形之间的距离
    protected int pointRadius = 10;//point外圆半径
    protected int innerPointRadius = 6;//point内圆半径
    protected int valueMarginBottom = 20;//柱形value距离柱形top值
    protected int minValueMarginTop = 70;//minValue距离axis的距离
    protected int dashLineHeight = 20;//虚线高度
    protected int dashLineWidth = 2;//虚线宽度
    protected int pointLineWidth = 5;//圆点线宽
    protected int defaultTopBottomPadding = 56;

    protected int widthBorder = 5;      //左右边距
    protected int layoutWidth = 0;
    protected int layoutHeight = 0;
    /**
     * Set by initValue; x of the first bar, from which drawRect offsets every column.
     */
    protected float startPoint = 0;     //开始画柱形的点的X
    protected float yPoint = 0;         //柱形底部的Y基准位置
    /**
     * Stays 0 until initValue runs, so onMeasure reports zero width before any data is set.
     */
    protected float viewWidth = 0;          //view宽度
    protected float viewHeight = 0;          //view高度
    protected String tipsNoData;
    //Paint相关
    protected Paint paintTimeAxis = new Paint();
    protected Paint paintPointline = new Paint();
    protected Paint paintDataValue = new Paint();
    protected Paint paintDataShader = new Paint();
    protected Paint paintDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint paintMaxDataLine = new Paint();
    protected Paint paintMinDataLine = new Paint();
    protected Paint paintBarBg = new Paint();
    protected Paint paintCircle = new Paint();
    //数据相关
    protected List<DeviceBaseBean> mDataSeries = new ArrayList<>();
    protected PointF mStartXy, mMinStartXy;
    protected TemperatureBaseFragment.TemperatureUnit mUnitType;
    /**
     * Kept so a later initValue can cancel a running animation before it starts another or shows
     * static data.
     */
    private ObjectAnimator mAnimator = null;


    /**
     * Called at the end of the base constructor, before any subclass field initializer or
     * constructor body runs, so overrides may rely only on fields set here; raceWidth is already
     * computed by then.
     */
    protected abstract void setBarWidth();      //设置柱形的宽度
    protected abstract void drawRect(Canvas canvas);          //绘制柱形
    /**
     * Maps a value to a y pixel; canvas y grows downward, so larger values must give smaller
     * results.
     */
    protected abstract float getBarTopValue(double curValue);       //根据数值计算柱形顶部的Y坐标

    /**
     * Delegates to the three-argument constructor with no attributes, so the declared defaults
     * apply.
     */
    public RaceBarBaseView(Context context) {
        this(context, null);
    }

    public RaceBarBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each attribute falls back to its field default when absent; dimensions come back as whole
     * pixel offsets.
     */
    public RaceBarBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.RaceBar);
        barTopColor = array.getColor(R.styleable.RaceBar_color_bar_top, barTopColor);
        barBottomColor = array.getColor(R.styleable.RaceBar_color_bar_bottom, barBottomColor);
        barBgColor = array.getColor(R.styleable.RaceBar_color_bar_bg, barBgColor);
        timeAxisColor = array.getColor(R.styleable.RaceBar_color_time_axis, timeAxisColor);
        dashLineColor = array.getColor(R.styleable.RaceBar_color_dash_line, dashLineColor);
        textColor = array.getColor(R.styleable.RaceBar_color_text, textColor);
        tipsNoData = array.getString(R.styleable.RaceBar_text_tips_no_data);

        numPerScreen = array.getInteger(R.styleable.RaceBar_number_bar_per_screen, numPerScreen);
        pointLineColor = array.getColor(R.styleable.RaceBar_color_point_to_point_line, pointLineColor);
        pointMaxLineColor = array.getColor(R.styleable.RaceBar_color_point_to_point_max_line, pointMaxLineColor);
        pointMinLineColor = array.getColor(R.styleable.RaceBar_color_point_to_point_min_line, pointMinLineColor);

        pointRadius = array.getDimensionPixelOffset(R.styleable.RaceBar_point_radius, pointRadius);
        valueMarginBottom = array.getDimensionPixelOffset(R.styleable.RaceBar_value_margin_bottom, valueMarginBottom);
        minValueMarginTop = array.getDimensionPixelOffset(R.styleable.RaceBar_min_value_margin_top, minValueMarginTop);
        dashLineHeight = array.getDimensionPixelOffset(R.styleable.RaceBar_dash_line_height, dashLineHeight);
        dashLineWidth = array.getDimensionPixelOffset(R.styleable.RaceBar_dash_line_width, dashLineWidth);
        pointLineWidth = array.getDimensionPixelOffset(R.styleable.RaceBar_point_line_width, pointLineWidth);
        defaultTopBottomPadding = array.getDimensionPixelOffset(R.styleable.RaceBar_default_top_bottom_padding, defaultTopBottomPadding);
        array.recycle();

        // Computed after both inputs are read, so it follows styled values; with the defaults, 10
        // - 5 gives 5, replacing the initial 6.
        innerPointRadius = pointRadius - pointLineWidth;

        //获取屏幕宽度
        layoutWidth = DisplayUtil.getScreenWidth(getContext());
        int screenHeight = DisplayUtil.getScreenHeight(getContext());
        //计算每列view所占据的宽度
        raceWidth = layoutWidth / numPerScreen;
        //计算柱状图所占的比例
        barWidth = raceWidth / 2;
        //计算相邻柱状图之间的间隔
        space = 0;
        // Replaces the default of 5 with a dimension resource, so the side margin follows the
        // resource's density.
        widthBorder = getResources().getDimensionPixelOffset(R.dimen.x10);
        // Height ignores measure specs and styled padding: it is a fixed share of the screen
        // height, truncated to int for both layoutHeight and viewHeight.
        viewHeight = layoutHeight = (int) (screenHeight * HEIGHT_RADIO);
        yPoint = (float) (screenHeight * HEIGHT_RADIO);

        mStartXy = new PointF();
        mMinStartXy = new PointF();
        // initPaint must follow attribute loading because it copies the loaded colors and widths
        // into the paints; setBarWidth runs last so that it sees raceWidth.
        initPaint();
        setBarWidth();
    }

    //初始化头部Paint
    protected void initPaint(){
        //initPaint
        paintTimeAxis.setColor(timeAxisColor);
        paintTimeAxis.setStyle(Paint.Style.FILL);
        paintTimeAxis.setAntiAlias(true);
        paintTimeAxis.setStrokeWidth(1.0f);
        paintTimeAxis.setTextSize(getResources().getDimension(R.dimen.text_size_24));

        paintDataValue.setColor(textColor);
        paintDataValue.setStyle(Paint.Style.FILL);
        paintDataValue.setAntiAlias(true);
        paintDataValue.setTextSize(getResources().getDimension(R.dimen.text_size_30));

        paintDataShader.setStyle(Paint.Style.FILL);
        paintDataShader.setStrokeWidth(3);
        // No color is set here; RaceBarView installs a LinearGradient shader on this paint for
        // each bar before drawing.
        paintDataShader.setAlpha(alpha);
        paintDataShader.setAntiAlias(true);

        paintDashLine.setStyle(Paint.Style.STROKE);
        paintDashLine.setColor(dashLineColor);
        paintDashLine.setStrokeWidth(dashLineWidth);
        // Dash and gap are each dashLineHeight px long, e.g. 20 px on and 20 px off, with a phase
        // offset of 1 px.
        PathEffect effects = new DashPathEffect(new float[] { dashLineHeight, dashLineHeight }, 1);
        paintDashLine.setPathEffect(effects);

        paintPointline.setColor(pointLineColor);
        paintPointline.setStyle(Paint.Style.FILL);
        paintPointline.setAntiAlias(true);
        paintPointline.setStrokeWidth(pointLineWidth);

        paintMaxDataLine.setColor(pointMaxLineColor);
        paintMaxDataLine.setStyle(Paint.Style.FILL);
        paintMaxDataLine.setAntiAlias(true);
        paintMaxDataLine.setStrokeWidth(pointLineWidth);

        paintMinDataLine.setColor(pointMinLineColor);
        paintMinDataLine.setStyle(Paint.Style.FILL);
        paintMinDataLine.setAntiAlias(true);
        paintMinDataLine.setStrokeWidth(pointLineWidth);

        paintBarBg.setColor(barBgColor);
        paintBarBg.setStrokeWidth(3);
        // setColor also sets the alpha byte, so setAlpha has to come after it. The default
        // barBgColor has a zero alpha byte and would draw invisibly without this call.
        paintBarBg.setAlpha(alpha);
        paintBarBg.setAntiAlias(true);

        paintCircle.setColor(pointLineColor);
        paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        paintCircle.setAntiAlias(true);
        paintCircle.setStrokeWidth(pointLineWidth);
    }

    /**
     * 获取view的viewHeight值
     */
    public float getViewHeight() {
        return viewHeight;
    }

    /**
     * 获取layoutWidth的值
     */
    public int getLayoutWidth(){
        return layoutWidth;
    }

    /**
     * 获取layoutHeight的值
     */
    public int getLayoutHeight(){
        return layoutHeight;
    }

    /**
     * 得到当前view的width的值
     */
    public float getViewWidth() {
        return viewWidth;
    }

    /**
     * 设置Bar数据
     *
     * @param unitType      temp unit degree or fahrenheit(C or F)
     */
    public void initValue(int lsize, DeviceBaseBean bean, TemperatureBaseFragment.TemperatureUnit unitType, int type){
        // For example, 7 columns of 216 px with widthBorder 20 give 7 * 216 + 40 = 1552 px.
        viewWidth = lsize * raceWidth + 2 * widthBorder;//设置view的宽度
        // raceWidth / 3 is integer division, so 216 px columns and a border of 20 give 20 + 72 =
        // 92 px.
        startPoint = widthBorder + raceWidth / 3;//获取第一个柱形的初始x位置
        mUnitType = unitType;

        // Day temperature and both humidity types animate; VIEW_TYPE_TEMP_MONTH and any other type
        // value take the static branch.
        if (type == VIEW_TYPE_TEMP_DAY || type == VIEW_TYPE_HUMID_DAY || type == VIEW_TYPE_HUMID_MONTH) {
            // Rebuilt on every call from that call's bean, replacing any animation still running.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mAnimator = getAnimation(bean);

            // Bars grow from zero over 3 s, quickly at first and then slowing down.
            mAnimator.setDuration(3000);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.start();
        } else {
            // Cancelling first keeps later frames of a running animation from replacing the bean
            // set below.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            mDataSeries.clear();
            mDataSeries.add(bean);
            invalidate();
        }
    }

    /**
     * Shortcut that always passes the DEGREE unit.
     */
    public void initData(int size, DeviceBaseBean bean,int type) {
        initValue(size, bean, TemperatureBaseFragment.TemperatureUnit.DEGREE, type);
    }

    /** The older pivot pages' series: value, maxValue, minValue, dateTime and data stand in properties, attributes, extras, tags and items. */
    public void initValue(int lsize, PivotData data, TempBaseFragment.UnitType unitType, int type) {
        DeviceBaseBean bean = new DeviceBaseBean();
        bean.setProperties(data.getValue());
        bean.getAttributes().putAll(data.getMaxValue());
        bean.getExtras().putAll(data.getMinValue());
        bean.setTagList(data.getDateTime());
        bean.setItemList(data.getData());
        // Any unit other than FAHRENHEIT, DEGREE included, maps to TemperatureUnit.DEGREE.
        initValue(lsize, bean, unitType == TempBaseFragment.UnitType.FAHRENHEIT ? TemperatureBaseFragment.TemperatureUnit.FAHRENHEIT : TemperatureBaseFragment.TemperatureUnit.DEGREE, type);
    }

    public void initData(int size, PivotData data, int type) {
        initValue(size, data, TempBaseFragment.UnitType.DEGREE, type);
    }

    /**
     * 绘制该view
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All bar drawing lives in the subclass's drawRect; the base class draws nothing of its
        // own.
        drawRect(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overwrites what super measured with the stored size, so parent constraints have no
        // effect; the int casts drop any fraction.
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    /**
     * 动画每一帧的数据刷新
     */
    private void animateApply(RaceBarBaseView view, DeviceBaseBean value) {
        view.mDataSeries.clear();
        view.mDataSeries.add(value);
        view.invalidate();
    }

    /**
     * Builds an animator from a zero-valued copy of bean to bean itself, using a Property bound to
     * this view and an evaluator that interpolates only the properties map.
     */
    private ObjectAnimator getAnimation(final DeviceBaseBean bean) {
        // The start bean shares the end bean's tag and item lists, but every property key is set
        // to 0, so each bar starts from the 0% position.
        DeviceBaseBean from = new DeviceBaseBean();
        from.setTagList(bean.getTagList());
        from.setItemList(bean.getItemList());
        final Map<Long, Integer> properties = bean.getProperties();
        Map<Long, Integer> newProperties = new HashMap<>();
        for (Long key : properties.keySet()) {
            newProperties.put(key, 0);
        }
        from.setProperties(newProperties);
        // The getter returns null but is not consulted, because both start and end values are
        // supplied; set pushes each evaluated frame into the view.
        return ObjectAnimator.ofObject(this, new Property<RaceBarBaseView, DeviceBaseBean>(DeviceBaseBean.class, "PivotData") {
            @Override
            public DeviceBaseBean get(RaceBarBaseView object) {
                return null;
            }

            @Override
            public void set(RaceBarBaseView object, DeviceBaseBean value) {
                animateApply(object, value);
            }
        }, new TypeEvaluator<DeviceBaseBean>() {
            @Override
            public DeviceBaseBean evaluate(float fraction, DeviceBaseBean startValue, DeviceBaseBean endValue) {
                // A fresh bean is built for each frame. Item list, tag list and flags come from
                // the start bean, and only properties are interpolated, so attributes and extras
                // are not copied from the end bean into frames.
                DeviceBaseBean deviceBaseBean = new DeviceBaseBean();
                deviceBaseBean.setItemList(startValue.getItemList());
                Map<Long, Integer> startProperties = startValue.getProperties();
                Map<Long, Integer> endProperties = endValue.getProperties();
                Map<Long, Integer> properties = new HashMap<>();
                for (Long key : startProperties.keySet()) {
                    // Math.round rounds to nearest for both signs, e.g. 0 to 37 at fraction 0.5:
                    // 18.5 rounds to 19. Keys come from the start map, which was built from the end
                    // bean's keys. A null value in either map throws on unboxing.
                    properties.put(key, Math.round(startProperties.get(key) + (endProperties.get(key) - startProperties.get(key)) * fraction));
                }
                deviceBaseBean.setProperties(properties);
                deviceBaseBean.setTagList(startValue.getTagList());
                deviceBaseBean.setFlags(startValue.getFlags());
                return deviceBaseBean;
            }
        }, from, bean);
    }

    /**
     * 获取指定TEXT的显示宽度
     */
    public int getTextWidth(Paint paint, String str) {
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    /**
     * 根据当前请求得到想要的temp值信息
     */
    protected int getTempValue(DeviceBaseBean bean, long deviceTime) {
        if (bean.getProperties().get(deviceTime) == null) {
            return NA_TEMP;
        }
        return (Integer) bean.getProperties().get(deviceTime);
    }

    /**
     * The same lookup against attributes, where the pivot overload of initValue stores the max
     * values.
     */
    protected int getTempMaxValue(DeviceBaseBean bean, long deviceTime) {
        if (bean.getAttributes().get(deviceTime) == null) {
            return NA_TEMP;
        }
        return (Integer) bean.getAttributes().get(deviceTime);
    }

    /**
     * The same lookup against extras, where the pivot overload of initValue stores the min values.
     */
    protected int getTempMinValue(DeviceBaseBean bean, long deviceTime) {
        if (bean.getExtras().get(deviceTime) == null) {
            return NA_TEMP;
        }
        return (Integer) bean.getExtras().get(deviceTime);
    }

    /**
     * In Celsius mode the number is used as it is, followed by U+2103. Only in Fahrenheit mode is
     * it converted through CommonUtils and followed by U+2109. A null mUnitType, as before any
     * initValue call, takes the Celsius branch.
     */
    protected String getTempStringValue(int temp) {
        String sRet = "";

        if (mUnitType == TemperatureBaseFragment.TemperatureUnit.FAHRENHEIT) {
            sRet =  CommonUtils.celsiusToFahrenheit(temp) + "\u2109";
        } else {
            sRet =  temp + "\u2103";
        }

        return sRet;
    }

}
