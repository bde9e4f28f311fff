/*
 * Shows one sharing recipient's profile and a grid of permission switches for a shared device.
 * initViewsAndEvents reads device_item and share_info from the intent. initView then builds bit
 * flags in computeCapacity and hands them to an AuthorityAdapter, and loadContact fills in the
 * profile. Toggling a switch sends that single permission to the server through
 * onAuthorityChanged; on success it updates sharingInfo and returns it as the activity result.
 * Tapping the live video (index 1) or answering (index 5) cell opens ScheduleActivity for this
 * recipient.
 */
package com.cydedex.ui.devset.shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.devset.schedule.ScheduleActivity;

import account.ContactDao;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.UrlUtils;

public class AuthorMgrActivity extends BaseActivity2 implements AdapterView.OnItemClickListener, AuthorityAdapter.AuthorityChangeListener {
    protected SharingInfo sharingInfo;
    protected DeviceItem deviceItem;
    protected AuthorityAdapter authorityAdapter;
    /**
     * Created lazily by getContactManager. It stays null if ContactDao has no instance.
     */
    private ContactDao contactManager;
    /**
     * The following four values are built only by computeCapacity and passed to the adapter once.
     * showFlags marks which permissions get a cell, permFlags which are on, and lockedFlags which
     * switches are disabled; itemCount counts the shown cells.
     */
    private int showFlags = 0;
    private int itemCount = 0;
    private int lockedFlags = 0;
    private int permFlags = 0;
    protected SimpleDraweeView photoView;
    protected ImageView genderView;
    protected TextView nameView;
    protected TextView aboutView;
    protected GridView itemGrid;

