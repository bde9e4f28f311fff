/*
 * Shows a QR code that carries the Wi-Fi credentials, plus a guide-video link and a next button.
 * onCreate reads the SSID, password and device count from the arguments. initViews then encodes
 * the QR text on a background task, and the image is set when the task finishes. The video icon
 * opens a guide video from the file server, and next moves to the Wi-Fi connect step with the same
 * status.
 */
package app.devadd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import account.LoginManager;

import app.http.UrlConfig;

import app.util2.AppUtils;
import app.qrcode2.QrCodeUtil;

import devadd.AddDeviceBaseFragment;

public class EzlinkQrFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private TextView guideText;
    private ImageView qrImage;
    private View videoButton;
    private View nextButton;

    private String wifiSsid;
    private String wifiPassword;

    private int deviceCount;

    /**
     * The QR text is newline-separated. With the qr_code_contains_userid flag, SSID "home",
     * password "pw1" and count 2 give "home\npw1\n" + user id + "\n2"; without the flag it is just
     * "home\npw1".
     */
    private void generateQrCode() {
        // A new task is made on each call because an AsyncTask instance can be executed only once.
        final QrCodeLoadTask qrCodeLoadTask = new QrCodeLoadTask();
        if (AppUtils.getBooleanResource(AppResources.bool.qr_code_contains_userid)) {
            qrCodeLoadTask.execute(wifiSsid + "\n" + wifiPassword + "\n" + LoginManager.getUserId() + "\n" + deviceCount);
        } else {
            qrCodeLoadTask.execute(wifiSsid + "\n" + wifiPassword);
        }
    }


    public static EzlinkQrFragment newInstance(AddDeviceStatus status, String wifiSsid, String wifiPwd,
                                               int deviceCount) {
        EzlinkQrFragment frag = new EzlinkQrFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        bundle.putString("extra_wifi_ssid", wifiSsid);
        bundle.putString("extra_wifi_pwd", wifiPwd);
        bundle.putInt("extra_device_count", deviceCount);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    protected void onInitData(Bundle bundle) {
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        if (vid == AppResources.id.iv_video) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URL is the file-server host, then getFilePath, then "?" and a string resource
            // used as the query.
            String url = UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_FILE_SERVER) + UrlConfig.getFilePath + "?" + AppUtils.getStringRes(AppResources.string.ezlink_guide_video_link);
            Logger.logDebugMessage("host + path = " + url);
            Uri uri = Uri.parse(url);
            // Data and MIME type are set together so that an app able to play MP4 video handles
            // the intent.
            intent.setDataAndType(uri, "video/mp4");
            startActivity(intent);
        } else if (vid == AppResources.id.tv_next) {
            startFragment(WifiConnectFragment.newInstance(statusInfo), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate so the values are ready before the view is built and the QR code is
        // generated; the count falls back to 1 when the argument is missing.
        wifiSsid = stringFromArguments("extra_wifi_ssid");
        wifiPassword = stringFromArguments("extra_wifi_pwd");
        deviceCount = intFromArguments("extra_device_count", 1);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_ezlink_fragment_qrcode, null);
    }

    @Override
    protected void initViews() {
        qrImage = findViewById(AppResources.id.iv_qrcode);
        videoButton = findViewById(AppResources.id.iv_video);
        nextButton = findViewById(AppResources.id.tv_next);
        guideText = findViewById(AppResources.id.txt_ezlink_guide_video);

        generateQrCode();

        videoButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        String part1 = getString(AppResources.string.txt_ezlink_guide_video_1);
        String part2 = getString(AppResources.string.txt_ezlink_guide_video_2);

        // Span ends are exclusive, so part1 covers [0, len1) in black and part2 covers [len1,
        // len1+len2) in the accent colour.
        SpannableStringBuilder style = new SpannableStringBuilder(part1+part2);
        style.setSpan(new ForegroundColorSpan(AppUtils.getColor(AppResources.color.text_color_black)), 0, part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(AppUtils.getColor(AppResources.color.color_accent)),part1.length(), (part1.length() + part2.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        guideText.setText(style);
    }

    /**
     * Encodes the QR bitmap on a worker thread and shows it on the UI thread in onPostExecute.
     */
    private class QrCodeLoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            return createBitmap(params);
        }

        protected Bitmap createBitmap(String... params) {
            // Only the first parameter is encoded, into a 600 by 600 bitmap.
            return QrCodeUtil.encodeQrCode(params[0], 600, 600, null);
        }

        protected void showBitmap(Bitmap bitmap) {
            // A null or recycled bitmap leaves the image view as it was.
            if (bitmap != null && !bitmap.isRecycled()) {
                qrImage.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }


    }
}
