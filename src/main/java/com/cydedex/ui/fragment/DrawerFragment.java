/*
 * The main screen's navigation drawer. It shows the current user's name, account and photo, and
 * turns taps on its header and items into screens, most of them opened as StandardActivity with a
 * fragment class in EXTRA_FRAGMENT. Each onStart redraws from UserManager's current user, then
 * requests the profile and redraws only the photo when the reply arrives. Event-bus messages 5 and
 * 6 refresh the text or the photo. Every click ends by closing the drawer through MainActivity, so
 * the fragment must be hosted by that activity.
 */
package com.cydedex.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMsg;
import com.cydedex.manager.PictureMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.cloud.CloudDeviceListFragment;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.room.CreateRoomActivity;
import com.cydedex.ui.settings.AccountInfoFragment;
import com.cydedex.ui.settings.AccountSetFragment;

public class DrawerFragment extends BaseFragment implements View.OnClickListener
{

    /**
     * Set to the host activity in onCreateView.
     */
    protected Context mContext = null;
    /**
     * Root view kept across view recreation, so the layout is inflated only once per fragment
     * instance.
     */
    protected View mLayoutView = null;

    protected ImageView mIvPhoto;

    protected TextView mTvUserName;
    protected TextView mTvAccountInfo;

    private View mItemCloud;
    private View mItemShop;
    private View mItemArrangeMyHome;
    private View mItemSupport;
    private View mItemSetting;
    private View mItemLogout;