    private ContactDao getContactManager() {
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }
        return contactManager;
    }

    private void loadContact() {
        // The name is bound from sharingInfo first so that something shows before the contact
        // query answers, and it is bound again if the query returns no contact.
        bindName();
        if (getContactManager() != null) {
            getContactManager().queryContact(sharingInfo.user_id, new ContactDao.ContactCallback() {
                @Override
                public void onContact(ContactInfo contact) {
                    if (contact != null) {
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), photoView);
                        int gender = contact.gender;
                        // A gender of 1 or 2 picks the male or female icon; any other value hides
                        // the icon.
                        if (gender == 1) {
                            genderView.setImageResource(R.drawable.gender_male_icon);
                            genderView.setVisibility(View.VISIBLE);
                        } else if (gender == 2) {
                            genderView.setImageResource(R.drawable.gender_female_icon);
                            genderView.setVisibility(View.VISIBLE);
                        } else {
                            genderView.setVisibility(View.GONE);
                        }
                        nameView.setText(contact.showName());
                        aboutView.setText(contact.about);
                    } else {
                        genderView.setVisibility(View.GONE);
                        bindName();
                    }
                }
            });
        }
    }

    private void initView() {
        photoView = findViewById(R.id.iv_user_photo);
        genderView = findViewById(R.id.iv_user_gender);
        nameView = findViewById(R.id.tv_user_name);
        aboutView = findViewById(R.id.tv_what_up);
        itemGrid = findViewById(R.id.items_conatiner);
        // For a device whose device_type field is 19, no flags are computed, itemCount stays 0 and
        // the grid is hidden.
        if (deviceItem.device_type != 19) {
            computeCapacity();
        }
        if (itemCount == 0) {
            Logger.logDebugMessage("capacityItemCount=" + itemCount);
            itemGrid.setVisibility(View.GONE);
        } else {
            authorityAdapter = new AuthorityAdapter(this, showFlags, itemCount, permFlags, lockedFlags, deviceItem.type(), this);
            itemGrid.setAdapter(authorityAdapter);
            itemGrid.setOnItemClickListener(this);
            itemGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds permissions one at a time. For each, it sets the bit in showFlags, sets it in permFlags
     * when sharingInfo reports the key open, and increments itemCount. computeCapacity always
     * shows and locks alarm push, and types 15 and 16 stop right after it with a count of 1.
     * Example: type 7 shows al, rb, rotation, pb and vdownload, giving showFlags 0x1F and a count
     * of 5. Type 8 bound to a type 6 device, with isExtendValid(9, false) false, gives showFlags
     * 0x7B, lockedFlags 0x21 and a count of 6.
     */
    private void computeCapacity() {
        showFlags |= AuthorityAdapter.MASK_AL;
        lockedFlags |= AuthorityAdapter.MASK_AL;
        if (sharingInfo.isPermOpen("al")) {
            permFlags |= AuthorityAdapter.MASK_AL;
        }
        itemCount++;
        if (deviceItem.type() == 15 || deviceItem.type() == 16) {
            return;
        }
        showFlags |= AuthorityAdapter.MASK_RB;
        if (sharingInfo.isPermOpen("rb")) {
            permFlags |= AuthorityAdapter.MASK_RB;
        }
        itemCount++;
        // Rotation is shown for type 7, for type 14, or when isExtendValid(9, false) is true.
        if (deviceItem.type() == 7 || deviceItem.type() == 14 || deviceItem.isExtendValid(9, false)) {
            showFlags |= AuthorityAdapter.MASK_ROTATION;
            if (sharingInfo.isPermOpen("rotation")) {
                permFlags |= AuthorityAdapter.MASK_ROTATION;
            }
            itemCount++;
        }
        if (deviceItem.type() != 30) {
            showFlags |= AuthorityAdapter.MASK_PB;
            if (sharingInfo.isPermOpen("pb")) {
                permFlags |= AuthorityAdapter.MASK_PB;
            }
            itemCount++;
        }

        showFlags |= AuthorityAdapter.MASK_VDOWN;
        if (sharingInfo.isPermOpen("vdownload")) {
            permFlags |= AuthorityAdapter.MASK_VDOWN;
        }
        itemCount++;

        if (deviceItem.type() == 3 || deviceItem.type() == 8) {
            showFlags |= AuthorityAdapter.MASK_ANSWER;
            if (sharingInfo.isPermOpen("answering")) {
                permFlags |= AuthorityAdapter.MASK_ANSWER;
            }
            // The answering switch is shown but locked, like alarm push.
            lockedFlags |= AuthorityAdapter.MASK_ANSWER;
            itemCount++;
        }
        boolean hasLamp;
        // For type 8, the lighting cell depends on the bound device being type 6; for any other
        // type, the device itself must be type 6 or 14.
        if (deviceItem.type() == 8) {
            hasLamp = deviceItem.getBindDevice() != null && deviceItem.getBindDevice().type() == 6;
        } else {
            hasLamp = deviceItem.type() == 6 || deviceItem.type() == 14;
        }
        if (hasLamp) {
            showFlags |= AuthorityAdapter.MASK_LIGHT;
            itemCount++;
            if (sharingInfo.isPermOpen("lighting")) {
                permFlags |= AuthorityAdapter.MASK_LIGHT;
            }
        }

    }

    /**
     * Falls back from friend_name to to_email to to_phone, using the first one that is not empty.
     */
    private void bindName() {
        if (!TextUtils.isEmpty(sharingInfo.friend_name)) {
            nameView.setText(sharingInfo.friend_name);
        } else if (!TextUtils.isEmpty(sharingInfo.to_email)) {
            nameView.setText(sharingInfo.to_email);
        } else {
            nameView.setText(sharingInfo.to_phone);
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_set_auth_mgr);
        setTitle(R.string.title_people_friend_profile);
        // Both extras must be present, because initView and computeCapacity dereference deviceItem
        // and sharingInfo without null checks.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        sharingInfo = (SharingInfo) getIntent().getSerializableExtra("share_info");
        initView();
        loadContact();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // getItemIndex turns the grid position into a permission index. Index 1 opens the type 4
        // schedule unless the device type is 1, index 5 opens the type 8 schedule, and any other
        // cell does nothing.
        switch (authorityAdapter.getItemIndex(position)) {
            case 1:
                if (deviceItem.type() == 1) {
                    return;
                }
                Intent scheduleIntent = new Intent(this, ScheduleActivity.class);
                scheduleIntent.putExtra("extra_device_id", deviceItem.physical_id);
                scheduleIntent.putExtra("share_info", sharingInfo);
                scheduleIntent.putExtra("schedule_type", 4);
                startActivity(scheduleIntent);
                return;
            case 5:
                Intent intent = new Intent(this, ScheduleActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                intent.putExtra("share_info", sharingInfo);
                intent.putExtra("schedule_type", 8);
                startActivity(intent);
                return;
            default:
                break;
        }
    }

    @Override
    public void onAuthorityChanged(View v, final int state, final int position) {
        final LoadingSwitch loadingSwitch = (LoadingSwitch) v;
        final String permissionName = authorityAdapter.getPermissionName(position);
        String json;
        // Any state other than 1 is sent as 0, so the body is for example {"rb":1} or {"rb":0}.
        if (state == 1) {
            json = "{\"" + permissionName + "\":1}";
        } else {
            json = "{\"" + permissionName + "\":0}";
        }
        loadingSwitch.setLoading(true);
        DeviceApi.setSharePermission(sharingInfo.id, json, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int code) {
                loadingSwitch.setLoading(false);
                if (ErrorCodes.isSuccess(code)) {
                    // sharingInfo changes only after the server accepts the change. The whole
                    // object is then set as the result, so the caller receives the new permission.
                    if (state == 1) {
                        sharingInfo.setPermission(permissionName, 1);
                    } else {
                        sharingInfo.setPermission(permissionName, 0);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("result", sharingInfo);
                    setResult(RESULT_OK, intent);
                } else {
                    // On failure sharingInfo keeps its old value and the switch's cancel is
                    // called.
                    loadingSwitch.cancel();
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }
}
