/*
 * Shows the profile of the user a device is shared with, plus a grid of that user's permissions on
 * the device, and lets the owner switch each permission on or off. initViewsAndEvents loads the
 * device and the SharingInfo from the intent, then builds the grid from a per-device-type item
 * list and fetches the contact details asynchronously. Each switch sends a one-key JSON body to
 * the server and, on success, flips the permission in mShareInfo and returns the updated object as
 * the activity result. Tapping the live video, notify or answering cell opens ScheduleActivity
 * with a matching schedule_type.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.FriendMgr;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthorMgrActivity extends BaseSwipeBackActivity implements AdapterView.OnItemClickListener
{
    /**
     * Key used both to read the SharingInfo from the launching intent and to pass it on to
     * ScheduleActivity.
     */
    public final static String EXTRA_SHARE_INFO = "share_info";
    /**
     * Key of the result extra that carries the updated SharingInfo back to the caller after every
     * successful toggle.
     */
    public final static String REQUEST_RESULT = "result";

    /**
     * Item ids: they match ItemInfo.Id, select catalogue entries in createItemsList and serve as
     * the grid's item ids.
     */
    protected static final int ID_LIVEVIDEO         = 1;
    protected static final int ID_NOTIFY            = 2;
    protected static final int ID_PLAYBACK          = 3;
    protected static final int ID_ANSWERING         = 4;
    protected static final int ID_ROTATION          = 5;
    protected static final int ID_LIGHTING          = 6;
    protected static final int ID_VIDEO_DOWNLOAD    = 7;

    /**
     * The order of ids in each array is the order of cells in the grid, because createItemsList
     * walks these arrays, not ALL_ITEMS.
     */
    static final int[]  ITEMS_CAMERA        = new int[] { ID_LIVEVIDEO, ID_NOTIFY, ID_PLAYBACK, ID_VIDEO_DOWNLOAD };
    static final int[]  ITEMS_DBELL         = new int[] { ID_LIVEVIDEO, ID_NOTIFY, ID_PLAYBACK, ID_ANSWERING, ID_LIGHTING, ID_VIDEO_DOWNLOAD };
    static final int[]  ITEMS_DLAMP         = new int[] { ID_LIVEVIDEO, ID_NOTIFY, ID_PLAYBACK, ID_LIGHTING, ID_VIDEO_DOWNLOAD };
    static final int[]  ITEMS_POVIT         = new int[] { ID_LIVEVIDEO, ID_NOTIFY, ID_PLAYBACK, ID_ROTATION, ID_VIDEO_DOWNLOAD };
    static final int[]  ITEMS_GARDEN_LAMP   = new int[] { ID_LIVEVIDEO, ID_NOTIFY, ID_PLAYBACK, ID_LIGHTING, ID_ROTATION, ID_VIDEO_DOWNLOAD };
    static final int[]  ITEMS_PTZ           = new int[] { ID_LIVEVIDEO, ID_NOTIFY, ID_PLAYBACK, ID_ROTATION, ID_VIDEO_DOWNLOAD };

    /**
     * Shared catalogue of every item: icon, label, the permission sign checked with isPermOpen and
     * sent to the server, and the initial Enable flag; createItemsList clones entries so
     * per-screen changes to Enable stay off these shared objects.
     */
    @SuppressLint("UseSparseArrays")
    static final ArrayList<ItemInfo>    ALL_ITEMS = new ArrayList<ItemInfo>();
    static
    {
        // Enable decides whether the cell's container and icon views are enabled and whether a tap
        // on the cell does anything.
        ALL_ITEMS.add(new ItemInfo(ID_LIVEVIDEO, R.drawable.devset_camera, R.string.txt_setting_item_livevideo, "rb", true));
        ALL_ITEMS.add(new ItemInfo(ID_NOTIFY, R.drawable.devset_notify, R.string.txt_setting_item_alarm_push, "al", true));
        ALL_ITEMS.add(new ItemInfo(ID_PLAYBACK, R.drawable.devset_playback, R.string.txt_setting_item_playback, "pb", false));
        ALL_ITEMS.add(new ItemInfo(ID_ANSWERING, R.drawable.devset_answer, R.string.txt_setting_item_answer, "answering", true));

        ALL_ITEMS.add(new ItemInfo(ID_ROTATION, R.drawable.devset_rotation, R.string.txt_setting_item_rotation, "rotation", false));
        ALL_ITEMS.add(new ItemInfo(ID_LIGHTING, R.drawable.devset_lighting, R.string.txt_setting_item_light_ctrl, "lighting", false));
        ALL_ITEMS.add(new ItemInfo(ID_VIDEO_DOWNLOAD, R.drawable.devset_video_download, R.string.txt_setting_item_video_download, "vdownload", false));

    }

    /**
     * Share record whose permissions are shown; OnSwitchListener updates it in place and sends it
     * back as the result.
     */
    protected SharingInfo mShareInfo;
    protected DeviceItem mDeviceItem;

    protected ImageView mIvPhoto;
    protected ImageView mIvGender;
    protected TextView mTvUserName;
    protected TextView mTvWhatup;
    protected GridView  mItemsGView;
    protected GridItemAdaper    mItemsAdaper;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.fragment_set_auth_mgr);
        setTitle(R.string.title_people_friend_profile);

        // Both values are dereferenced later without checks, so the intent must carry a known
        // device id and a share info extra.
        mDeviceItem = DeviceMgr.getInstanceDevice(getIntentExtraId());
        mShareInfo = (SharingInfo) getIntent().getSerializableExtra(EXTRA_SHARE_INFO);

        initView();
        initData();
    }

    private void initView()
    {
        mIvPhoto = findViewById(R.id.iv_user_photo);
        mIvGender = findViewById(R.id.iv_user_gender);
        mTvUserName = findViewById(R.id.tv_user_name);
        mTvWhatup = findViewById(R.id.tv_what_up);
        mItemsGView = findViewById(R.id.items_conatiner);

        List<ItemInfo> lst = createItemsList();
        // With an empty list the grid is hidden and mItemsAdaper stays null; clicks can only come
        // from the grid, so nothing reads it then.
        if (Utils.isEmpty(lst))
        {
            mItemsGView.setVisibility(View.GONE);
        }
        else
        {
            mItemsAdaper = new GridItemAdaper(lst);
            mItemsGView.setAdapter(mItemsAdaper);
            mItemsGView.setOnItemClickListener(this);
            mItemsGView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks an id array by device type, then copies the matching catalogue entries in that order,
     * keeping ID_LIGHTING only where the device allows it. Example: type 8 with a bound device of
     * type 6 gives all six ITEMS_DBELL cells; type 3 uses the same array but its lighting entry
     * fails every check, giving five.
     */
    private List<ItemInfo> createItemsList()
    {
        ArrayList<ItemInfo> data = new ArrayList<ItemInfo>();

        // the permission items offered depend on the device type
        int[] ids = null;
        switch (mDeviceItem.type())
        {
        case 3:
        case 8:
            ids = ITEMS_DBELL;
            break;

        case 6:
            ids = ITEMS_DLAMP;
            break;

        case 7:
            ids = ITEMS_POVIT;
            break;
            
        case 14:
            ids = ITEMS_GARDEN_LAMP;
            break;

        default:
            // Every type not listed above lands here; extend flag 9 selects the PTZ list,
            // otherwise the plain camera list.
            if (mDeviceItem.isExtendValid(9))
                ids = ITEMS_PTZ;
            else
                ids = ITEMS_CAMERA;
            break;
        }

        for (int id : ids)
        {
            // Linear search in the catalogue; the break below stops at the first entry with a
            // matching id.
            for (ItemInfo item : ALL_ITEMS)
            {
                if (id != item.Id) continue;

                if (id == ID_LIGHTING)
                {
                    // Lighting is offered for type 8 only when a device of type 6 is bound to it,
                    // and always for types 6 and 14.
                    if (mDeviceItem.type() == 8)
                    {
                        DbellItem dbellItem = (DbellItem) mDeviceItem;
                        if (dbellItem.getBindDevice() != null && dbellItem.getBindDevice().type() == 6)
                        {
                            data.add(item.clone());
                        }
                    }
                    else if (mDeviceItem.type() == 6
                            || mDeviceItem.type() == 14)
                    {
                        data.add(item.clone());
                    }
                }
                else
                {
                    data.add(item.clone());
                }
                break;
            }
        }

        return data;
    }

    private void initData()
    {
        // Contact lookup is asynchronous; if it yields null the name falls back to friend_name,
        // then to_email, then to_phone, and no photo is set.
        FriendMgr.getContactInfo(mShareInfo.user_id, new FriendMgr.OnGetContactListener()
        {
            @Override
            public void onResult(ContactInfo info)
            {
                if (info != null)
                {
                    PictureMgr.setViewImage(info.photoid, 0, mIvPhoto);

                    // Gender 1 and 2 show an icon; any other value hides it.
                    if (info.gender == 1)
                    {
                        mIvGender.setImageResource(R.drawable.gender_male_icon);
                        mIvGender.setVisibility(View.VISIBLE);
                    }
                    else if (info.gender == 2)
                    {
                        mIvGender.setImageResource(R.drawable.gender_female_icon);
                        mIvGender.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mIvGender.setVisibility(View.GONE);
                    }

                    mTvUserName.setText(info.showName());
                    mTvWhatup.setText(info.about);
                }
                else
                {
                    mIvGender.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(mShareInfo.friend_name))
                        mTvUserName.setText(mShareInfo.friend_name);
                    else if (!TextUtils.isEmpty(mShareInfo.to_email))
                        mTvUserName.setText(mShareInfo.to_email);
                    else
                        mTvUserName.setText(mShareInfo.to_phone);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Disabled cells, including those disabled in bindView, ignore taps.
        ItemInfo item = mItemsAdaper.getItem(position);
        if (!item.Enable)
        {
            return;
        }

        // Only these three ids open a screen; playback, rotation, lighting and video download are
        // changed only through their switch.
        switch (item.Id)
        {
        case ID_LIVEVIDEO:
        {
            Intent intent = new Intent(AuthorMgrActivity.this, ScheduleActivity.class);
            intent.putExtra("device_id", mDeviceItem.physical_id);
            intent.putExtra(EXTRA_SHARE_INFO, mShareInfo);
            // Each item passes its own schedule_type (4, 1, 8) together with the device's physical
            // id and the share info.
            intent.putExtra("schedule_type", 4);
            startActivity(intent);
        }
            break;

        case ID_NOTIFY:
        {
            Intent intent = new Intent(AuthorMgrActivity.this, ScheduleActivity.class);
            intent.putExtra("device_id", mDeviceItem.physical_id);
            intent.putExtra(EXTRA_SHARE_INFO, mShareInfo);
            intent.putExtra("schedule_type", 1);
            startActivity(intent);
        }
            break;

        case ID_ANSWERING:
        {
            Intent intent = new Intent(AuthorMgrActivity.this, ScheduleActivity.class);
            intent.putExtra("device_id", mDeviceItem.physical_id);
            intent.putExtra(EXTRA_SHARE_INFO, mShareInfo);
            intent.putExtra("schedule_type", 8);
            startActivity(intent);
        }
            break;
        }
    }

    class GridItemAdaper extends CommonAdapter<ItemInfo>
    {
        public GridItemAdaper(List<ItemInfo> lst)
        {
            super(AuthorMgrActivity.this, lst, R.layout.item_sharing_authority);
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the item's Id instead of the position, so onItemClick's id argument equals
            // ItemInfo.Id.
            return getItem(position).Id;
        }

        @Override
        public void bindView(ViewHolder holder, ItemInfo item, ItemInfo prevItem)
        {
            // For device type 1, live video and notify are disabled at bind time; the flag is set
            // on the list's clone, so onItemClick then ignores those cells too.
            switch (mDeviceItem.type())
            {
            case 1:
                if (item.Id == ID_LIVEVIDEO || item.Id == ID_NOTIFY)
                    item.Enable = false;
                break;
            }

            holder.setEnabled(R.id.item_container, item.Enable);
            holder.setEnabled(R.id.iv_icon, item.Enable);

            holder.setViewImage(R.id.iv_icon, item.Icon);
            holder.setText(R.id.tv_name, item.Name);
            final LoadingSwitch ls = (LoadingSwitch) holder.getView(R.id.item_switch);
            // A new listener is attached on every bind, so a recycled cell's switch always acts on
            // the item currently shown.
            ls.setOnClickListener(new OnSwitchListener(item));
            // State 1 when the permission is open, else 0; OnSwitchListener uses 2 while loading
            // and 3 after a failure.
            ls.setState(!mShareInfo.isPermOpen(item.Sign) ? 0 : 1);
        }
    }

    /**
     * One grid cell; Id is final because it is the lookup key, while the other fields are plain
     * data copied by clone.
     */
    static class ItemInfo implements Serializable, Cloneable
    {
        private static final long serialVersionUID = 1L;

        public final int Id;
        public int Icon;
        public int Name;
        public String Sign;
        public boolean Enable;

        public ItemInfo(int id, int icon, int name, String sign, boolean enable)
        {
            Id = id;
            Icon = icon;
            Name = name;
            Sign = sign;
            Enable = enable;
        }

        /**
         * Shallow copy through Object.clone; all fields are primitives or a String, so changing
         * Enable on a copy leaves the catalogue entry as it is.
         */
        @Override
        protected ItemInfo clone()
        {
            ItemInfo info = null;
            try
            {
                info = (ItemInfo) super.clone();
            }
            catch (Exception e)
            {
            }
            return info;
        }
    }

    /**
     * Handles a tap on one cell's switch and keeps the item the switch belongs to.
     */
    class OnSwitchListener implements View.OnClickListener
    {
        final ItemInfo Item;

        public OnSwitchListener(ItemInfo item)
        {
            Item = item;
        }

        @Override
        public void onClick(View v)
        {
            final LoadingSwitch ls = (LoadingSwitch) v;

            String newValue;
            // The body asks for the opposite of the current state; for an open permission with
            // sign s it is {"s":0}, otherwise {"s":1}.
            if (mShareInfo.isPermOpen(Item.Sign))
            {
                newValue = "{\"" + Item.Sign + "\":0}";
            }
            else
            {
                newValue = "{\"" + Item.Sign + "\":1}";
            }

            // loading state while the request runs
            ls.setState(2);
            // The request is keyed by the share record's id, not by the device.
            DeviceRequest.sharePermis(mShareInfo.id, newValue, new HttpResult.OnCommonListener()
            {
                @Override
                public void onResult(int error)
                {
                    if (NetUtil.IsSuccess(error))
                    {
                        // On success the local permission is flipped from its state at response
                        // time, and the switch is set to match.
                        if (mShareInfo.isPermOpen(Item.Sign))
                        {
                            mShareInfo.setPermission(Item.Sign, 0);
                            ls.setState(0);
                        }
                        else
                        {
                            mShareInfo.setPermission(Item.Sign, 1);
                            ls.setState(1);
                        }

                        // The result is replaced on each success, so the caller receives the
                        // latest SharingInfo.
                        Intent data = new Intent();
                        data.putExtra(REQUEST_RESULT, mShareInfo);
                        setResult(RESULT_OK, data);
                    }
                    else
                    {
                        // On failure the local permission is left as it was, the switch shows
                        // state 3 and the server's error text is toasted.
                        ls.setState(3);
                        UIHelper.showToast(AuthorMgrActivity.this, NetUtil.errorDetail(error));
                    }
                }
            });
        }
    }
}