    private RelativeLayout mDrawHeader;
    private ImageLoader mImageLoader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContext = getActivity();
        if(mLayoutView == null)
            mLayoutView = inflater.inflate(R.layout.main_activity_drawer, null);
        return mLayoutView;
    }

    @Override
    protected void initViewsAndEvents()
    {
        // Every lookup reads mLayoutView, so this must run after onCreateView has set it.
        mDrawHeader = mLayoutView.findViewById(R.id.header_container);
        mIvPhoto = mLayoutView.findViewById(R.id.iv_user_photo);
        mTvUserName = mLayoutView.findViewById(R.id.tv_user_name);
        mTvAccountInfo = mLayoutView.findViewById(R.id.tv_account_info);
        mItemCloud = mLayoutView.findViewById(R.id.item_cloud);
        mItemShop = mLayoutView.findViewById(R.id.item_shop);
        mItemArrangeMyHome = mLayoutView.findViewById(R.id.item_arrange_my_home);
        mItemSetting = mLayoutView.findViewById(R.id.item_setting);
        mItemSupport = mLayoutView.findViewById(R.id.item_support);
        mItemLogout = mLayoutView.findViewById(R.id.item_logout);

        mDrawHeader.setOnClickListener(this);
        mItemCloud.setOnClickListener(this);
        mItemShop.setOnClickListener(this);
        mItemArrangeMyHome.setOnClickListener(this);
        mItemSetting.setOnClickListener(this);
        mItemSupport.setOnClickListener(this);
        mItemLogout.setOnClickListener(this);

        // The old device list entry always has the listener, but it is visible only when the
        // show_old_device_list boolean resource is true.
        mLayoutView.findViewById(R.id.item_old_device_list).setOnClickListener(this);
        mLayoutView.findViewById(R.id.item_old_device_list).setVisibility(getResources().getBoolean(R.bool.show_old_device_list) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The cached user fills the drawer at once, before any network reply arrives.
        UserInfo user = UserManager.currUser();
        showUserInfo(user);
        setHeadPhoto(user);
        getProfile();
    }

    public void onClick(View v)
    {
        // Each case opens one screen; for example, a tap on the header opens StandardActivity
        // hosting AccountInfoFragment.
        switch(v.getId())
        {
            case R.id.item_setting:
            {
                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra(BaseStandardActivity.EXTRA_FRAGMENT, AccountSetFragment.class);
                getActivity().startActivity(intent);
            }
            break;
            case R.id.header_container:
            {
                Activity act = getActivity();
                Intent intent = new Intent(act, StandardActivity.class);
                intent.putExtra(BaseStandardActivity.EXTRA_FRAGMENT, AccountInfoFragment.class);
                act.startActivity(intent);
            }
            break;
            case R.id.item_cloud:
            {
                Intent intent = new Intent(getActivity(), StandardActivity.class);
                intent.putExtra(BaseStandardActivity.EXTRA_FRAGMENT, CloudDeviceListFragment.class);
                startActivity(intent);
            }
            break;
            case R.id.item_shop:
            {
                Intent intent = new Intent(getActivity(), StandardActivity.class);
                // BrowserFragment receives "load_title" and "load_url" as extras, and
                // BaseStandardActivity passes leftover extras on as the fragment's arguments.
                intent.putExtra(BaseStandardActivity.EXTRA_FRAGMENT, BrowserFragment.class);
                intent.putExtra("load_title", getString(R.string.title_more_shop));
                intent.putExtra("load_url", "https://portal.example/app/shop");
                startActivity(intent);
            }
            break;
            case R.id.item_arrange_my_home:
                // Room creation opens through its own activity helper, not through
                // StandardActivity.
                CreateRoomActivity.startAction(getContext());
                break;
            case R.id.item_support:
            {
                Intent intent = new Intent(getActivity(), StandardActivity.class);
                intent.putExtra(BaseStandardActivity.EXTRA_FRAGMENT, BrowserFragment.class);
                intent.putExtra("load_title", getString(R.string.txt_more_support));
                // The app's version name is appended as a query parameter on the support address.
                intent.putExtra("load_url", "https://portal.example/app/support?version="
                        + CydedexApp.getVersionName());
                startActivity(intent);
            }
            break;
            case R.id.item_old_device_list:
            {
                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra(BaseStandardActivity.EXTRA_FRAGMENT, HomeDeviceFragment.class);
                getActivity().startActivity(intent);
            }
            break;
            case R.id.item_logout:
            {
                // The confirmation dialog acts only on the positive button; cancel or dismiss does
                // nothing.
                DlgHelper.show(getActivity(), R.string.dlg_more_logoutmessage, R.string.cancel,
                        R.string.dlg_more_logoutsure, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if(which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // The start screen opens and this activity finishes only when
                                    // reqLogout(null) returns true; false leaves the user where
                                    // they are.
                                    if(UserManager.reqLogout(null))
                                    {
                                        Intent intent = new Intent(getContext(), StartActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                }
                            }
                        });
            }
            break;
        }
        ((MainActivity)getActivity()).closeDrawer();
    }

    private void showUserInfo(UserInfo user)
    {
        mTvUserName.setText(user.nickname);
        mTvAccountInfo.setText(UserManager.getUserAccount());
    }

    /**
     * On success, the returned user updates only the photo, not the name or account text; on
     * failure nothing changes.
     */
    private void getProfile()
    {
        UserManager.getProfile(new UserManager.OnGetProfileListener(){
			public void OnResult(int result, UserInfo user)
            {
                if(NetUtil.IsSuccess(result))
                    setHeadPhoto(user);
            }
		});
    }

    private void setHeadPhoto(UserInfo user)
    {
        // When IsCydedexUser() is true the photo loads by photo id through PictureMgr; otherwise
        // it loads by URL through an ImageLoader created on first use.
        if(UserManager.IsCydedexUser())
        {
            PictureMgr.setViewImage(user.photoid, 0, mIvPhoto);
        }else
        {
            if(mImageLoader == null)
                mImageLoader = new ImageLoader(-1, -1);
            mImageLoader.setViewNetImage(user.photo_url, mIvPhoto);
        }
    }
    /**
     * Returning true registers this fragment on the event bus, so messages reach onEventComming.
     */
    @Override
    protected boolean isBindEventBusHere()
    {
        return true;
    }

    @Override
    protected void onEventComming(EventMsg eventMsg)
    {
        // Both cases reread UserManager.currUser() instead of taking data from the message, and
        // any other code is ignored.
        switch (eventMsg.what)
        {
            // user info changed
            case 5:
                showUserInfo(UserManager.currUser());
                break;
            // head photo changed
            case 6:
                setHeadPhoto(UserManager.currUser());
                break;
        }
    }
}
