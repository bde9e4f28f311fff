/*
 * Edits one attribute, picked by a type code in the fragment arguments: a device's name or
 * password, or an access item's name or password. getInstance packs the type, device and access
 * item into the arguments and onCreate unpacks them. initView and initFragment then set the input
 * mode, hint, prefilled text and title for that type. The submit button or the keyboard's done
 * action passes the trimmed text to onSubmit, which starts the button's loading state and sends
 * one request for that type. Every request reports to a ModifyResult, which on success updates the
 * in-memory name, posts a change event for name edits and closes the fragment, and otherwise shows
 * the error text.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.FuncUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.StandardFragment;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ModifyAttrsFragment extends StandardFragment {
    /**
     * Argument key for the access item; the type and device item use the literal keys "type" and
     * "device_item", which onCreate must read back unchanged.
     */
    private static final String EXTRA_ACCESS_ITEM = "access_item";
    public static final int TYPE_DEV_NAME = 0;
    public static final int TYPE_DEV_PWD = 1;
    /**
     * Access types use 0xf0 and 0xf1 so they never collide with the device types 0 and 1 in any
     * switch on mType.
     */
    public static final int TYPE_ACCESS_NAME = 0xf0;
    public static final int TYPE_ACCESS_PWD = 0xf1;
    /**
     * Set in initFragment and used only by modifyDeviceName; the other three requests go through
     * DeviceRequest directly.
     */
    protected DeviceMgr mDeviceMgr;       // 设备管理对象
    private int mType;
    private DeviceItem mDeviceItem;

    private InputEditTextView mEditText;
    private LoadingBtn mSubmitBtn;

    /**
     * Read only on the access-name and access-password paths: getDeviceName, toJsonString and the
     * result handler.
     */
    private AccessItem mAccessItem;

    public ModifyAttrsFragment(){
    }

    public static ModifyAttrsFragment getInstance(int type, DeviceItem deviceItem, AccessItem accessItem) {
        ModifyAttrsFragment fragment = new ModifyAttrsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable(EXTRA_ACCESS_ITEM, accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type argument falls back to TYPE_DEV_NAME.
        mType = intFromArguments("type", TYPE_DEV_NAME);
        mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
        mAccessItem = (AccessItem) serializeFromArguments(EXTRA_ACCESS_ITEM);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_modify,null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mEditText = findViewById(R.id.edit_new_name);
        mSubmitBtn = findViewById(R.id.btn_sumbit);
        // Starts disabled; txtWatcher enables it once the trimmed text is non-empty.
        mSubmitBtn.setEnabled(false);
        // Password types mask the input and leave the field empty, while name types prefill the
        // current name from getDeviceName.
        if(mType == TYPE_DEV_PWD || mType == TYPE_ACCESS_PWD){
            mEditText.setHint(getString(R.string.txt_start_register_edithint_pwd));
            mEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else if(mType == TYPE_DEV_NAME || mType == TYPE_ACCESS_NAME){
            mEditText.setHint(getString(R.string.title_modify_device));
            mEditText.setText(getDeviceName());
            mEditText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        }

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String str = mEditText.getText().toString().trim();
                // No empty check here, because only txtWatcher enables the button, and it does so
                // only for non-empty trimmed text.
                onSubmit(str);
            }
        });
        mEditText.addTextChangedListener(txtWatcher);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
                // Only the done action submits. It hides the keyboard first, then submits
                // non-empty trimmed text and returns onSubmit's true to consume the event; empty
                // text or any other action returns false, so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm=(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()){
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
                    }
                    final String str = mEditText.getText().toString().trim();
                    if(!TextUtils.isEmpty(str)){
                        return onSubmit(str);
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Takes the name from the device item for the device types and from the access item for the
     * access types, and returns null for any other type.
     */
    private String getDeviceName(){
        String name = null;
        switch (mType){
            case TYPE_DEV_NAME:
            case TYPE_DEV_PWD:
                name = mDeviceItem.device_name;
                break;
            case TYPE_ACCESS_NAME:
            case TYPE_ACCESS_PWD:
                name = mAccessItem.device_name;
                break;
        }
        return name;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        switch(mType){
            case TYPE_DEV_NAME:
                setTitle(R.string.txt_device_name);
                break;
            case TYPE_DEV_PWD:
                setTitle(R.string.title_modify_dev_password);
                break;
            case TYPE_ACCESS_NAME:
                setTitle(R.string.title_modify_access_name);
                break;
            case  TYPE_ACCESS_PWD:
                setTitle(R.string.title_modify_access_password);
                break;
        }

        mDeviceMgr = DeviceMgr.getCurrInstance();
    }

    /**
     * Keeps the submit button in step with the text. For example, "  cam1 " trims to "cam1" and
     * enables it, "   " disables it, and text starting with "_" after trimming is wiped from the
     * field instead.
     */
    final TextWatcher txtWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String strUsername = s.toString().trim();
            if (strUsername.startsWith("_")) {
                mEditText.setText("");
            }else{
                mSubmitBtn.setEnabled(!TextUtils.isEmpty(strUsername));
            }
        }
    };

    /**
     * Dispatches to one of four request methods by mType and always returns true, even for an
     * unrecognised type; the editor listener passes this on as handled.
     */
    protected boolean onSubmit(String str){
        switch(mType){
            case TYPE_DEV_NAME:
                modifyDeviceName(str);
                break;
            case TYPE_DEV_PWD:
                modifyDevicePwd(str);
                break;
            case TYPE_ACCESS_NAME:
                modifyAccessName(str);
                break;
            case  TYPE_ACCESS_PWD:
                modifyAccessPwd(str);
                break;
        }
        return true;
    }

    private void modifyDeviceName(String str){
        mSubmitBtn.startLoading();
        mDeviceMgr.modifyName(mDeviceItem.physical_id, str, new ModifyResult(str));
    }

    /**
     * The password is sent as its MD5 digest under the "local_pwd" key, not as typed; ModifyResult
     * still receives the plain text, but the password branches never read it.
     */
    private void modifyDevicePwd(String str){
        mSubmitBtn.startLoading();
        DeviceRequest.modifyDevice(mDeviceItem, "local_pwd", FuncUtils.MD5(str), new ModifyResult(str));
    }

    /**
     * Both access methods make the same call; the difference lies in toJsonString, which checks
     * mType to decide whether the new name or the hashed password goes into the payload.
     */
    private void modifyAccessName(String str){
        mSubmitBtn.startLoading();
        DeviceRequest.setRedevs(mDeviceItem, toJsonString(str), new ModifyResult(str));
    }

    private void modifyAccessPwd(String str){
        mSubmitBtn.startLoading();
        DeviceRequest.setRedevs(mDeviceItem, toJsonString(str), new ModifyResult(str));
    }

    /**
     * Shared callback for all four requests; value is the trimmed input that was submitted, and it
     * becomes the item's name on a successful name change.
     */
    class ModifyResult implements HttpResult.OnCommonListener {
        final String value;
        public ModifyResult(String value){
            this.value = value;
        }
        @Override
        public void onResult(int result) {
            // Returns before touching any view when the fragment is no longer valid, so a late
            // reply after the screen closed does nothing, not even stopping the loading state.
            if (!isFragmentValid()) return;
            mSubmitBtn.stopLoading();
            if (NetUtil.IsSuccess(result)) {
                UIHelper.showToast(mContext, R.string.tip_success);
                switch(mType){
                    case TYPE_DEV_NAME:
                        // Updates the in-memory device item so holders of the same object see the
                        // new name. Event code 8 is posted 200 ms later through the edit text's
                        // handler, then the keyboard is hidden, RESULT_OK is set and the fragment
                        // finishes.
                        mDeviceItem.device_name = value;
                        mEditText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /* 发送设备更改事件 */
                                EventMsgUtils.postEventMsg(new EventMsg(8, mDeviceItem));
                            }
                        }, 200);
                        hideSoftKeyboard();
                        ModifyAttrsFragment.this.setResult(Activity.RESULT_OK);
                        ModifyAttrsFragment.this.finishFragment();
                        break;
                    // Password changes finish without setting a result or posting an event.
                    case TYPE_DEV_PWD:
                        ModifyAttrsFragment.this.finishFragment();
                        break;
                    case TYPE_ACCESS_NAME:
                        mAccessItem.device_name = value;
                        mEditText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /* 发送设备更改事件 */
                                EventMsgUtils.postEventMsg(new EventMsg(8, mAccessItem));
                            }
                        }, 200);
                        hideSoftKeyboard();
                        ModifyAttrsFragment.this.setResult(Activity.RESULT_OK);
                        ModifyAttrsFragment.this.finishFragment();
                        break;
                    case  TYPE_ACCESS_PWD:
                        ModifyAttrsFragment.this.finishFragment();
                        break;
                }
            }else {
                // On failure the fragment stays open with the loading state stopped, so the same
                // input can be submitted again.
                ModifyAttrsFragment.this.showToast(NetUtil.errorDetail(result));
            }
        }
    }

    /**
     * Builds the one-element JSON array that setRedevs sends for the access item: physical_id,
     * channel_id and use_on, plus a name and a local_pwd. For TYPE_ACCESS_NAME with input "Door",
     * device_name is "Door" and local_pwd keeps the stored value. For TYPE_ACCESS_PWD, device_name
     * keeps the stored name and local_pwd becomes the MD5 of the input.
     */
    private String toJsonString(String str){
        JSONArray json = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("physical_id", mAccessItem.physical_id);
            obj.put("channel_id", mAccessItem.channel_id);
            obj.put("use_on", mAccessItem.use_on);
            switch(mType){
                case TYPE_ACCESS_NAME:
                    obj.put("device_name", str);
                    obj.put("local_pwd", mAccessItem.local_pwd);
                    break;
                case TYPE_ACCESS_PWD:
                    obj.put("device_name", mAccessItem.device_name);
                    obj.put("local_pwd", FuncUtils.MD5(str));
                    break;
            }
            json.put(obj);
        }catch (Exception e){
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Description :   隐藏键盘
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }
}
