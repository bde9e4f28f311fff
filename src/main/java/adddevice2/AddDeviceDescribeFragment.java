/*
 * Shows two swipeable instruction images with indicator dots, and a next button that starts the
 * lan connect step. Pressing next shows a loading dialog and calls startApMode for the device from
 * "device_item". On success it opens AddDeviceConnectFragment for request 1, otherwise it shows an
 * error toast. When request 1 comes back with RESULT_OK, the button and tip text switch to a retry
 * state and the fail image replaces the pager frame. The same button then reruns the request.
 */
package adddevice2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.api.DeviceApi;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

public class AddDeviceDescribeFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Holds the two page ImageViews built once in initView; the adapter adds and removes these
     * same instances rather than creating new ones.
     */
    private ArrayList pageViews;
    private DeviceItem device;
    private Dialog loadingDialog;
    private ViewPager viewPager;
    private TextView tipText;
    private ImageView indicator0;
    private ImageView indicator1;
    private LoadingBtn nextButton;
    private ImageView failImage;
    private FrameLayout failLayout;

    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void startLanConnect() {
        // Kept in loadingDialog so the request callback can close it.
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), false);

        // Passes the device's platform flag, the constant 1 and its physical_id to the request.
        DeviceApi.startApMode(device.isNewPlatformDevice(), 1, device.physical_id,
                new MomentCallbacks.ListStringListener() {
                    @Override
                    public void onResultWithString(int rspCode, List list, String reqStr)
                    {
                        // The dialog is dismissed before branching, so it closes on both success
                        // and failure.
                        dismissLoading();

                        if (ErrorCodes.isSuccess(rspCode)) {
                            // Request code 1 matches the only case handled in onActivityResult.
                            startFragmentForResult(AddDeviceConnectFragment.newInstance(device), 1);
                        } else {
                            ToastUtils.showShortToastRes(AppResources.string.errcode_100100107);
                        }
                    }
                });
    }

    @Override
    protected void initLogic(Bundle savedInstanceState) {

    }

    // Request 1 returns RESULT_OK when the connect attempt timed out
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves the screen unchanged.
        if(resultCode != Activity.RESULT_OK)
            return;

        switch(requestCode){
            // This is the last case, so the missing break causes no fall-through.
            case 1:
                // The button stays wired to startLanConnect, so the retry label reruns the same
                // request.
                nextButton.setText(AppResources.string.try_again);
                tipText.setText(AppResources.string.txt_adddev_type_lan_connect_time_out);
                failImage.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case AppResources.id.tv_next:
                startLanConnect();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate so device is set before the base class's setup runs.
        device = (DeviceItem) serializeFromArguments("device_item");
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void initView() {
        setTitle(AppResources.string.add_product);

        tipText = (TextView) findView(AppResources.id.tv_con);

        nextButton = (LoadingBtn) findView(AppResources.id.tv_next);
        nextButton.setOnClickListener(this);

        pageViews = new ArrayList();
        failImage = (ImageView) findView(AppResources.id.img_faild);
        failLayout = (FrameLayout) findView(AppResources.id.Fl);

        // One params object is shared by both images, each sized to its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView imageView0 = new ImageView(getActivity());
        ImageView imageView1 = new ImageView(getActivity());


        imageView0.setLayoutParams(params);
        imageView0.setBackgroundResource(AppResources.drawable.add_device_snap_1);

        imageView1.setLayoutParams(params);
        imageView1.setBackgroundResource(AppResources.drawable.add_device_snap_2);

        pageViews.add(imageView0);
        pageViews.add(imageView1);

        indicator0 = (ImageView) findView(AppResources.id.iv_indicator_0);
        indicator1 = (ImageView) findView(AppResources.id.iv_indicator_1);
        // The first indicator starts selected because the pager opens on page 0.
        indicator0.setSelected(true);
        indicator1.setSelected(false);

        viewPager = (ViewPager) findView(AppResources.id.view_pager);
        PageAdapter adapterPage = new PageAdapter();
        viewPager.setAdapter(adapterPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With only two pages, any position other than 0 means the second page.
                if(position == 0){
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                }else{
                    indicator0.setSelected(false);
                    indicator1.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_add_device_describe,null);
    }

    private class PageAdapter extends PagerAdapter{
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the stored view for that position, the same instance instantiateItem added.
            container.removeView((View) pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the view itself as the page key, which isViewFromObject matches by identity.
            container.addView((View) pageViews.get(position));
            return pageViews.get(position);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
