/*
 * Reads an SSID and password, checks them, and sends them through SoftAPRequest.sendtoSoftAP with
 * the number of devices to add. After the send, it appends a timing entry to mStatus.resultData.
 * On success it disconnects Wi-Fi, waits five seconds off the UI thread, then chooses the next
 * screen on the UI thread. Being on an SSID containing one of two markers, or having no
 * connection, leads to ZinkWifiConfigFragment2. Any other connection leads to
 * ZinkWifiConnectFragment. A loading dialog covers the whole request and is dismissed on every
 * path after the response.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.request.SoftAPRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.devadd.CustomFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkWifiInputFragment extends CustomFragment
{
    /**
     * Stores the shared status under "status_info" and the add count under "to_add_num".
     */
    public static ZinkWifiInputFragment getInstance(StatusInfo info,int ipcnum)
    {
        ZinkWifiInputFragment fragment = new ZinkWifiInputFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        bundle.putInt("to_add_num",ipcnum);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only the submit button is handled; clicks from other views fall through.
     */
    final View.OnClickListener onClickListener  = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.btn_submit:
                    onSubmit();
                    break;

                default:
                    break;
            }
        }
    };

    protected View                    mBtnNext;
    protected EditText                mEditPwd;
    private EditText                  mEditSsid;
    /**
     * Shows the validation message for whichever check failed.
     */
    private TextView mTvZinkWifiInputTip3;
    protected View                    mItemTzone;
    private Dialog                    mLoadingDlg;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_zink_wifi_input, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState)
    {
        mBtnNext = root.findViewById(R.id.btn_submit);
        mEditPwd = root.findViewById(R.id.edit_password);
        mEditSsid = root.findViewById(R.id.edit_ssid);
        mTvZinkWifiInputTip3 = root.findViewById(R.id.tv_zink_wifi_input_tip3);
        // TextView switches to a monospace typeface for password input types, so the sans-serif
        // font is set again afterwards.
        mEditPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEditPwd.setTypeface(Typeface.SANS_SERIF);
        mBtnNext.setOnClickListener(onClickListener);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
    }

    protected void onSubmit() {
        final String ssid = mEditSsid.getText().toString();
        String password = mEditPwd.getText().toString();
        if (TextUtils.isEmpty(ssid)) {
            UIHelper.showToast(mContext, R.string.txt_zink_wifi_input_ssid_isempty);
            mTvZinkWifiInputTip3.setText(R.string.text_zink_wifi_input_tip3_ssid);
            mTvZinkWifiInputTip3.setVisibility(View.VISIBLE);
            return;
        }

        // An empty password is allowed, but a non-empty one must have at least 8 characters. For
        // example, "" passes and "abc12" is rejected.
        if (!TextUtils.isEmpty(password) && password.length() < 8) {
            mTvZinkWifiInputTip3.setText(R.string.text_zink_wifi_input_tip3_pwd);
            mTvZinkWifiInputTip3.setVisibility(View.VISIBLE);
            return;
        }

        if (!isFragmentValid())
        {
            return;
        }

        // Touching outside the dialog cannot dismiss it.
        mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
        mLoadingDlg.setCanceledOnTouchOutside(false);
        final long currentTime = System.currentTimeMillis();
        // Set just before the request, so the entry written in the callback measures the request
        // itself.
        mStatus.lastTime = currentTime;
        Logger.e("softap_debug","sendtoSoftAP=====mToAddNum:"+mToAddNum);
        SoftAPRequest.sendtoSoftAP(ssid, password,mToAddNum, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
                Logger.d("request time:" + (System.currentTimeMillis()-currentTime));
                long current = System.currentTimeMillis();
                long send_ssid_costTime = current - mStatus.lastTime;
                mStatus.lastTime = current;
                String send_ssid = TimeUtils.formatTime("mm:ss",send_ssid_costTime);
                send_ssid = send_ssid + "-";
                // Same "since previous-since start" mm:ss format that the connect screen writes
                // for each device.
                send_ssid = send_ssid + TimeUtils.formatTime("mm:ss",current - mStatus.startTime);
                try{
                    JSONArray jsonArray = new JSONArray(mStatus.resultData);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("SSID/PWD发送成功",send_ssid);
                    jsonArray.put(jsonObject);
                    mStatus.resultData = jsonArray.toString();
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // The timing entry is written even on failure; only success moves on.
                if (NetUtil.IsSuccess(result)) {
                    // Wi-Fi is dropped, then the check waits five seconds before looking at which
                    // network the phone is on.
                    Utils.disconnectWifi(mContext);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5 * 1000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Navigation and dialog calls must run on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifiInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    if ((mobNetInfo != null && mobNetInfo.isConnected()) || wifiInfo.isConnected()) {
                                        boolean isZmdAp =false;
                                        if (wifiInfo.isConnected()) {
                                            String SSID = null;
                                            WifiInfo mWifiInfo = Utils.getWiFiInfo(mContext);
                                            if (mWifiInfo != null){
                                                SSID = mWifiInfo.getSSID();
                                                // WifiInfo.getSSID returns UTF-8 names wrapped in
                                                // double quotes, so the quotes are removed before
                                                // matching.
                                                if (!TextUtils.isEmpty(SSID))
                                                    SSID = SSID.replace("\"", "");
                                            }
                                            if (SSID != null) {
                                                // Lower-cased so the marker match ignores case.
                                                SSID = SSID.toLowerCase();
                                                if (SSID.contains("zmd_sap") || SSID.contains("ap_zmd")) {
                                                    isZmdAp = true;
                                                    mLoadingDlg.dismiss();
                                                    startFragment(ZinkWifiConfigFragment2.getInstance(mStatus), true);
                                                }
                                            }
                                        }
                                        // Connected, but not to a marker SSID, so polling for
                                        // joined devices starts.
                                        if (!isZmdAp){
                                            mLoadingDlg.dismiss();
                                            startFragment(ZinkWifiConnectFragment.getInstance(mStatus), true);
                                        }
                                    } else {
                                        // With no connection at all, the flow also goes to
                                        // ZinkWifiConfigFragment2.
                                        mLoadingDlg.dismiss();
                                        startFragment(ZinkWifiConfigFragment2.getInstance(mStatus), true);
                                    }
                                }
                            });
                        }
                    }).start();
                }else
                {
                    // On failure only the dialog closes, so the user can fix the input and submit
                    // again.
                    mLoadingDlg.dismiss();
                }
            }
        });
    }
}
