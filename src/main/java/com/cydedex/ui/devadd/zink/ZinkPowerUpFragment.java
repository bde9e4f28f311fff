/*
 * Shows the power-up picture and text for a wireless device. When the user taps next, it appends a
 * timing record for the power-on step to the shared status, then opens the IPC count screen with
 * the same status object.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.ui.devadd.CustomFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkPowerUpFragment extends CustomFragment {

    protected ImageView mIvImage;

    protected TextView mTvText;

    protected View mBtnNext;

    /**
     * Puts the shared status in the arguments under status_info, the same key every page of this
     * flow uses.
     */
    public static ZinkPowerUpFragment getInstance(StatusInfo status) {
        ZinkPowerUpFragment fragment = new ZinkPowerUpFragment();
        Bundle bundle = new Bundle();
        // 设置参数
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_power_up, null);
    }

    @Override
    protected void initView(View v, Bundle savedInstanceState) {
        setTitle(R.string.txt_adddev_devtype_zink);

        mBtnNext = v.findViewById(R.id.btn_submit);
        mTvText = v.findViewById(R.id.tv_content);
        mIvImage = v.findViewById(R.id.iv_power_up);
        mIvImage.setImageResource(R.drawable.adddev_wireless_power);

        mTvText.setText(R.string.txt_adddev_wireless_power_up);
        mBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // Elapsed time since the previous step's stamp; the stamp then moves to now so the
                // count screen measures from this tap.
                long powerCost = currentTime - mStatus.lastTime;
                mStatus.lastTime = currentTime;

                // Formatted as this step's duration and the total since startTime, each with the
                // mm:ss pattern, joined by a hyphen.
                String power_on = TimeUtils.formatTime("mm:ss", powerCost);
                power_on += "-";
                power_on += TimeUtils.formatTime("mm:ss",
                        currentTime - mStatus.startTime);

                try {
                    // Appends one object under the power-on key to the JSON array in resultData; a
                    // parse failure is only printed and leaves resultData unchanged, but
                    // navigation to the count screen still happens.
                    JSONArray jsonArray = new JSONArray(mStatus.resultData);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("设备通电", power_on);
                    jsonArray.put(jsonObject);
                    mStatus.resultData = jsonArray.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startFragment(ZinkIpcCountFragment.getInstance(mStatus), true);
            }
        });
    }
}
