/*
 * Shows a share-permission form for a list of devices and sends the chosen permissions as a JSON
 * array through DeviceRequest.shareDevices. The constructor used fixes the mode. Email mode takes
 * one typed address and keeps submit disabled until the address passes Utils.isEmail. Friends mode
 * lists preselected contacts as read-only text. initView shows only the permission rows that
 * getPermissionList collects across all devices, and on submit convertShareJson and getPermission
 * read the switch states back from those same rows, mapping each row to its JSON key through
 * ALL_VIEWS. The views that initView looks up must be set before initFragment runs or a submit
 * happens.
 */
package com.cydedex.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ShareOptionFragment extends StandardFragment {
    /** device type flag */
    public static final int DEVICE_TYPE_FLAG_Ptz = 0x0080_0000;

    /**
     * One permission row: Id is the row's view id, Name is the string resource for its label, Sign
     * is the key written into the permission JSON, and Open is the switch state the row starts
     * with.
     */
    static class ItemView {
        public final int Id;
        public final int Name;
        public String Sign;
        public boolean Open;
        public ItemView(int id, int name, String sign, boolean open) {
            Id = id;
            Name = name;
            Sign = sign;
            Open = open;
        }
    }

    public static final int SHARE_MODE_EMAIL = 0;
    public static final int SHARE_MODE_FRIENDS = 1;
    public static final int SHARE_MODE_CONTACT = 2;


    /**
     * Row ids for one kind of device, picked by device type in both getPermissionList and
     * getPermission; the same id appears in several arrays.
     */
    static final int[] VIEWS_CAMERA = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_video_download};

    static final int[] VIEWS_DBELL = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_answering,
            R.id.item_video_download};

    static final int[] VIEWS_SBELL = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_answering,
            R.id.item_lighting,
            R.id.item_video_download};

    static final int[] VIEWS_DLAMP = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_lighting,
            R.id.item_video_download};


    static final int[] VIEWS_POVIT = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_rotation,
            R.id.item_video_download};

    static final int[] VIEWS_GARDEN_LAMP = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_lighting,
            R.id.item_rotation,
            R.id.item_video_download};

    static final int[] VIEWS_PTZ = {
            R.id.item_livevideo,
            R.id.item_playback,
            R.id.item_notification,
            R.id.item_rotation,
            R.id.item_video_download};

    /**
     * Master table that initView uses to label rows and getPermission uses to turn a row id into
     * its JSON key; only the live-video row starts switched on.
     */
    static final ArrayList<ItemView> ALL_VIEWS = new ArrayList<>();
    static {
        ALL_VIEWS.add(new ItemView(R.id.item_livevideo, R.string.txt_share_share_option_live,"rb",true));
        ALL_VIEWS.add(new ItemView(R.id.item_notification, R.string.txt_share_share_option_alert,"al",false));
        ALL_VIEWS.add(new ItemView(R.id.item_playback, R.string.txt_share_share_option_play,"pb",false));
        ALL_VIEWS.add(new ItemView(R.id.item_answering, R.string.txt_share_share_option_answer,"answering",false));
        ALL_VIEWS.add(new ItemView(R.id.item_rotation, R.string.txt_share_share_option_rotation,"rotation",false));
        ALL_VIEWS.add(new ItemView(R.id.item_lighting, R.string.txt_share_share_option_lighting,"lighting",false));
        ALL_VIEWS.add(new ItemView(R.id.item_video_download, R.string.txt_share_share_option_video_download,"vdownload",false));
    }

    /** share mode */
    protected final int mShareMode;

    protected TextView mTvShareTip;
    protected EditText mEditShareto;
    protected EditText mEditContent;
    protected LoadingBtn mBtnSubmit;

    /**
     * Compound drawables of the message field, saved in initView so the focus listener can put
     * them back after hiding them.
     */
    protected Drawable[] mEditDrawable;

    protected List<DeviceItem> mDeviceList = null;
    /**
     * Stays null in email mode; only friends mode reads it.
     */
    protected List<ContactInfo> mShareList = null;

    /**
     * Email mode: the recipient is typed in, and textWatcher checks it before submit is allowed.
     */
    public ShareOptionFragment(List<DeviceItem> devices) {
        mShareMode = SHARE_MODE_EMAIL;
        mDeviceList = devices;
    }

    /**
     * Friends mode. friends must hold at least one contact, because initFragment reads element 0 to
     * build the recipient line.
     */
    public ShareOptionFragment(List<DeviceItem> devices, List<ContactInfo> friends) {
        mShareMode = SHARE_MODE_FRIENDS;
        mDeviceList = devices;
        mShareList = friends;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_share_option, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mTvShareTip = findViewById(R.id.tv_share_tip);
        mEditShareto = findViewById(R.id.tv_share_to);
        mEditContent = findViewById(R.id.edit_content);

        // Union of the row ids needed by any device in the list, so a row appears when at least
        // one device supports it.
        Set<Integer> permSet = getPermissionList();
        int currIndex = 0;
        int i = permSet.size() - 1;
        for (ItemView item : ALL_VIEWS) {
            TextTextItemView v = findViewById(item.Id);

            LoadingSwitch ls = v.getLoadingSwitchView();
            v.getKeyView().setText(item.Name);
            // Every row gets its label and default switch state even when hidden, so hidden rows
            // still hold a defined state when getPermission reads them.
            ls.setState(item.Open ? 1 : 0);

            if (permSet.contains(item.Id)) {
                v.setVisibility(View.VISIBLE);
                // Only visible rows get the click listener, so only their switches can be toggled;
                // onClickObserver recognises them by the switch id item_iv_switch.
                ls.setOnClickListener(onClickObserver);
                currIndex++;
            }
            else {
                v.setVisibility(View.GONE);
            }
        }

        mBtnSubmit = findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(onClickObserver);

        // Read once here, before any focus change, so the array holds the drawables set by the
        // layout.
        mEditDrawable = mEditContent.getCompoundDrawables();
        mEditContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The icons are hidden while the field has focus and restored from the saved copy
                // when focus leaves.
                if (hasFocus) {
                    mEditContent.setCompoundDrawables(null, null, null, null);
                } else {
                    mEditContent.setCompoundDrawables(
                            mEditDrawable[0], mEditDrawable[1],
                            mEditDrawable[2], mEditDrawable[3]);
                }
            }
        });
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.title_adddev_share_option);

        if (mShareMode == SHARE_MODE_FRIENDS) {
            // The tip is formatted with the contact count; for one contact the plural wording is
            // swapped by plain text replacement, which only takes effect when the resolved string
            // contains " friends:".
            String strTip = getString(R.string.txt_share_share_friend_tip, mShareList.size());
            if (mShareList.size() <= 1) {
                strTip = strTip.replace(" friends:", " friend:");
            }
            // Joins display names with ", "; for example, three contacts A, B and C give "A, B,
            // C".
            String shareTo = mShareList.get(0).showName();
            for (int i = 1; i < mShareList.size(); i++) {
                shareTo += (", " + mShareList.get(i).showName());
            }
            mTvShareTip.setText(strTip);
            mEditShareto.setText(shareTo);
            UIHelper.setReadOnly(mEditShareto, true);
            // The recipients are fixed here, so submit is enabled at once.
            mBtnSubmit.setEnabled(true);
        } else if (mShareMode == SHARE_MODE_EMAIL) {
            mTvShareTip.setText(R.string.txt_share_share_email_tip);
            mEditShareto.setHint(R.string.txt_edit_hint_email);
            mEditShareto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mEditShareto.addTextChangedListener(textWatcher);
            // Stays disabled until textWatcher sees a valid address.
            mBtnSubmit.setEnabled(false);
        }
    }

    /** get permission List */
    private Set<Integer> getPermissionList() {
        // Each device adds its row array to one set, so duplicate ids across devices collapse; an
        // empty device list yields an empty set, which hides every row.
        Set<Integer> total = new HashSet<>();
        for (DeviceItem item : mDeviceList) {
            switch (item.type()) {
                case 3: // doorbell
                    for (int id : VIEWS_DBELL) {
                        total.add(id);
                    }
                    break;
                case 6: // lamp
                    for (int id : VIEWS_DLAMP) {
                        total.add(id);
                    }
                    break;
                case 7: // povit
                    for (int id : VIEWS_POVIT) {
                        total.add(id);
                    }
                    break;
                case 8: // sbell
                    for (int id : VIEWS_SBELL) {
                        if (id == R.id.item_lighting) {
                            // lighting only when bound to a lamp
                            DbellItem dbellItem = (DbellItem) item;
                            // The cast assumes every type 8 item is a DbellItem; the other five
                            // rows are added whatever the binding.
                            if ((dbellItem.getBindDevice() != null) &&
                                    (dbellItem.getBindDevice().type() == 6)) {
                                total.add(id);
                            }
                        } else {
                            total.add(id);
                        }
                    }
                    break;
                case 14: // garden lamp
                    for (int id : VIEWS_GARDEN_LAMP) {
                        total.add(id);
                    }
                    break;
                default:
                    // Any other type falls back on isExtendValid(9): true selects the PTZ rows and
                    // false selects the camera rows.
                    if (item.isExtendValid(9)) {
                        for (int id : VIEWS_PTZ) {
                            total.add(id);
                        }
                    }
                    else {
                        for (int id : VIEWS_CAMERA) {
                            total.add(id);
                        }
                    }
                    break;
            }
        }
        return total;
    }

    /**
     * Shared by the row switches and the submit button, which it tells apart by view id.
     */
    final View.OnClickListener onClickObserver = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_iv_switch:
                    LoadingSwitch ls = (LoadingSwitch)v;
                    ls.switchState();
                    break;
                case R.id.btn_submit:
                    // Loading stops only in the callback, and only when the fragment is still
                    // valid.
                    mBtnSubmit.startLoading();
                    // submit all devices to Cloud
                    DeviceRequest.shareDevices(convertShareJson(), new HttpResult.OnCommonListener() {
                        @Override
                        public void onResult(int result) {
                            // Skips all UI work if the response arrives after the fragment is no
                            // longer valid, since its views and activity may be gone.
                            if (isFragmentValid()) {
                                mBtnSubmit.stopLoading();
                                if (NetUtil.IsSuccess(result)) {
                                    // On success the whole hosting activity is closed, not just
                                    // this fragment, and then a toast confirms the share.
                                    getActivity().finish();
                                    UIHelper.showToast(mContext, R.string.errcode_share_ok);
                                } else {
                                    // A failure keeps the form open and shows the text that
                                    // NetUtil.errorDetail gives for the result code.
                                    UIHelper.showToast(mContext, NetUtil.errorDetail(result));
                                }
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // The address is trimmed here and again in convertShareJson, so the check and the sent
            // value use the same text.
            String text = s.toString().trim();
            mBtnSubmit.setEnabled(Utils.isEmail(text));
        }
    };

    /**
     * Builds one JSON object per device in email mode and one per device per contact in friends
     * mode; for example, two devices and three friends give six objects. The "type" field carries
     * the mode number itself (0 or 1), and every object carries the same message text and its
     * device's permission string.
     */
    protected String convertShareJson() {
        JSONArray jsonArr = new JSONArray();
        String content = mEditContent.getText().toString();
        for (DeviceItem device : mDeviceList) {
            try {
                // The permission is computed once per device and reused for all of that device's
                // recipients.
                String perm = getPermission(device);
                if (mShareMode == SHARE_MODE_FRIENDS) {
                    for (ContactInfo info : mShareList) {
                        JSONObject obj = new JSONObject();
                        obj.put("physical_id", device.physical_id);
                        obj.put("type", mShareMode);
                        obj.put("share_to", info.id);
                        obj.put("permission", perm);
                        obj.put("share_desc", content);
                        jsonArr.put(obj);
                    }
                } else if (mShareMode == SHARE_MODE_EMAIL) {
                    JSONObject obj = new JSONObject();
                    obj.put("physical_id", device.physical_id);
                    obj.put("type", mShareMode);
                    obj.put("share_to", mEditShareto.getText().toString().trim());
                    obj.put("permission", perm);
                    obj.put("share_desc", content);
                    jsonArr.put(obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonArr.toString();
    }

    /**
     * Returns a JSON object string that maps each of the device's row keys to 1 for a switch that
     * is on and 0 otherwise. For example, a plain camera with only live video on gives rb 1, pb 0,
     * al 0 and vdownload 0. On an exception, the keys written so far are returned.
     */
    private String getPermission(DeviceItem device) {
        JSONObject perm = new JSONObject();
        try {
            int[] ids;
            // Type 8 uses its own list, so its lighting switch is sent as "lighting"; type 3
            // sends no lighting key.
            switch (device.type()) {
                case 3:
                    ids = VIEWS_DBELL;
                    break;
                case 8:
                    ids = VIEWS_SBELL;
                    break;
                case 14:
                    ids = VIEWS_GARDEN_LAMP;
                    break;
                case 6:
                    ids = VIEWS_DLAMP;
                    break;
                case 7:
                    ids = VIEWS_POVIT;
                    break;
                default:
                    if (device.isExtendValid(9)) {
                        ids = VIEWS_PTZ;
                    }
                    else {
                        ids = VIEWS_CAMERA;
                    }
                    break;
            }
            // Each row id is looked up in ALL_VIEWS to get its key, and its switch is read from
            // the on-screen row whether that row is visible or not.
            for (int viewId : ids) {
                for (ItemView item : ALL_VIEWS) {
                    if (item.Id == viewId) {
                        LoadingSwitch ls = findViewById(viewId).findViewById(R.id.item_iv_switch);
                        if (ls.getState() == 1) {
                            perm.put(item.Sign, 1);
                        }
                        else {
                            perm.put(item.Sign, 0);
                        }
                        break;
                    }
                }
            }

            // Type 7 permissions always carry these three extra keys set to 1, with no row behind
            // them.
            if (device.type() == 7) {
                /** attach the other device status to POVIT */
                perm.put("temperature", 1);
                perm.put("humidity", 1);
                perm.put("bluetooth", 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return perm.toString();
    }
}
