/*
 * A fragment that lets the user set a light's hue, saturation and brightness, and sends the
 * resulting color as an "r,g,b" string to the hosting LightControlActivity. When the view is
 * created it finds the color wheel, the saturation loop list and the brightness bar, registers
 * itself as their listener, and loads the device's stored template color into the shared hsv
 * array. Each widget callback overwrites one hsv component and recomputes colorValue. Hue changes
 * and reported brightness changes are sent at once, while saturation is sent only when the finger
 * lifts from the loop list and its popup closes.
 */
package com.cydedex.ui.light;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.lightcolor.ColorPicker;
import com.cydedex.support.widget.lightcolor.LoopView;

import app.util2.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LightColorFragment extends BaseFragment implements ColorPicker.OnColorPickerChangedListener,
        LoopView.OnItemSelectedListener, BrightnessBar.OnBrightnessChangedListener, LoopView.motionAction_up_listener {
    private View rootView;
    private ColorPicker colorPicker;
    private LoopView loopView;
    private BrightnessBar brightnessBar;
    private TextView brightnessText;

    /**
     * Last value received from the brightness bar; it is written and read only inside
     * onBrightnessChanged.
     */
    private float brightness;
    /**
     * Hue in degrees, then saturation and value, each from 0 to 1. Every callback edits this one
     * array before rebuilding colorValue.
     */
    private float[] hsv = {0, 1, 1};
    /**
     * ARGB color last derived from hsv; actionUpListener sends this value.
     */
    private int colorValue;

    private View popupView;
    private PopupWindow popupWindow;
    private TextView popupBrightnessText;

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(AppResources.layout.fragment_color, container, false);
        // The widgets must be looked up before updateViews, which reads them.
        initPageViews();
        updateViews();
        return rootView;
    }

    /**
     * Keeps the bar above zero: a stored black gives hsv[2] 0, which becomes 0.01 and shows as 1%.
     */
    private float getClampedBrightness() {
        float brightness = hsv[2];
        if (brightness < 0.01f)
            return 0.01f;
        else if (brightness > 1)
            return 1;
        else
            return brightness;
    }

    //根据接口，得到亮度及颜色值
    public static int[] parseColorTemplates(DeviceItem item) {
        try {
            // The list is a JSON object keyed "1", "2" and so on, each value a comma-separated
            // "r,g,b". Key i+1 fills color_templates[i], so {"1":"255,0,0"} puts red in slot 0.
            // Values with fewer than three numbers leave their slot unchanged.
            if (!TextUtils.isEmpty(item.color_template_list)) {
                JSONObject colorTemplateList = new JSONObject(item.color_template_list);
                int size = colorTemplateList.length();
                if (size <= 0) {
                    // Null only for an empty object; an empty string or a JSONException returns
                    // the existing array instead. A missing key throws, which stops the loop but
                    // keeps the slots already filled.
                    return null;
                }
                for (int i = 0; i < size; i++) {
                    String key = String.valueOf(i + 1);
                    String value = colorTemplateList.getString(key);
                    String[] rgb = value.split(",");
                    int[] rgb_ = new int[rgb.length];
                    Logger.logDebugMessage("mColor======nrgb=" + value);
                    for (int j = 0; j < rgb.length; j++) {
                        rgb_[j] = Integer.parseInt(rgb[j]);
                    }
                    if (rgb_.length > 2) {
                        item.color_templates[i] = CommonUtils.rgbToColor(rgb_);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item.color_templates;
    }

    public static int getColorForItem(DeviceItem item) {
        int[] color_templates = parseColorTemplates(item);
        if (color_templates != null) {
            // color_id is 1-based, so id 3 reads index 2; ids below 1 fall back to the first
            // template.
            if (item.color_id >= 1) {
                return color_templates[item.color_id - 1];
            } else {
                return color_templates[0];
            }
        } else {
            // With no templates the color is 0, which colorToHSV turns into all-zero hsv.
            return 0;
        }
    }

    public static String getColorString(DeviceItem item) {
        int color = getColorForItem(item);
        int[] rgb = CommonUtils.colorToRgb(color);
        // Joins the first three values from colorToRgb, so pure red becomes "255,0,0".
        return rgb[0] + "," + rgb[1] + "," + rgb[2];
    }

    //更新
    private void updateViews() {
        // Assumes the host is a LightControlActivity; the cast fails otherwise.
        DeviceItem item = ((LightControlActivity) getActivity()).getDevice();
        colorValue = getColorForItem(item);
        // Overwrites all of hsv, so later callbacks start from the device's stored color.
        Color.colorToHSV(colorValue, hsv);
        Logger.logDebugMessage("mColor new=" + colorValue);
        colorPicker.setColorAngle(hsv[0]);
        brightnessBar.setColor(colorPicker.getColor());
        float brightness = getClampedBrightness();
        brightnessBar.setBrightness(brightness);
        //饱和度
        loopView.setPosition(Math.round(hsv[1] * 100));
        brightnessText.setText(getString(AppResources.string.text_color_fragment_brightness, ((int) (brightness * 100)) + "%"));
    }

    private void setListeners() {
        colorPicker.setOnColorPickerChangedListener(this);
        loopView.setListener(this);
        loopView.setMotionUp(this);
        brightnessBar.setOnBrightnessChangedListener(this);
    }

    private void initPageViews() {
        colorPicker = rootView.findViewById(AppResources.id.picker);
        loopView = rootView.findViewById(AppResources.id.loopview);
        brightnessText = rootView.findViewById(AppResources.id.tv_brightness);
        brightnessBar = rootView.findViewById(AppResources.id.bb_brightness);
        setListeners();
    }

    @Override
    public void onBrightnessChanged(float value, boolean reported) {
        brightness = value;
        brightnessText.setText(String.format("%s%%", getString(AppResources.string.text_color_fragment_brightness, "" + ((int)(brightness * 100)))));
        LightControlActivity activity = (LightControlActivity) getActivity();
        {
            // Only the value component changes; hue and saturation are kept.
            hsv[2] = value;
            colorValue = Color.HSVToColor(hsv);
            int[] rgb = CommonUtils.colorToRgb(colorValue);
            String color = rgb[0] + "," + rgb[1] + "," + rgb[2];
            // Only reported changes go to the device; other updates just refresh the text and
            // colorValue.
            if (reported) {
                activity.applyColorSettings(color, 1, null, 1, -1, 2, new LightControlActivity.Callback() {
                    @Override
                    public void onDone() {
                    }
                });
            }
        }
    }

    @Override
    public void onColorPickerChanged(float angle, boolean reported) {
        LightControlActivity activity = (LightControlActivity) getActivity();
        activity.getDevice();
        // Compared before the overwrite, so an unchanged angle sends nothing.
        boolean flag = (hsv[0] != angle);
        hsv[0] = angle;
        brightnessBar.setColor(colorPicker.getColor());
        colorValue = Color.HSVToColor(hsv);
        int[] rgb = CommonUtils.colorToRgb(colorValue);
        String color = rgb[0] + "," + rgb[1] + "," + rgb[2];
        if (flag) {
            activity.applyColorSettings(color, 1, null, 1, -1, 2, null);
        }
    }


    @Override
    public void onItemSelected(int selection, boolean isLoopViewTouched) {
        // A selection of 0 or less is ignored and leaves hsv unchanged.
        if (selection <= 0) return;
        if (isLoopViewTouched) {
            if (popupWindow != null) {
                updatePopup(loopView, selection);
            } else {
                showPopup(loopView, selection);
            }
        }
        // Selection 40 gives saturation 0.4. Nothing is sent here; the color goes out on finger
        // lift.
        hsv[1] = selection / 100.0f;

        colorValue = Color.HSVToColor(hsv);
    }

    @Override
    public void actionUpListener(boolean status) {
        // True shows the popup for the current item. False closes it and sends colorValue, but
        // only while a popup is showing, so a lift with no popup sends nothing.
        if (status) {
            showPopup(loopView, loopView.getSelectedItem());
        } else {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                // Cleared so the next touched selection builds a fresh window through showPopup.
                popupWindow = null;
                LightControlActivity activity = (LightControlActivity) getActivity();
                int[] rgb = CommonUtils.colorToRgb(colorValue);
                String color = rgb[0] + "," + rgb[1] + "," + rgb[2];
                activity.applyColorSettings(color, 1, null, 1, -1, 2, null);
            }
        }
    }

    //显示popWindow
    private void updatePopup(View parent, int sel) {
        float parentHeight = parent.getHeight();            //组件高度
        float parentWidth = parent.getWidth();            //组件宽度
        popupBrightnessText.setText(String.valueOf(sel) + "%");
        // Places the popup above the loop view, a quarter of its width in: the y offset is minus
        // the sum of the view height and the popup height.
        popupWindow.showAsDropDown(parent, (int) parentWidth / 4, -((int) parentHeight + popupWindow.getHeight()));
    }

    //显示popWindow
    private void showPopup(View parent, int sel) {
        float parentHeight = parent.getHeight();            //组件高度
        parent.getWidth();

        // A height of 0 means the view is not laid out yet, so no popup is made and popupWindow
        // keeps its old value.
        if (parentHeight == 0)
            return;

        if (null == popupView) {
            // Inflated once and reused by every PopupWindow created later.
            popupView = LayoutInflater.from(getActivity()).inflate(AppResources.layout.light_pop_window, null);
        }
        // 获取自定义布局文件的视图
        popupBrightnessText = popupView.findViewById(AppResources.id.light_bright_num);
        int popupWidth = (int) getResources().getDimension(AppResources.dimen.popup_w);
        int popupHeight = (int) getResources().getDimension(AppResources.dimen.popup_h);
        popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        // Built as focusable, then set non-focusable so touches keep reaching the loop view.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);//触摸popupwindow外部，popupwindow不消失，并且可以执行外部操作
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupBrightnessText.setText(String.valueOf(sel) + "%");
        int verticalOffset = (int) getResources().getDimension(AppResources.dimen.popup_y);
        // Raised by the popup_y dimension so the popup sits over the list.
        popupWindow.showAsDropDown(parent, 0, -verticalOffset);
    }

    @Override
    protected void loadData() {

    }
}
