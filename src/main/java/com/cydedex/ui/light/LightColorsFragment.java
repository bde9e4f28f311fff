/*
 * Keeps one shared HSV triple in step with the selected template circle and with the hue ring,
 * saturation wheel and brightness bar. When the view is built, analysisColor reads the host
 * DeviceItem's JSON template list into the circles and picks the selected circle from its 1-based
 * template id. initView then loads that circle's HSV into the controls. After that, each control
 * callback changes one HSV component, repaints the selected circle and rewrites DeviceItem.rgb.
 * The host activity is cast both to LightOptionActivity and to OnHeadlineSelectedListener, so it
 * has to be both.
 */
package com.cydedex.ui.light;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AnimationUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.CustomCircleView;
import com.cydedex.support.widget.LightSwitcherView;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.lightcolor.ColorPicker;
import com.cydedex.support.widget.lightcolor.LoopView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick one of six color templates and adjust its hue, saturation and brightness.
 * Each change is written into the host's DeviceItem as an "r,g,b" string, and the host is told
 * through mCallback.
 */
@SuppressLint("ValidFragment")
public class LightColorsFragment extends BaseFragment implements View.OnClickListener, LoopView.motionAction_up_listener,
        BrightnessBar.OnBrightnessChangedListener, ColorPicker.OnColorPickerChangedListener {

    /**
     * Values written to DeviceItem.light_switch; analysisColor treats any stored value other than
     * SWITCH_STATE_OFF as on, and SWITCH_STATE_ON is also the code passed to the host after color
     * changes.
     */
    public static final int SWITCH_STATE_ON = 1;
    public static final int SWITCH_STATE_OFF = 2;
    private LightSwitcherView mLightSwitcher;
    private CustomCircleView mCustomView1;
    private CustomCircleView mCustomView2;
    private CustomCircleView mCustomView3;
    private CustomCircleView mCustomView4;
    private CustomCircleView mCustomView5;
    private CustomCircleView mCustomView6;
    /**
     * Points at whichever of the six circles is current; every hue, saturation and brightness edit
     * repaints this circle only.
     */
    private CustomCircleView mSelectCustom;

    private ColorPicker picker;
    private BrightnessBar mBrightnessBar;
    private LoopView wheel;

    private TextView mTvBrightness;
    private TextView mTvLightName;

    /**
     * ARGB color of the selected circle, rebuilt from mHSVColor after each edit and split into
     * r,g,b for DeviceItem.rgb.
     */
    private int mColor;
    /**
     * Shared {hue, saturation, value} array that all three controls edit in place; hue is in
     * degrees and the other two run from 0 to 1.
     */
    private float[] mHSVColor = new float[]{0f, 1f, 1f};
    private float mBrightness;

    // 提示布局
    private View mContentView;
    private PopupWindow mPopupWindow;
    private TextView mPopupValueText;

    /**
     * Static, so the chosen index (0 to 5) survives into any later instance of this fragment in
     * the same process; -1 means no circle has been chosen yet.
     */
    public static int mSelectCustomIndex = -1;

    /**
     * Returns a fresh instance with no arguments; all state comes from the host's DeviceItem once
     * the view is built.
     */
    public static LightColorsFragment getInstance() {
        return new LightColorsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast at attach time, so every later mCallback call can assume a non-null
            // listener.
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_light_colors, container, false);
        initView(view);
        return view;
    }

    /**
     * The order matters: listeners are wired first, analysisColor then fills the circles and may
     * set mSelectCustom, and only after that are the controls seeded from the selected circle's
     * color.
     */
    public void initView(View view) {
        initButtons(view);
        picker.setOnColorPickerChangedListener(this);
        wheel.setListener(new LoopView.OnItemSelectedListener() {
                              @Override
                              public void onItemSelected(int index, boolean isShowPopupWin) {
                                  // Index 0 is ignored, so a selection at position 0 never changes
                                  // the saturation or notifies the host.
                                  if (index > 0) {
                                      // The first selection creates the popup through
                                      // showPopupWindow; later ones reuse it and only update its
                                      // text and position.
                                      if (isShowPopupWin) {
                                          if (mPopupWindow != null) {
                                              showPopupValue(wheel, index);
                                          } else {
                                              showPopupWindow(wheel, index);
                                          }
                                      }
                                      // The wheel position is a percentage, so index 42 becomes
                                      // saturation 0.42 while hue and value stay as they are.
                                      float saturation = index / 100f;
                                      mHSVColor[1] = saturation;
                                      mColor = Color.HSVToColor(mHSVColor);
                                      mSelectCustom.setCircleColor(mColor, 1);

                                      int[] rgb = Utils.getColor2Rgb(mColor);
                                      DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
                                      deviceItem.rgb = (rgb[0] + "," + rgb[1] + "," + rgb[2]);
                                      mCallback.onArticleSelected(SWITCH_STATE_ON);
                                  }
                              }
                          }
        );
        wheel.setMotionUp(this);
        mLightSwitcher.setOnClickListener(this);
        mCustomView1.setOnClickListener(this);
        mCustomView2.setOnClickListener(this);
        mCustomView3.setOnClickListener(this);
        mCustomView4.setOnClickListener(this);
        mCustomView5.setOnClickListener(this);
        mCustomView6.setOnClickListener(this);
        mBrightnessBar.setOnBrightnessChangedListener(this);

        // Must run before mSelectCustom is read below, because it may point mSelectCustom at the
        // circle that matches DeviceItem.color_template_id.
        analysisColor();

        DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();

        // 初始化自定义颜色
        if (mSelectCustomIndex == -1) {
            int[] rgb = Utils.getColor2Rgb(mCustomView1.getCircleColor());
            mSelectCustom = mCustomView1;
            deviceItem.rgb = (rgb[0] + "," + rgb[1] + "," + rgb[2]);
            mSelectCustomIndex = 0;
        }

        mSelectCustom.setSelected(true);
        mColor = mSelectCustom.getCircleColor();
        // Overwrites the shared HSV array in place, so the following controls all start from the
        // selected circle's color.
        Color.colorToHSV(mColor, mHSVColor);
        picker.setColorAngle(mHSVColor[0]);
        // Converts saturation to a wheel position, for example 0.42 × 100 = 42.
        wheel.setPosition(Math.round(mHSVColor[1] * 100));
        mBrightnessBar.setBrightness(mHSVColor[2]);
        mBrightnessBar.setColor(picker.getColor());
        mLightSwitcher.setBgColor(picker.getColor());
        // Rounds half up to a whole percent: value 0.735 gives 73.5 + 0.5 = 74.0, truncated to 74.
        mTvBrightness.setText(getString(R.string.text_color_fragment_brightness, (int) (mHSVColor[2] * 100 + 0.5f)));
        mTvLightName.setText(deviceItem.device_name);
    }

    private void initButtons(View view) {
        mCustomView1 = view.findViewById(R.id.light_custom1);
        mCustomView2 = view.findViewById(R.id.light_custom2);
        mCustomView3 = view.findViewById(R.id.light_custom3);
        mCustomView4 = view.findViewById(R.id.light_custom4);
        mCustomView5 = view.findViewById(R.id.light_custom5);
        mCustomView6 = view.findViewById(R.id.light_custom6);

        // Default selection in case analysisColor finds no matching template id.
        mSelectCustom = mCustomView1;

        picker = view.findViewById(R.id.picker);
        mBrightnessBar = view.findViewById(R.id.saturationbar);
        wheel = view.findViewById(R.id.loopview);

        mTvBrightness = view.findViewById(R.id.tv_brightness);
        mTvLightName = view.findViewById(R.id.tv_light_name);
        mLightSwitcher = view.findViewById(R.id.light_switcher);
    }

    @Override
    protected void initViewsAndEvents() {

    }

    /**
     * Moves the existing popup above the anchor view: x is a quarter of the anchor width and y is
     * minus the anchor height plus the popup height, so an anchor 200 px tall with an 80 px popup
     * gives y = -280.
     */
    private void showPopupValue(View nParent, int newValue) {
        float height, width;
        height = nParent.getHeight();
        width = nParent.getWidth();

        mPopupValueText.setText(String.valueOf(newValue) + "%");
        mPopupWindow.showAsDropDown(nParent, (int) width / 4, -((int) height + mPopupWindow.getHeight()));
    }

    /**
     * Builds a new popup each time it is called and replaces the mPopupWindow reference; nothing
     * happens while the anchor has zero height.
     */
    private void showPopupWindow(View nParent, int newValue) {
        float height, width;
        height = nParent.getHeight();
        width = nParent.getWidth();
        if (height != 0) {
            mContentView = LayoutInflater.from(getActivity()).inflate(R.layout.light_pop_window, null);
            mPopupValueText = mContentView.findViewById(R.id.light_bright_num);

            int popup_w = (int) getResources().getDimension(R.dimen.popup_w);
            int popup_h = (int) getResources().getDimension(R.dimen.popup_h);

            mPopupWindow = new PopupWindow(mContentView, popup_w, popup_h, true);
            // Not focusable and not touchable outside, so the wheel underneath keeps getting touch
            // events while the value bubble is shown.
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

            mPopupValueText.setText(String.valueOf(newValue) + "%");
            int popup_y = (int) getResources().getDimension(R.dimen.popup_y);
            // Raises the popup by the popup_y dimension above the anchor's bottom edge.
            mPopupWindow.showAsDropDown(nParent, 0, -popup_y);
        }

    }

    @Override
    public void onDestroyView() {
        // Dismisses the popup before the view is torn down and clears the reference, so a rebuilt
        // view starts without a stale window.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        super.onDestroyView();
    }

    /**
     * Parses color_template_list as a JSON object keyed "1", "2", … whose values are "r,g,b"
     * strings. Each parsed color goes into color_templates and onto the matching circle, and the
     * circle whose 1-based key equals color_template_id becomes selected.
     */
    public void analysisColor() {
        DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        float[] hsv = new float[3];
        try {
            // Only SWITCH_STATE_OFF turns the switch off; any other stored value shows it as on.
            mLightSwitcher.setLightOn(deviceItem.light_switch == SWITCH_STATE_OFF ? false : true);
            JSONObject nColorTemplateList = new JSONObject(deviceItem.color_template_list);
            Logger.d("mDeviceItem.color_template_list=" + deviceItem.color_template_list);
            // An empty object leaves the circles and selection unchanged, so initView falls back
            // to its defaults.
            if (nColorTemplateList.length() > 0) {
                for (int nIndex = 0; nIndex < nColorTemplateList.length(); nIndex++) {
                    // Keys are looked up as nIndex + 1, so index 0 reads key "1"; a missing key
                    // throws JSONException, which ends the loop but keeps the templates already
                    // parsed.
                    String str_section = nColorTemplateList.getString(String.valueOf(nIndex + 1));
                    String[] nrgbString = str_section.split(",");
                    int[] rgb = new int[nrgbString.length];
                    for (int fIndex = 0; fIndex < nrgbString.length; fIndex++) {
                        rgb[fIndex] = Integer.parseInt(nrgbString[fIndex]);
                    }
                    // An entry with fewer than three parts stops the whole loop, so later
                    // templates are not read.
                    if (rgb.length > 2) {
                        deviceItem.color_templates[nIndex] = Utils.getRgb2Color(rgb);
                        hsv = new float[3];
                        int color = deviceItem.color_templates[nIndex];
                        Color.colorToHSV(color, hsv);
                        // Only indexes 0 to 5 have a circle; any further entries are stored in
                        // color_templates but not shown.
                        switch (nIndex) {
                            case 0:
                                mCustomView1.setCircleColor(color, 0);
                                Logger.d("mCustomView1 : hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 1:
                                mCustomView2.setCircleColor(color, 0);
                                Logger.d("mCustomView2 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 2:
                                mCustomView3.setCircleColor(color, 0);
                                Logger.d("mCustomView3 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 3:
                                mCustomView4.setCircleColor(color, 0);
                                Logger.d("mCustomView4 :hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 4:
                                mCustomView5.setCircleColor(color, 0);
                                Logger.d("mCustomView5:hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            case 5:
                                mCustomView6.setCircleColor(color, 0);
                                Logger.d("mCustomView6:hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
                                break;
                            default:
                                break;
                        }

                        Logger.d("mDeviceItem.color_template_id=" + deviceItem.color_template_id);

                        // Template id 3, for example, matches nIndex 2 and selects the third
                        // circle; its color also becomes DeviceItem.rgb.
                        if (deviceItem.color_template_id == nIndex + 1) {
                            mSelectCustomIndex = nIndex;
                            int[] rgbTemp = Utils.getColor2Rgb(deviceItem.color_templates[mSelectCustomIndex]);
                            switch (nIndex) {
                                case 0:
                                    mSelectCustom = mCustomView1;
                                    break;
                                case 1:
                                    mSelectCustom = mCustomView2;
                                    break;
                                case 2:
                                    mSelectCustom = mCustomView3;
                                    break;
                                case 3:
                                    mSelectCustom = mCustomView4;
                                    break;
                                case 4:
                                    mSelectCustom = mCustomView5;
                                    break;
                                case 5:
                                    mSelectCustom = mCustomView6;
                                    break;

                                default:
                                    break;
                            }
                            deviceItem.rgb = (rgbTemp[0] + "," + rgbTemp[1] + "," + rgbTemp[2]);
                        }
                    } else {
                        break;
                    }
                }
                Logger.d("========selected:" + mSelectCustomIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        // The six circle cases each select one circle, deselect the other five and store that
        // circle's 1-based template id; the switcher case only toggles power.
        DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        switch (view.getId()) {
            case R.id.light_custom1:
                mCustomView1.setSelected(true);
                mCustomView2.setSelected(false);
                mCustomView3.setSelected(false);
                mCustomView4.setSelected(false);
                mCustomView5.setSelected(false);
                mCustomView6.setSelected(false);
                mSelectCustom = mCustomView1;
                mSelectCustomIndex = 0;
                deviceItem.color_template_id = TEMP1;
                break;
            case R.id.light_custom2:
                mCustomView2.setSelected(true);
                mCustomView1.setSelected(false);
                mCustomView3.setSelected(false);
                mCustomView4.setSelected(false);
                mCustomView5.setSelected(false);
                mCustomView6.setSelected(false);
                mSelectCustom = mCustomView2;
                mSelectCustomIndex = 1;
                deviceItem.color_template_id = TEMP2;
                break;
            case R.id.light_custom3:
                mCustomView3.setSelected(true);
                mCustomView1.setSelected(false);
                mCustomView2.setSelected(false);
                mCustomView4.setSelected(false);
                mCustomView5.setSelected(false);
                mCustomView6.setSelected(false);
                mSelectCustom = mCustomView3;
                mSelectCustomIndex = 2;
                deviceItem.color_template_id = TEMP3;
                break;
            case R.id.light_custom4:
                mCustomView4.setSelected(true);
                mCustomView1.setSelected(false);
                mCustomView2.setSelected(false);
                mCustomView3.setSelected(false);
                mCustomView5.setSelected(false);
                mCustomView6.setSelected(false);
                mSelectCustom = mCustomView4;
                mSelectCustomIndex = 3;
                deviceItem.color_template_id = TEMP4;
                break;
            case R.id.light_custom5:
                mCustomView5.setSelected(true);
                mCustomView1.setSelected(false);
                mCustomView2.setSelected(false);
                mCustomView3.setSelected(false);
                mCustomView4.setSelected(false);
                mCustomView6.setSelected(false);
                mSelectCustom = mCustomView5;
                mSelectCustomIndex = 4;
                deviceItem.color_template_id = TEMP5;
                break;
            case R.id.light_custom6:
                mCustomView6.setSelected(true);
                mCustomView1.setSelected(false);
                mCustomView2.setSelected(false);
                mCustomView3.setSelected(false);
                mCustomView4.setSelected(false);
                mCustomView5.setSelected(false);
                mSelectCustom = mCustomView6;
                mSelectCustomIndex = 5;
                deviceItem.color_template_id = TEMP6;
                break;
            case R.id.light_switcher:
                if (mLightSwitcher.isLightOn()) {
                    mLightSwitcher.setLightOn(false);
                    deviceItem.light_switch = SWITCH_STATE_OFF;
                } else {
                    mLightSwitcher.setLightOn(true);
                    deviceItem.light_switch = SWITCH_STATE_ON;
                }
                // Passes 0 rather than SWITCH_STATE_ON, so the host can tell a power toggle apart
                // from a color change.
                mCallback.onArticleSelected(0);
                break;
        }
        // Runs for every circle click, but not for the switcher, and loads the new circle's color
        // into all controls.
        if (view.getId() != R.id.light_switcher) {
            // Sets both flags to 2 whenever a template color is applied; onColorPickerChanged does
            // the same.
            deviceItem.breathe_switch = 2;
            deviceItem.white_switch = 2;
            mColor = mSelectCustom.getCircleColor();
            // The old hue is captured before colorToHSV overwrites the shared array, so the picker
            // animates from the previous hue to the new one.
            float hBegin = mHSVColor[0];
            Color.colorToHSV(mColor, mHSVColor);
            AnimationUtil.startAnimation(picker, hBegin, mHSVColor[0], new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The bar and switcher are recolored only when the animation ends, using the
                    // picker's final color.
                    mBrightnessBar.setColor(picker.getColor());
                    mLightSwitcher.setBgColor(picker.getColor());
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mBrightness = mHSVColor[2];
            // Uses setInitPosition rather than the setPosition call in initView.
            wheel.setInitPosition(Math.round(mHSVColor[1] * 100));
            mBrightnessBar.setBrightness(mBrightness);
            // Rounds to the nearest percent, so brightness 0.5 shows 50.
            mTvBrightness.setText(getString(R.string.text_color_fragment_brightness, Math.round(mBrightness * 100) + "%"));
            int[] rgb = Utils.getColor2Rgb(mColor);
            deviceItem.rgb = (rgb[0] + "," + rgb[1] + "," + rgb[2]);
            mCallback.onArticleSelected(SWITCH_STATE_ON);
        }
    }

    /**
     * 更新整体颜色，并发送
     */
    @Override
    public void onColorPickerChanged(float h, boolean fromUser) {

        DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        deviceItem.breathe_switch = 2;
        deviceItem.white_switch = 2;
        mHSVColor[0] = h;
        // The bar and switcher take the picker's own color, not the full HSV color, so they do not
        // change with saturation or brightness.
        mLightSwitcher.setBgColor(picker.getColor());
        mBrightnessBar.setColor(picker.getColor());
        mColor = Color.HSVToColor(mHSVColor);
        mSelectCustom.setCircleColor(mColor, 1);
        int[] rgb = Utils.getColor2Rgb(mColor);
        deviceItem.rgb = (rgb[0] + "," + rgb[1] + "," + rgb[2]);
        // When fromUser is false, DeviceItem.rgb is still updated but the host is not notified.
        if (fromUser) {
            mCallback.onArticleSelected(SWITCH_STATE_ON);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void actionUpListener(boolean isShowPopupWin) {
        if (isShowPopupWin) {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            showPopupWindow(wheel, wheel.getSelectedItem());
        } else {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
    }

    /**
     * 只更新当前自定义颜色的亮度
     */
    @Override
    public void onBrightnessChanged(float newBrightness, boolean fromUser) {
        mBrightness = newBrightness;
        // If the value did not change, the label and circle are left alone, but mColor and
        // DeviceItem.rgb are still rebuilt below.
        if (newBrightness != mHSVColor[2]) {
            mTvBrightness.setText(getString(R.string.text_color_fragment_brightness, (int) (mBrightness * 100 + 0.5f)) + "%");
            mHSVColor[2] = newBrightness;
            int color;
            float[] hsv = new float[]{0f, 1f, 1f};
            hsv[2] = newBrightness;
            hsv[0] = mHSVColor[0];
            hsv[1] = mHSVColor[1];
            color = Color.HSVToColor(hsv);
            mSelectCustom.setCircleColor(color, 1);
        }
        mColor = Color.HSVToColor(mHSVColor);

        int[] rgb = Utils.getColor2Rgb(mColor);


        DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
        deviceItem.rgb = (rgb[0] + "," + rgb[1] + "," + rgb[2]);
        if (fromUser) {
            mCallback.onArticleSelected(SWITCH_STATE_ON);
        }
    }


    /**
     * These are 1-based template ids stored in DeviceItem.color_template_id, one per circle.
     */
    public static final int TEMP1 = 1;
    public static final int TEMP2 = 2;
    public static final int TEMP3 = 3;
    public static final int TEMP4 = 4;
    public static final int TEMP5 = 5;
    public static final int TEMP6 = 6;

    /**
     * Implemented by the host activity; onArticleSelected gets SWITCH_STATE_ON after a color
     * change and 0 after a power toggle.
     */
    public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int nWhat);
    }

    /**
     * Set in onAttach from the host activity; every notification in this fragment goes through it.
     */
    public OnHeadlineSelectedListener mCallback;

}
