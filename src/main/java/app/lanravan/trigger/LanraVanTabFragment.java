package app.lanravan.trigger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.base.TabPagerAdapter;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import app.device.access.DeviceIntentFactory;

/**
 * Hosts two pages for one device and accessory pair, the buzzer test page and the door chime page,
 * in a ViewPager with a sliding tab strip above it. Both pages get the same two items this
 * fragment receives. A settings menu item with id 5 opens the general settings page for the same
 * pair.
 */
public class LanraVanTabFragment extends BaseFragment {

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private Fragment[] pages;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    private View rootView;


    public LanraVanTabFragment() {
        //没有参数的构造函数
    }

    public static LanraVanTabFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        LanraVanTabFragment fragment = new LanraVanTabFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(AppResources.layout.fragment_tab_viewpager, null);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 5 is the value matched in onOptionsItemSelected.
        menu.add(0, 5, 0, getString(AppResources.string.txt_title_device_setting_general))
                .setIcon(AppResources.drawable.menu_icon_setting)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {
            Fragment generalSetting = DeviceIntentFactory.newGeneralSettings(deviceItem,accessItem);
            startFragment(generalSetting);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initView() {
        setTitle(AppResources.string.sound_light_alarm);

        // Index 0 is the buzzer page and index 1 the door chime page; getTitles must keep this
        // same order.
        pages = new Fragment[]{
                BuzzerTestFragment.newInstance(deviceItem, accessItem),
                DoorChimeFragment.newInstance(deviceItem, accessItem)
        };

        tabStrip = rootView.findViewById(AppResources.id.tabs);
        viewPager = rootView.findViewById(AppResources.id.view_pager);

        // Uses the child fragment manager so both pages belong to this fragment and not to the
        // activity.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence[] getTitles() {
                CharSequence[] cs = new CharSequence[2];
                cs[0] = getResources().getString(AppResources.string.sound_light_setting_alarm_title);
                cs[1] = getResources().getString(AppResources.string.sound_light_setting_door_chime_title);
                return cs;
            }

            @Override
            public Fragment[] getFragments() {
                return pages;
            }
        });

        // Bound after the adapter is set so the strip can read the titles and page count.
        tabStrip.setViewPager(viewPager);

    }

    @Override
    protected void initArguments(Bundle args) {

    }

}
