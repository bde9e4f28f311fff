/*
 * Lets the user type a device ID by hand and passes it to requestProductInfo with a null first
 * argument, or shows a toast when the field is empty. A keyboard listener installed in onViewReady
 * keeps keyboardVisible current and scrolls the form down once the keyboard opens. Pressing next
 * while the keyboard is open hides it and then checks again through the handler every 100 ms. It
 * submits only after the listener reports the keyboard closed.
 */
package app.adddevice.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.cydedex.AppResources;
import com.cydedex.support.widget.InputEditTextView;

import devadd.AddDeviceBaseFragment.AddDeviceStatus;

import app.util2.AppUtils;

import com.gyf.immersionbar.OnKeyboardListener;

public class DeviceIdInputFragment extends BaseAddDeviceFragment {

    private InputEditTextView deviceIdInput;
    private ScrollView scrollView;
    private View nextButton;

    /**
     * Static, so every instance shares it. Only the keyboard listener sets it, and onViewReady
     * resets it to false so a value left by an earlier instance does not carry over.
     */
    private static boolean keyboardVisible;
    private int scrollMessage = 1;
    private int hideKeyboardMessage = 2;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == scrollMessage) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            } else if (msg.what == hideKeyboardMessage) {
                // While the keyboard is still reported visible, the message re-posts itself every
                // 100 ms, so submission waits until the listener sees the keyboard closed. Any
                // pending loop ends when onDestroy clears the queue.
                if (!keyboardVisible) {
                    submitDeviceId();
                } else {
                    handler.sendEmptyMessageDelayed(hideKeyboardMessage, 100);
                }
            }
        }
    };

    public static DeviceIdInputFragment newInstance(AddDeviceStatus status) {
        DeviceIdInputFragment fragment = new DeviceIdInputFragment();

        Bundle argument = new Bundle();
        argument.putSerializable("status_info", status);
        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * Empty text stops here with a toast. Any non-empty text, whitespace included, is sent on as
     * the product code.
     */
    private void submitDeviceId() {
        String product_code = deviceIdInput.getText().toString();
        if (TextUtils.isEmpty(product_code)) {
            AppUtils.showShortToastRes(AppResources.string.txt_adddev_type_qr_code_v2_scan_bar_code_manual_input_device_id_empty_tip);
            return;
        }

        requestProductInfo(null, product_code);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(deviceIdInput.getWindowToken(), 0);
    }

    @Override
    protected void onViewReady(Bundle arg) {
        keyboardVisible = false;
        if (barHelper != null) {
            barHelper.keyboardEnable(true, 16).setOnKeyboardListener(new OnKeyboardListener() {
                @Override
                public void onKeyboardChange(boolean success, int data) {
                    keyboardVisible = success;
                    if (success) {
                        // Scrolls the form to its bottom 200 ms after the keyboard appears. When
                        // the keyboard closes, the listener only updates the flag.
                        handler.sendEmptyMessageDelayed(scrollMessage, 200);
                    }
                }
            }).init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops queued scroll and submit messages so none of them run after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.add_product);

        scrollView = (ScrollView) findView(AppResources.id.scroll_view);
        deviceIdInput = (InputEditTextView) findView(AppResources.id.edit_device_id);

        nextButton = findView(AppResources.id.tv_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!keyboardVisible) {
                    submitDeviceId();
                } else {
                    hideKeyboard();
                    handler.sendEmptyMessageDelayed(hideKeyboardMessage, 100);
                }
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_qr_code_v2_fragment_scan_input_device_id,null);
    }
}
