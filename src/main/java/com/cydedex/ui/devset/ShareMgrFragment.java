/*
 * Shows a device's sharing switch and a grid of the users it is shared with, in one of two modes
 * set by the is_edit argument. In view mode it fetches the list from DeviceMgr and keeps only
 * accepter entries. The switch turns device sharing on or off, each entry's own switch toggles
 * that share, and a trailing add tile opens ShareDeviceActivity. The menu's edit item opens
 * ShareEditActivity, whose returned list replaces mShareList. In edit mode the list comes from
 * ShareEditActivity, and each delete click moves an entry from mShareList to mDeleteList, which
 * that activity reads through getShareList.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.FriendMgr;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.ShareDeviceActivity;
import com.cydedex.ui.fragment.StandardFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备分享列表
 */
@SuppressLint("ValidFragment")
public class ShareMgrFragment extends StandardFragment implements AdapterView.OnItemClickListener
{
    //页面对应RequestCode
    public static final int REQUEST_SHARE_EDIT = 1; //编辑分享列表
    /**
     * onActivityResult uses the two request codes to tell which page returned.
     */
    public static final int REQUEST_AUTHOR_MGR = 2; //管理分享权限

    /**
     * The argument key for the mode flag is read back in onCreate.
     */
    private static final String EXTRA_IS_EDIT = "is_edit";
    
    protected boolean mIsEdit; //区分是否编辑页面以及默认页面
    private DeviceItem mDeviceItem;//设备对象
    private DeviceMgr mDeviceMgr; //设备管理
    protected FooterGridAdaper mAdaper = null; //网格Adapter
    /**
     * The adapter, the click handlers and both activity results all share this one list.
     */
    protected List<SharingInfo> mShareList = null; //分享列表
    /**
     * This stays null until the first delete click in edit mode.
     */
    protected List<SharingInfo> mDeleteList = null; //待删除分享列表

    protected TextTextItemView mSwitchContainer; //操作按钮父控件
    protected TextView mSwitchHint; //开关左侧提示
    protected View mShareContainer; //引用share-container控件
    protected LoadingSwitch mSwitchView; //开关视图
    protected GridView mGridView; //网格视图

