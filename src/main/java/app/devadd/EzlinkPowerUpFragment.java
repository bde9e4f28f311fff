/*
 * Shows a two-page power-up guide in a ViewPager with two indicator images, then starts the
 * add-device flow when next is tapped. Changing page toggles which indicator is selected, and the
 * next button is shown only on the second page. Next requires a Wi-Fi connection; otherwise only a
 * dialog appears. When the qr_code_contains_userid flag is set, a new status goes to the
 * device-count step; otherwise it goes straight to Wi-Fi configuration with a count of 1. The
 * inner adapter reuses page views that destroyItem takes out of the pager.
 */
package app.devadd;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;

import java.util.LinkedList;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import devadd.AddDeviceBaseFragment;

public class EzlinkPowerUpFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private ViewPager viewPager = null;
    private TextView skipButton;
    private ImageView indicator1;
    private ImageView indicator2;

    @Override
    protected void onInitData(Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        // With no Wi-Fi connection the user stays on this page and only sees the message dialog.
        if (vid == AppResources.id.tv_next) {
            if (CommonUtils.isWifiConnected(context)) {
                final AddDeviceStatus status = new AddDeviceStatus(3);
                // Only builds whose QR code carries the user id ask for a device count, because
                // only that QR text includes the count.
                if (AppUtils.getBooleanResource(AppResources.bool.qr_code_contains_userid)) {
                    startFragment(DeviceCountFragment.newInstance(status), true);
                } else {
                    startFragment(WifiConfigFragment.newInstance(status, 1), true);
                }
            } else {
                DialogUtils.showResourceMessageDialog(context, AppResources.string.dlg_txt_connect_to_wireless_network, AppResources.string.ok);
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_ezlink_fragment_power_up, null);
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.title_ezlink);
        viewPager = findViewById(AppResources.id.view_pager);
        skipButton = findViewById(AppResources.id.tv_next);
        indicator1 = findViewById(AppResources.id.indicator_1);
        indicator2 = findViewById(AppResources.id.indicator_2);

        // The first indicator is selected by hand because ViewPager does not report the initial
        // page through onPageSelected.
        indicator1.setSelected(true);
        indicator2.setSelected(false);

        skipButton = findViewById(AppResources.id.tv_next);
        skipButton.setOnClickListener(this);

        viewPager.setAdapter(new PowerUpPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 are handled, matching getCount of 2.
                if (position == 0) {
                    skipButton.setVisibility(View.GONE);
                    indicator1.setSelected(true);
                    indicator2.setSelected(false);
                } else if (position == 1) {
                    skipButton.setVisibility(View.VISIBLE);
                    indicator1.setSelected(false);
                    indicator2.setSelected(true);
                }
            }
        });

        setTitle(AppResources.string.title_ezlink);
    }
    /**
     * Pager adapter for the two guide pages. Views removed in destroyItem are queued and handed
     * out again in instantiateItem instead of being inflated anew.
     */
    private class PowerUpPagerAdapter extends PagerAdapter {

        /**
         * Tag key under which each page layout keeps its ItemViewHolder, so a reused layout finds
         * its child views without further lookups.
         */
        private int tagKey = AppResources.id.view_tag_item;

        /**
         * Detached page views: destroyItem appends to the end, and instantiateItem takes from the
         * front.
         */
        private final LinkedList recycledViews = new LinkedList();

        public PowerUpPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // The view leaves the container before it is queued, so it has no parent when it is
            // added again later.
            container.removeView((View) view);
            recycledViews.add(view);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout;
            ItemViewHolder itemViewHolder;

            // A new page is inflated only when no detached view is waiting; otherwise the oldest
            // one is reused together with its stored holder.
            if (recycledViews.size() == 0) {
                itemViewHolder = new ItemViewHolder();
                layout = View.inflate(context, AppResources.layout.item_zslink_power_up, null);
                itemViewHolder.image = layout.findViewById(AppResources.id.iv);
                itemViewHolder.blinkImage = (ImageView) layout.findViewById(AppResources.id.iv_blink);
                itemViewHolder.tips = layout.findViewById(AppResources.id.tv_tips);
                layout.setTag(tagKey, itemViewHolder);
            } else {
                layout = (View) recycledViews.removeFirst();
                itemViewHolder = (ItemViewHolder) layout.getTag(tagKey);
            }

            // Every field is set for the position, because a reused view may still show the other
            // page's image, tip or blink state.
            if (position == 0) {
                itemViewHolder.image.setImageResource(AppResources.drawable.icon_ezlink_power_up_1);
                itemViewHolder.tips.setText(AppResources.string.tips_ezlink_power_up_1);
                itemViewHolder.blinkImage.setVisibility(View.GONE);
            } else if (position == 1) {
                itemViewHolder.image.setImageResource(AppResources.drawable.icon_ezlink_power_up_2);
                itemViewHolder.tips.setText(AppResources.string.tips_ezlink_power_up_2);
                itemViewHolder.blinkImage.setVisibility(View.VISIBLE);
                // The cast expects the blink image's drawable to be an AnimationDrawable; start
                // runs its frames while page 1 is shown.
                AnimationDrawable animationDrawable = (AnimationDrawable) itemViewHolder.blinkImage.getDrawable();
                animationDrawable.start();
            }

            container.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page layout itself, so identity
            // comparison matches a view to its page.
            return view == object;
        }

        private class ItemViewHolder {
            public ImageView image, blinkImage;
            public TextView tips;
        }

    }
}
