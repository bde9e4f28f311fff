/*
 * Builds the home screen: a welcome line from the logged-in user's name, an alert line and red dot
 * driven by the newest alarm, and either an empty view or up to four device icons. Alarm handling
 * compares the first alarm's id with the id kept in user preferences and then stores the new one;
 * it runs from both initViews and onResume. The device refresh callback sets hasDevices, which the
 * add text and add icon read to choose between opening MainActivity and launching
 * AddDeviceActivity. The six info blocks open bottom tip dialogs built from the titles and
 * contents arrays filled in initViews.
 */
package homefrag;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.UserInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.PhotoView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import java.util.List;

import account.AlarmRequestManager;
import account.DeviceManager;
import account.LoginManager;

import register.AccountHolder;

import app.dialog.BottomTipDialog;
import app.http.UrlConfig;
import app.prefs.UserPrefs;
import app.util2.UrlUtils;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stays false until onPage receives a list with at least one device; onSaved does not change
     * it.
     */
    boolean hasDevices = false;
    private TextView nameText;

    private TextView alertText; // no_new_alert  or   alert
    private TextView addDeviceText;  // add new devices   or   device list

    /**
     * Up to four device icon slots, filled in order from the start of the device list; slots with
     * no device are hidden.
     */
    private PhotoView photo0;
    private PhotoView photo1;
    private PhotoView photo2;
    private PhotoView photo3;

    /**
     * Indexes 0 to 5 pair with block_0 to block_5 in onClick. Both arrays stay null until
     * initViews fills them.
     */
    String[] titles = null;
    String[] contents =null;

    private View deviceListView;
    private View emptyView;

    /**
     * Shown beside the alert text when the newest alarm id differs from the stored one or none is
     * stored.
     */
    private ImageView redDot;

    public static HomeFragment newInstance()
    {
        return new HomeFragment();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }


    /**
     * Launches adding a device with the same call the add text and add icon use when hasDevices is
     * false.
     */
    public void openAddDevice() {
        AddDeviceActivity.launch(this, context, 5);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // initViews registers only the six block views with this listener, so one branch always
        // assigns the dialog before it is used. Block n shows titles[n] with contents[n].
        BottomTipDialog dialog = null;
        if(id == R.id.block_0)
        {
            dialog = new BottomTipDialog(getContext(),titles[0],contents[0]);
        }
        else if(id == R.id.block_1)
        {
            dialog = new BottomTipDialog(getContext(),titles[1],contents[1]);
        }
        else if(id == R.id.block_2)
        {
            dialog = new BottomTipDialog(getContext(),titles[2],contents[2]);
        }
        else if(id == R.id.block_3)
        {
            dialog = new BottomTipDialog(getContext(),titles[3],contents[3]);
        }
        else if(id == R.id.block_4)
        {
            dialog = new BottomTipDialog(getContext(),titles[4],contents[4]);
        }
        else if(id == R.id.block_5)
        {
            dialog = new BottomTipDialog(getContext(),titles[5],contents[5]);
        }

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * True between onResume and onPause. The device onPage callback drops results that arrive
     * while it is false, such as a page returned after the screen was left.
     */
    boolean resumed = false;
    @Override
    public void onPause() {
        super.onPause();
        resumed=false;
    }
    @Override
    public void onResume() {
        super.onResume();
        resumed=true;

        // Alarms are queried again on every resume, so the alert text and dot follow the newest
        // alarm. The handling repeats the callback in initViews, and both must be changed
        // together.
        // The last seen alarm id is kept in user preferences under "key_alarm_id". It is read
        // before the query, so that this query and the one from initViews, both sent on opening,
        // compare with the id seen before it.
        final String lastAlarm = UserPrefs.userPrefs().getUserString("key_alarm_id","");
        AlarmRequestManager.getInstance().queryAlarmsDefault(new AlarmRequestManager.PageListener() {
            @Override
            public void onPageLoaded(int pageNum, List list, int totalCount) {

                // A null result and an empty list are handled alike: no new alert, the dot hidden,
                // and the stored id left unchanged.
                if (null==list) {
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    redDot.setVisibility(View.GONE);
                    return;
                }
                if(list.isEmpty())
                {
                    redDot.setVisibility(View.GONE);
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    return;
                }
                alertText.setText(getResources().getString(R.string.txt_fragmenta_alert));

                // The first list element is treated as the current alarm.
                String curAlarm = ((AlarmItem)list.get(0)).id;

                // Example: with no stored id the dot is shown; stored "x" with current "x" hides
                // it; stored "x" with current "y" shows it.
                if(TextUtils.isEmpty(lastAlarm)) redDot.setVisibility(View.VISIBLE);
                else{
                    if(lastAlarm.contentEquals(curAlarm)) redDot.setVisibility(View.GONE);
                    else redDot.setVisibility(View.VISIBLE);
                }
                // Once the current id is saved, the next query hides the dot unless a newer alarm
                // is first in the list by then.
                UserPrefs.userPrefs().putUserString("key_alarm_id",((AlarmItem) list.get(0)).id);
            }

        });
    }

    @Override
    protected void initViews()
    {
        Log.e("aaa","============================================  initViewsAndEvents");

        // view_A is the empty state and view_B the device area; the device callbacks switch
        // between them.
        emptyView = findView(R.id.view_A);
        deviceListView = findView(R.id.view_B);

        addDeviceText = (TextView) findView(R.id.mTv_add);
        alertText = (TextView) findView(R.id.mTv_alert);

        nameText = (TextView) findView(R.id.mTv_name);
        redDot = (ImageView) findView(R.id.mIvRed);

        photo0 = (PhotoView) findView(R.id.mPv0);
        photo1 = (PhotoView) findView(R.id.mPv1);
        photo2 = (PhotoView) findView(R.id.mPv2);
        photo3 = (PhotoView) findView(R.id.mPv3);


        // Read from resources here, so they exist only after views are set up; their order must
        // match the block ids.
        titles = new  String[]{getResources().getString(R.string.txt_fragmenta_title0),
        getResources().getString(R.string.txt_fragmenta_title1),
        getResources().getString(R.string.txt_fragmenta_title2),
        getResources().getString(R.string.txt_fragmenta_title3),
        getResources().getString(R.string.txt_fragmenta_title4),
        getResources().getString(R.string.txt_fragmenta_title5)};


        contents =new  String[]{getResources().getString(R.string.txt_fragmenta_content0),
        getResources().getString(R.string.txt_fragmenta_content1),
        getResources().getString(R.string.txt_fragmenta_content2),
        getResources().getString(R.string.txt_fragmenta_content3),
        getResources().getString(R.string.txt_fragmenta_content4),
        getResources().getString(R.string.txt_fragmenta_content5)};

        // Starts from a default welcome-user string and uses the logged-in username instead when
        // one is set. If the result is empty, only the welcome header is shown; otherwise the text
        // reads header, comma, space, name.
        String userName = getResources().getString(R.string.txt_activity_welcome_user);
        UserInfo user = LoginManager.getLoginInfo().user;
        if (user!=null && !TextUtils.isEmpty(user.username)) userName = user.username;

        if(TextUtils.isEmpty(userName)) nameText.setText(getResources().getString(R.string.txt_activity_welcome));
        else
        {
            String head = getResources().getString(R.string.txt_activity_welcome);
            String welName = head +", "+userName;
            nameText.setText(welName);
        }

        findView(R.id.block_0).setOnClickListener(this);
        findView(R.id.block_1).setOnClickListener(this);
        findView(R.id.block_2).setOnClickListener(this);
        findView(R.id.block_3).setOnClickListener(this);
        findView(R.id.block_4).setOnClickListener(this);
        findView(R.id.block_5).setOnClickListener(this);

        // Until a device page reports devices, tapping the add text starts adding a device; after
        // that it opens MainActivity. The add icon below repeats the same choice, so the two
        // handlers should be kept in step.
        findView(R.id.mTv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if(hasDevices) startActivity(new Intent(getContext(), MainActivity.class));
                else AddDeviceActivity.launch(HomeFragment.this, context, 5);
            }
        });

        findView(R.id.mIv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasDevices) startActivity(new Intent(getContext(), MainActivity.class));
                else AddDeviceActivity.launch(HomeFragment.this, context, 5);
            }
        });

        // Opens MainActivity unconditionally, without reading hasDevices.
        findView(R.id.view_B).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MainActivity.class));
            }
        });
        findView(R.id.mTv_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("aaa","alert================  ");
                // Sets AccountHolder.tabIndex to 999 and opens MainActivity with fragment_index 1.
                // It then resets the alert text to no new alert; the red dot and the stored alarm
                // id are left as they are.
                AccountHolder.tabIndex=999;
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("fragment_index", 1);
                startActivity(intent);
                alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
            }
        });


        final String lastAlarm = UserPrefs.userPrefs().getUserString("key_alarm_id","");
        AlarmRequestManager.getInstance().queryAlarmsDefault(new AlarmRequestManager.PageListener() {
            @Override
            public void onPageLoaded(int pageNum, List list, int totalCount) {
                if (null==list) {
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    redDot.setVisibility(View.GONE);
                    return;
                }
                if(list.isEmpty())
                {
                    redDot.setVisibility(View.GONE);
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    return;
                }
                alertText.setText(getResources().getString(R.string.txt_fragmenta_alert));

                String curAlarm = ((AlarmItem)list.get(0)).id;

                if(TextUtils.isEmpty(lastAlarm)) redDot.setVisibility(View.VISIBLE);
                else{
                    if(lastAlarm.contentEquals(curAlarm)) redDot.setVisibility(View.GONE);
                    else redDot.setVisibility(View.VISIBLE);
                }
                UserPrefs.userPrefs().putUserString("key_alarm_id",((AlarmItem) list.get(0)).id);
            }

        });
        // Results come through two callbacks. onPage is gated on isActive and resumed and also
        // updates hasDevices. onSaved updates the views without either check.
        DeviceManager.getInstance().refreshDevices(new DeviceManager.PagedLoadCallback() {
            @Override
            public void onPage(int from, boolean isFullList, List list) {
                // Pages arriving after the fragment is inactive or paused are dropped, and the
                // views keep what they showed before.
                if (isActive() && resumed) {
                    // A null list and an empty list both show the empty view and the
                    // add-new-devices text and clear hasDevices.
                    if (null == list) {
                        Log.e("aaa","================  refreshDevices  A");
                        emptyView.setVisibility(View.VISIBLE);
                        deviceListView.setVisibility(View.GONE);
                        addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                        hasDevices=false;
                    } else {
                        if (list.isEmpty()) {
                            Log.e("aaa", "================  refreshDevices  B");
                            emptyView.setVisibility(View.VISIBLE);
                            deviceListView.setVisibility(View.GONE);
                            addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                            hasDevices=false;
                        } else {
                            hasDevices = true;
                            addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_device_list));
                            emptyView.setVisibility(View.GONE);
                            deviceListView.setVisibility(View.VISIBLE);
                            // Shows one icon per device, up to four. For one to three devices the
                            // extra slots are hidden, and five or more devices fill all four slots
                            // from the first four items. Each URL comes from UrlConfig.iconUrl on
                            // device_model and passes through UrlUtils.buildUrlWithToken before
                            // ImageLoader loads it.
                            if (list.size() == 1) {
                                photo0.setVisibility(View.VISIBLE);
                                photo1.setVisibility(View.GONE);
                                photo2.setVisibility(View.GONE);
                                photo3.setVisibility(View.GONE);

                                String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                                ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));

                            } else if (list.size() == 2) {
                                photo0.setVisibility(View.VISIBLE);
                                photo1.setVisibility(View.VISIBLE);
                                photo2.setVisibility(View.GONE);
                                photo3.setVisibility(View.GONE);

                                String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                                String url1 = UrlConfig.iconUrl(((DeviceItem) list.get(1)).device_model);
                                ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));
                                ImageLoader.setViewImage(photo1, UrlUtils.buildUrlWithToken(url1));
                            } else if (list.size() == 3) {
                                photo0.setVisibility(View.VISIBLE);
                                photo1.setVisibility(View.VISIBLE);
                                photo2.setVisibility(View.VISIBLE);
                                photo3.setVisibility(View.GONE);

                                String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                                String url1 = UrlConfig.iconUrl(((DeviceItem) list.get(1)).device_model);
                                String url2 = UrlConfig.iconUrl(((DeviceItem) list.get(2)).device_model);

                                ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));
                                ImageLoader.setViewImage(photo1, UrlUtils.buildUrlWithToken(url1));
                                ImageLoader.setViewImage(photo2, UrlUtils.buildUrlWithToken(url2));

                            } else if (list.size() >= 4) {
                                photo0.setVisibility(View.VISIBLE);
                                photo1.setVisibility(View.VISIBLE);
                                photo2.setVisibility(View.VISIBLE);
                                photo3.setVisibility(View.VISIBLE);

                                String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                                String url1 = UrlConfig.iconUrl(((DeviceItem) list.get(1)).device_model);
                                String url2 = UrlConfig.iconUrl(((DeviceItem) list.get(2)).device_model);
                                String url3 = UrlConfig.iconUrl(((DeviceItem) list.get(3)).device_model);

                                ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));
                                ImageLoader.setViewImage(photo1, UrlUtils.buildUrlWithToken(url1));
                                ImageLoader.setViewImage(photo2, UrlUtils.buildUrlWithToken(url2));
                                ImageLoader.setViewImage(photo3, UrlUtils.buildUrlWithToken(url3));
                            }

                        }
                    }
                }
            }

            // Refreshes the text and icons from the list passed in. Unlike onPage it leaves
            // hasDevices alone, and in the non-empty case it does not switch emptyView and
            // deviceListView.
            @Override
            public void onSaved(boolean isFullList, List list) {

                if (null == list)
                {
                    emptyView.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);
                    addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                }
                else
                {
                    if(list.isEmpty())
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        deviceListView.setVisibility(View.GONE);
                        addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                    }
                    else {
                        addDeviceText.setText(getResources().getString(R.string.txt_fragmenta_device_list));
                        // Only sizes one to four have a branch; with five or more devices no
                        // branch runs and the icons keep their previous state.
                        if (list.size() == 1)
                        {
                            photo0.setVisibility(View.VISIBLE);
                            photo1.setVisibility(View.GONE);
                            photo2.setVisibility(View.GONE);
                            photo3.setVisibility(View.GONE);

                            String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                            ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));

                        }
                        else if (list.size() == 2)
                        {
                            photo0.setVisibility(View.VISIBLE);
                            photo1.setVisibility(View.VISIBLE);
                            photo2.setVisibility(View.GONE);
                            photo3.setVisibility(View.GONE);

                            String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                            String url1 = UrlConfig.iconUrl(((DeviceItem) list.get(1)).device_model);
                            ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));
                            ImageLoader.setViewImage(photo1, UrlUtils.buildUrlWithToken(url1));
                        }
                        else if (list.size() == 3)
                        {
                            photo0.setVisibility(View.VISIBLE);
                            photo1.setVisibility(View.VISIBLE);
                            photo2.setVisibility(View.VISIBLE);
                            photo3.setVisibility(View.GONE);

                            String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                            String url1 = UrlConfig.iconUrl(((DeviceItem) list.get(1)).device_model);
                            String url2 = UrlConfig.iconUrl(((DeviceItem) list.get(2)).device_model);

                            ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));
                            ImageLoader.setViewImage(photo1, UrlUtils.buildUrlWithToken(url1));
                            ImageLoader.setViewImage(photo2, UrlUtils.buildUrlWithToken(url2));

                        }
                        else if (list.size() == 4)
                        {
                            photo0.setVisibility(View.VISIBLE);
                            photo1.setVisibility(View.VISIBLE);
                            photo2.setVisibility(View.VISIBLE);
                            photo3.setVisibility(View.VISIBLE);

                            String url0 = UrlConfig.iconUrl(((DeviceItem) list.get(0)).device_model);
                            String url1 = UrlConfig.iconUrl(((DeviceItem) list.get(1)).device_model);
                            String url2 = UrlConfig.iconUrl(((DeviceItem) list.get(2)).device_model);
                            String url3 = UrlConfig.iconUrl(((DeviceItem) list.get(3)).device_model);

                            ImageLoader.setViewImage(photo0, UrlUtils.buildUrlWithToken(url0));
                            ImageLoader.setViewImage(photo1, UrlUtils.buildUrlWithToken(url1));
                            ImageLoader.setViewImage(photo2, UrlUtils.buildUrlWithToken(url2));
                            ImageLoader.setViewImage(photo3, UrlUtils.buildUrlWithToken(url3));
                        }
                    }
                }
            }
        });

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflates fragment_a with a null root, as the other fragments here do.
        return inflater.inflate(R.layout.fragment_a, null);
    }
}