    /**
     * 加载分享列表Fragment
     * @param item 设备对象
     * @param is_edit 是否编辑页面
     * */
    public static ShareMgrFragment getInstance(DeviceItem item, boolean is_edit) {
        // Values go into the arguments bundle, so they are only readable from onCreate onward.
        ShareMgrFragment fragment = new ShareMgrFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ShareEditActivity.EXTRA_DEVICE_ITEM, item);
        bundle.putBoolean(EXTRA_IS_EDIT, is_edit);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for the edit menu item to be created at all.
        setHasOptionsMenu(true);
        mDeviceItem = (DeviceItem) serializeFromArguments(ShareEditActivity.EXTRA_DEVICE_ITEM);
        // If the argument is missing, the fragment falls back to view mode.
        mIsEdit = booleanFromArguments(EXTRA_IS_EDIT, false);
        //获取设备管理器
        mDeviceMgr = DeviceMgr.getCurrInstance();
    }

    /**
     * 设置分享列表
     * @param lst 分享列表
     * */
    public void setShareList(List<SharingInfo> lst) {
        //区分添加与编辑页面
        if (!mIsEdit && lst != null) {
            // Only entries whose isAccepter() is true are kept. If none match, mShareList stays
            // null and the grid shows just the add tile. For example, 3 entries with 1 accepter
            // leave a list of 1.
            mShareList = null; //置空分享列表，并对列表进行过滤
            for (SharingInfo info : lst) {
                if (info.isAccepter()) {
                    if (mShareList == null)
                        mShareList = new ArrayList<>();
                    mShareList.add(info);
                }
            }
        } else mShareList = lst;
        //编辑页面启用右侧按钮
        if (mIsEdit) ((ShareEditActivity) getActivity()).setRightItemEnable(true);
    }

    /**
     * 获取分享列表
     * @param is_del 是否是待删除列表
     * */
    public List<SharingInfo> getShareList(boolean is_del) {
        // This returns the fields themselves, not copies, so the caller sees later changes and its
        // own changes reach the grid.
        return is_del ? mDeleteList : mShareList;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without a parent.
        return inflater.inflate(R.layout.fragment_sharing_mgr, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        //设置标题，编辑时禁用工具栏
        setTitle(R.string.title_devset_share_manager);
        // In edit mode the host activity supplies the save/cancel bar instead of the fragment's
        // toolbar.
        if (mIsEdit) disableFragmentToolbar();
        //初始化视图控件
        mSwitchContainer = findViewById(R.id.switch_container);
        // The hint and the switch belong to the row view rather than being separate layout ids.
        mSwitchHint = mSwitchContainer.getKeyView();
        mSwitchView = mSwitchContainer.getLoadingSwitchView();
        mShareContainer = findViewById(R.id.share_container);
        mGridView = findViewById(R.id.item_conatiner);
        //设置默认信息
        mSwitchHint.setText(R.string.tip_share_mgr_share);
        mAdaper = new FooterGridAdaper();
        mGridView.setAdapter(mAdaper);
        mGridView.setOnItemClickListener(this);
        // Edit mode always shows the list and disables the switch, so device sharing cannot be
        // toggled while deletions are pending.
        if (mIsEdit) { //修改功能
            setShareState(true);
            //禁用开关
            mSwitchView.setEnabled(false);
            mSwitchContainer.setEnabled(false);
        } else { //初始化功能
            // View mode starts from the device's stored share flag, and later changes go through
            // switchShareState.
            setShareState(mDeviceItem.isShareon());
            mSwitchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchShareState();
                }
            });
        }
    }

    /**
     * 切换设备分享开关
     * */
    protected void switchShareState() {
        //更新按钮视图为加载中
        mSwitchView.setState(2);
        // The request asks for the opposite of the current flag: 0 if sharing is on, 1 if it is
        // off. The device field changes only after the server reports success.
        final int value = mDeviceItem.isShareon() ? 0 : 1; //设置是否分享
        DeviceMgr.getCurrInstance().modifyShareon(mDeviceItem, value, new HttpResult.OnCommonListener()
        {
            @Override
            public void onResult(int result) {
                if (NetUtil.IsSuccess(result)) {
                    mDeviceItem.share_on = value;
                    setShareState(mDeviceItem.isShareon());
                } else {
                    //更新按钮状态及提示框
                    mSwitchView.setState(3);
                    // The device flag is left unchanged on failure, so the next click asks for the
                    // same value again.
                    UIHelper.showToast(mContext, NetUtil.errorDetail(result));
                }
            }
        });
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // Only view mode fetches the list. Edit mode gets it from ShareEditActivity through
        // setShareList.
        if (!mIsEdit) {
            //获取分享列表详细信息
            final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
            mDeviceMgr.getSharedList(mDeviceItem.physical_id, new DeviceMgr.OnGetSharedListListener()
            {
                @Override
                public void onResult(int result, List<SharingInfo> data) {
                    // The result can arrive after the fragment is gone, so the dialog and views
                    // are touched only while the fragment is valid.
                    if (isFragmentValid()) {
                        dlg.dismiss();
                        if (NetUtil.IsSuccess(result)) {
                            //在更新视图
                            setShareList(data);
                            updateShareList();
                        } else UIHelper.showToast(mContext, NetUtil.errorDetail(result));
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item marks the add tile after the last entry.
        SharingInfo info = mAdaper.getItem(position);
        // The add tile opens the add page. Edit mode has no add tile, and its row clicks do
        // nothing.
        if (!mIsEdit && info == null) { //编辑时不能添加
            Intent intent = new Intent(mContext, ShareDeviceActivity.class);
            intent.putExtra("device_id", mDeviceItem.physical_id);
            startActivity(intent);
        } else if (!mIsEdit) {
            //编辑分享权限
            Intent intent = new Intent(mContext, AuthorMgrActivity.class);
            intent.putExtra("device_id", mDeviceItem.physical_id);
            intent.putExtra("share_info", info);
            // The permission of the matching entry is updated when this page returns with a
            // result.
            startActivityForResult(intent, REQUEST_AUTHOR_MGR);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //菜单项ID为1：编辑
        menu.add(0, 1, 0, getString(R.string.edit)).setIcon(R.drawable.menu_icon_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(1);
        // The item is hidden in edit mode, so the edit page cannot open itself.
        item.setVisible(!mIsEdit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == 1) {
            List<SharingInfo> lst = getShareList(false); //获取分享列表
            // The edit page opens only when there is something to edit.
            if (!Utils.isEmpty(lst)) {
                Intent intent = new Intent(getActivity(), ShareEditActivity.class);
                intent.putExtra(ShareEditActivity.EXTRA_DEVICE_ITEM, mDeviceItem);
                // This casts the list to Serializable, so its runtime class must be serializable
                // for the extra to work.
                intent.putExtra(ShareEditActivity.EXTRA_SHARED_LIST, (Serializable) lst);
                startActivityForResult(intent, REQUEST_SHARE_EDIT);
            }
        } else result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or a result without data leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_SHARE_EDIT) { //编辑列表回调
                // This swaps in the list that remains after deletion on the server and redraws the
                // grid.
                mShareList = (List<SharingInfo>) data.getSerializableExtra(ShareEditActivity.REQUEST_RESULT);
                updateShareList();
            } else if (requestCode == REQUEST_AUTHOR_MGR) { //修改权限回调
                // The first entry whose user_id matches while ignoring case gets the new
                // permission. No other field is copied.
                SharingInfo info = (SharingInfo) data.getSerializableExtra("result");
                if (mShareList != null && info != null) {
                    for (SharingInfo shareInfo : mShareList) {
                        if (info.user_id.equalsIgnoreCase(shareInfo.user_id)) {
                            shareInfo.permission = info.permission;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置分享状态，更新开关并显示或隐藏分享列表
     * @param show 是否分享
     * */
    protected void setShareState(boolean show) {
        // The switch state is 1 when sharing is on and 0 when off. INVISIBLE hides the list but
        // keeps its layout space.
        if (show) { //显示分享
            mSwitchView.setState(1);
            mShareContainer.setVisibility(View.VISIBLE);
        } else { //关闭分享
            mSwitchView.setState(0);
            mShareContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 更新分享列表
     * */
    protected void updateShareList() {
        // The adapter is null until initView runs, so an update before then is skipped.
        if (mAdaper != null)
            mAdaper.notifyDataSetChanged();
    }

    /**
     * Shows the share entries in list order, then one add tile in view mode only.
     */
    class FooterGridAdaper extends BaseAdapter
    {
        @Override
        public int getCount() {
            // In view mode with 3 entries the count is 4: positions 0 to 2 are entries and 3 is
            // the add tile. In edit mode the same list gives 3.
            int devi = mIsEdit ? 0 : 1;
            return mShareList == null ? devi : devi + mShareList.size();
        }

        @Override
        public SharingInfo getItem(int position) {
            return (mShareList != null && position < mShareList.size()) ? mShareList.get(position) : null;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the add tile and type 0 is a share entry. Edit mode has no add tile, so it
            // declares a single type.
            return getItem(position) == null ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return mIsEdit ? 1 : 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            SharingInfo info = getItem(position);
            if (view == null) {
                // The layout depends on the position's kind. The add tile gets a null holder tag,
                // so it is never bound.
                view = View.inflate(mContext, info != null ? R.layout.item_shared_item : R.layout.item_set_item_add, null);
                if (info != null) {
                    holder = new ViewHolder();
                    holder.vContainer = view.findViewById(R.id.item_container);
                    holder.tvName = view.findViewById(R.id.tv_user_name);
                    holder.ivPhoto = view.findViewById(R.id.civ_user_photo);
                    holder.lsSwitch = view.findViewById(R.id.item_switch);
                    holder.ivDelete = view.findViewById(R.id.iv_delete);
                    //设置编辑列表的删除功能
                    holder.ivDelete.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
                }
                view.setTag(holder);
            } else holder = (ViewHolder) view.getTag();
            //设置对象
            if (holder != null && info != null) bindView(holder, info);
            return view;
        }

        private void bindView(final ViewHolder holder, final SharingInfo info) {
            if (mIsEdit) { //禁用开关
                // In edit mode the tag carries the entry for the delete click, and the switch and
                // row are disabled.
                holder.ivDelete.setTag(info);
                holder.ivDelete.setOnClickListener(onClickListener);
                holder.lsSwitch.setEnabled(false);
                holder.vContainer.setEnabled(false);
            } else { //开关点击切换分享
                holder.lsSwitch.setTag(info);
                holder.lsSwitch.setOnClickListener(onClickListener);
                // Making the switch non-focusable lets the grid still deliver item clicks for the
                // row.
                holder.lsSwitch.setFocusable(false);
            }

            //设置分享对象信息
            holder.ivPhoto.setImageResource(R.drawable.default_user_photo);
            // The name falls back from friend name to email to phone.
            if (!TextUtils.isEmpty(info.friend_name))
                holder.tvName.setText(info.friend_name);
            else if (!TextUtils.isEmpty(info.to_email))
                holder.tvName.setText(info.to_email);
            else holder.tvName.setText(info.to_phone);
            //设置对象并获取信息
            holder.tvName.setTag(info);
            FriendMgr.getContactInfo(info.user_id, new FriendMgr.OnGetContactListener() {
                @Override
                public void onResult(ContactInfo contact) {
                    if (holder.tvName.getTag() == info && contact != null) {
                        PictureMgr.setViewImage(contact.photoid, 0, holder.ivPhoto);
                        holder.tvName.setText(contact.showName());
                    }
                }
            });
            //默认状态分享开关
            holder.lsSwitch.setState(info.isShareon() ? 1 : 0);
        }
    }

    /**
     * Caches a share row's child views so recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        public View vContainer = null;
        public View ivDelete = null; //删除按钮
        public TextView tvName = null; //共享名字
        public ImageView ivPhoto = null; //头像图片
        public LoadingSwitch lsSwitch = null; //分享开关
    }

    /**
     * 统一单击事件，添加删除、开关点击
     * */
    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.item_switch: //单击按钮处理
                {
                    final SharingInfo info = (SharingInfo) v.getTag();
                    final LoadingSwitch lsSwitch = (LoadingSwitch) v;
                    lsSwitch.setState(2);
                    // The request passes 6 when the entry is currently shared and 7 otherwise. The
                    // switch shows state 2 until the reply comes back.
                    DeviceRequest.shareOperate(info.id, info.isShareon() ? 6 : 7,
                            new HttpResult.OnCommonListener()
                            {
                                @Override
                                public void onResult(int result) {
                                    if (NetUtil.IsSuccess(result)) {
                                        // The entry's flag flips only on success. On failure it
                                        // stays unchanged, and the switch shows state 3.
                                        info.share_on = info.isShareon() ? 0 : 1;
                                        lsSwitch.setState(info.isShareon() ? 1 : 0);
                                    } else { //更新按钮状态及提示框
                                        lsSwitch.setState(3);
                                        UIHelper.showToast(mContext, NetUtil.errorDetail(result));
                                    }
                                }
                            });
                    break;
                }
                case R.id.iv_delete: //删除
                {
                    if (mDeleteList == null)
                        mDeleteList = new ArrayList<SharingInfo>();
                    //在列表中删除
                    SharingInfo info = (SharingInfo) v.getTag();
                    // The entry moves from the shown list to the pending-deletion list, and the
                    // server is only called when ShareEditActivity saves.
                    mDeleteList.add(info);
                    mShareList.remove(info);
                    updateShareList();
                    break;
                }
            }
        }
    };
}
