/*
 * Per-friend settings screen for the contact passed in the "mContact" extra: change its alias
 * through FriendSettingNameActivity, toggle two moment-sharing flags, or delete the friend. Each
 * toggle flips its pending field, puts its switch into a loading state and sends both flags to the
 * server. The callback then either commits the value into mContact or rolls the field back from
 * mContact. mContact therefore holds the last server-confirmed state, while shareMoment and
 * hideMoment hold pending values. Back returns the updated contact under "friendsetcon"; a
 * successful delete returns "friend_deleted" and closes the screen.
 */
package com.cydedex.ui.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.FriendMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.FriendRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class FriendSettingActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    // constant
    public final static String FRIEND_MODIFY_ALAIS = "friendnamemodify";
    
    /**
     * Flag values. ENABLE and REFUSE are the two toggle states; any other value, UNENABLE
     * included, makes initView disable the matching switch and row.
     */
    public final static int UNENABLE = -1;
    public final static int REFUSE = 0;
    public final static int ENABLE = 1;
    public static int NOFRIENDFEMALE = -1;
    
    /**
     * Request code that links the alias screen launched in onClick to its handling in
     * onActivityResult.
     */
    public final static int FRIEND_SET_ALAIS_FLAG = 9207;
    
    private ContactInfo mContact;
    
    private TextTextItemView mItemSetAlais;
    private TextTextItemView mItemShareMoment;
    private TextTextItemView mItemHideFriend;
    
    private LoadingSwitch mLSwitchShareMyMom;
    private LoadingSwitch mLsSwitchHideUserMom;
    
    private LoadingBtn mDelete;
    private TextView mTvFriendAlais;

    /**
     * Pending flag values, seeded from mContact when one is passed. Without a contact they keep
     * these defaults: share enabled, hide refused.
     */
    public int shareMoment = ENABLE;
    public int hideMoment = REFUSE;
    
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settingfriend_layout);
        // contact
        mContact = (ContactInfo) getIntent().getSerializableExtra("mContact");
        // Flags are copied from the contact so that a failed toggle can roll back to the confirmed
        // value in mContact.
        if (mContact != null) {
            shareMoment = mContact.sharemoment;
            hideMoment = mContact.hidemoment;
        }
        setTitle(R.string.txt_setting_set_title);
        initView();
    }

    private void initView() {
        mItemSetAlais = findViewById(R.id.item_alias);
        mItemShareMoment = findViewById(R.id.item_shareme_friend);
        mItemHideFriend = findViewById(R.id.item_noshare_friend);
        // Value text of the alias row. It shows the contact's display name and is refreshed in
        // onActivityResult after an alias change.
        mTvFriendAlais = mItemSetAlais.getValueView();
        if (mContact != null) {
            mTvFriendAlais.setText(mContact.showName());
        }
        mLSwitchShareMyMom = mItemShareMoment.getLoadingSwitchView();
        // Share switch mapping: ENABLE shows state 0 and REFUSE shows state 1. Any other value
        // disables the control instead.
        if (shareMoment == ENABLE) {
            mLSwitchShareMyMom.setState(0);
        } else if (shareMoment == REFUSE) {
            mLSwitchShareMyMom.setState(1);
        } else {
            mLSwitchShareMyMom.setEnabled(false);
            mItemShareMoment.setEnabled(false);
        }

        mLsSwitchHideUserMom = mItemHideFriend.getLoadingSwitchView();
        // Hide switch mapping is the reverse of the share switch: ENABLE shows state 1 and REFUSE
        // shows state 0.
        if (hideMoment == ENABLE) {
            mLsSwitchHideUserMom.setState(1);
        } else if (hideMoment == REFUSE) {
            mLsSwitchHideUserMom.setState(0);
        } else {
            mLsSwitchHideUserMom.setEnabled(false);
            mItemHideFriend.setEnabled(false);
        }
        
        mDelete = findViewById(R.id.deletefriend_sumbit);

        // 隐藏删除按钮
        if (mContact != null && UserManager.userId().equalsIgnoreCase(mContact.id)) {
            // Reached when the contact's id equals the signed-in user's id, ignoring case.
            // INVISIBLE hides the button but keeps its space in the layout.
            mDelete.setVisibility(View.INVISIBLE);
        }
        
        mItemSetAlais.setOnClickListener(this);
        mItemShareMoment.setOnClickListener(this);
        mItemHideFriend.setOnClickListener(this);
        mDelete.setOnClickListener(this);
    }

    // 备注名修改
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the alias request code is handled; results for any other code are ignored.
        switch (requestCode) {
        case FRIEND_SET_ALAIS_FLAG:
            if (data != null) {
                String note = data.getStringExtra(FRIEND_MODIFY_ALAIS);
                // A missing or empty alias returns early, so the shown name and mContact.note stay
                // as they were.
                if (Utils.isEmpty(note)) {
                    return;
                }
                // Writing the alias into mContact also carries it back to the caller through
                // finishActivity.
                mContact.note = note;
                mTvFriendAlais.setText(mContact.showName());
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses the launching intent as the result data and attaches mContact with its confirmed
     * flags and alias. The result is RESULT_OK whether or not anything changed.
     */
    private void finishActivity() {
        Intent intent = getIntent();
        intent.putExtra("friendsetcon", mContact);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Back is routed through finishActivity so the caller gets the contact back instead of a
        // cancelled result.
        finishActivity();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_alias:
            // 设置备注
            Intent intent = new Intent(this, FriendSettingNameActivity.class);
            // Uses the same "mContact" key that FriendSettingNameActivity reads. The reply comes
            // back in onActivityResult under FRIEND_SET_ALAIS_FLAG.
            intent.putExtra("mContact", mContact);
            startActivityForResult(intent, FRIEND_SET_ALAIS_FLAG);
            break;
        case R.id.item_shareme_friend:
            // 是否分享我的朋友圈给别人
            if (shareMoment == ENABLE) {
                // Flips the pending value. A disabled flag, neither ENABLE nor REFUSE, is left
                // unchanged, and the request below still runs.
                shareMoment = REFUSE;
            } else if (shareMoment == REFUSE) {
                shareMoment = ENABLE;
            }
            // State 2 is the switch's loading state; it holds until the callback sets state 0 or
            // 1.
            mLSwitchShareMyMom.setState(2);
            // Every modify call carries both flags, so the untouched setting is resent with its
            // current pending value.
            FriendRequest.friendModify(mContact.id, null, null, shareMoment, hideMoment, new FriendRequest.OnFriendCommonListener() {
                public void OnResult(int nErrcode) {
                    if (NetUtil.IsSuccess(nErrcode)) {
                        // On success the pending value is committed into mContact, so later
                        // rollbacks and the returned contact see it.
                        if (shareMoment == ENABLE) {
                            mLSwitchShareMyMom.setState(0);
                            mContact.sharemoment = ENABLE;
                        } else if (shareMoment == REFUSE) {
                            mLSwitchShareMyMom.setState(1);
                            mContact.sharemoment = REFUSE;
                        }
                        
                        UIHelper.showToast(FriendSettingActivity.this, R.string.tip_operation_success);
                        
                        Intent intent = new Intent("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION");
                        sendBroadcast(intent);
                    } else {
                        // On failure shareMoment reverts to the last confirmed value in mContact,
                        // and the switch is reset to match.
                        shareMoment = mContact.sharemoment;
                        if (shareMoment == ENABLE) {
                            mLSwitchShareMyMom.setState(0);
                        } else if (shareMoment == REFUSE) {
                            mLSwitchShareMyMom.setState(1);
                        }
                        UIHelper.showToast(FriendSettingActivity.this, R.string.tip_operation_failed);
                    }
                }
            });
            break;
        case R.id.item_noshare_friend:
            // 是否不给该好友看见我的朋友圈
            if (hideMoment == ENABLE) {
                // Same flip, send, then commit-or-rollback flow as the share toggle, applied to
                // hideMoment and the hide switch's reversed state mapping.
                hideMoment = REFUSE;
            } else if (hideMoment == REFUSE) {
                hideMoment = ENABLE;
            }
            mLsSwitchHideUserMom.setState(2);
            FriendRequest.friendModify(mContact.id, null, null, shareMoment, hideMoment, new FriendRequest.OnFriendCommonListener() {
                public void OnResult(int nErrcode) {
                    if (NetUtil.IsSuccess(nErrcode)) {
                        if (hideMoment == ENABLE) {
                            mLsSwitchHideUserMom.setState(1);
                            mContact.hidemoment = ENABLE;
                        } else if (hideMoment == REFUSE) {
                            mLsSwitchHideUserMom.setState(0);
                            mContact.hidemoment = REFUSE;
                        }
                        
                        UIHelper.showToast(FriendSettingActivity.this, R.string.tip_operation_success);
                        
                        Intent intent = new Intent("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION");
                        sendBroadcast(intent);
                        
                    } else {
                        // Rollback source for the hide flag is mContact.hidemoment, the last value
                        // the server accepted.
                        hideMoment = mContact.hidemoment;
                        if (hideMoment == ENABLE) {
                            mLsSwitchHideUserMom.setState(1);
                        } else if (hideMoment == REFUSE) {
                            mLsSwitchHideUserMom.setState(0);
                        }
                        UIHelper.showToast(FriendSettingActivity.this, R.string.tip_operation_failed);
                    }
                }
            });
            break;
        case R.id.deletefriend_sumbit:
            // 删除该好友
            DlgHelper.show(this, R.string.dlg_sure_delete_friend, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive (delete) button proceeds to deleteContact; cancel just
                    // closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteContact();
                    }
                }
            });
        default:
            break;
        }
    }
    
    /**
     * Shows loading on the delete button and asks the server to delete mContact.id. Only after
     * server success is the friend removed locally through FriendMgr; the screen then toasts, sets
     * its result, broadcasts and finishes. A server failure only toasts and leaves the screen
     * open.
     */
    protected void deleteContact() {
        mDelete.startLoading();
        FriendRequest.friendDel(mContact.id, new FriendRequest.OnFriendCommonListener() {
            @Override
            public void OnResult(int nErrcode) {
                // Loading stops before either outcome is handled, so the button recovers on
                // failure too.
                mDelete.stopLoading();
                if(NetUtil.IsSuccess(nErrcode)) {
                    FriendMgr.deleteFriend(mContact.id, new FriendMgr.OnDeleteFriendListener() {
                        @Override
                        public void onResult(boolean isSuc) {
                            UIHelper.showToast(FriendSettingActivity.this, R.string.tip_operation_success);
                            
                            Intent intent = getIntent();
                            // The result flags the deletion, while back navigation returns the
                            // contact under "friendsetcon" instead.
                            intent.putExtra("friend_deleted", true);
                            setResult(RESULT_OK, intent);
                            
                            sendBroadcast(new Intent("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION"));

                            finish();
                        }
                    });
                    
                } else {
                    UIHelper.showToast(FriendSettingActivity.this, R.string.tip_operation_failed);
                }
            }
        });
    }

}
