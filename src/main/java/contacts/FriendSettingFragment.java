/*
 * Shows settings for one friend: the alias, two moment switches and a delete button, all for the
 * ContactInfo read from the arguments in initialize. shareMomentState and hideMomentState mirror
 * the contact's sharemoment and hidemoment. Each switch change updates one of them and sends both
 * through FriendApi.updateContactRemark. A success writes the value into contactInfo and
 * broadcasts friendsListChangedAction. Deleting asks for confirmation, calls
 * FriendApi.deleteFriend, then saves the contact through ContactDao and posts event 204 before
 * closing. Event 203 from FriendAliasFragment refreshes the alias row.
 */
package contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import account.ContactDao;
import account.LoginManager;

import app.api.FriendApi;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.DialogUtils;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class FriendSettingFragment extends BaseFragment implements View.OnClickListener {

    /** 设置分享朋友圈状态 */
    public int shareMomentState = 1;

    /** 屏蔽ta朋友圈状态 */
    public int hideMomentState = 0;

    private TextTextItemView noShareItem, aliasItem, shareItem;

    private ContactInfo contactInfo;
    private LoadingBtn deleteButton;
    private LoadingSwitch shareMomentSwitch, hideMomentSwitch;

    private TextView aliasValueView;

    /**
     * Cached ContactDao; read it through getContactManager, which fills it from
     * ContactDao.getInstance() on first use.
     */
    private ContactDao contactManager;
    private ContactDao getContactManager() {
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }
        return contactManager;
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected void onPrepare(Bundle savedInstanceState) {

    }

    protected void deleteFriend() {
        // The button shows loading from the request until its callback, for any result.
        deleteButton.startLoading();
        FriendApi.deleteFriend(contactInfo.id, new FriendApi.ResultListener() {

            @Override
            public void onResult(int errorCode) {
                deleteButton.stopLoading();
                if (ErrorCodes.isSuccess(errorCode)) {
                    // The toast, event 204 and goBack run inside saveContact's callback, which
                    // does not check isSuccess, so they follow any save result. When
                    // getContactManager returns null, none of them run and the page stays open.
                    if(getContactManager() != null){
                        getContactManager().saveContact(contactInfo, new ContactDao.SaveResultCallback() {

                            @Override
                            public void onResult(boolean isSuccess) {
                                AppUtils.showShortToastRes(R.string.tip_operation_success);
                                // 204: friend deleted
                                NavigationHelper.openPlayer(new EventMessage(204, contactInfo));
                                goBack();
                            }
                        });
                    }
                } else {
                    AppUtils.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        });
    }

    @Override
    protected void initialize() {
        contactInfo = (ContactInfo)serializeFromArguments("extra_contact_info");
        // Without a contact the states keep their field defaults: share 1 and hide 0.
        if (contactInfo != null) {
            shareMomentState = contactInfo.sharemoment;
            hideMomentState = contactInfo.hidemoment;
        }
        setTitle(R.string.txt_setting_set_title);

        initPageViews();

    }

    private void initPageViews() {
        aliasItem = (TextTextItemView) findView(R.id.item_alias);

        shareItem = (TextTextItemView) findView(R.id.item_shareme_friend);
        noShareItem = (TextTextItemView) findView(R.id.item_noshare_friend);

        aliasValueView = aliasItem.getValueView();
        if (null != contactInfo) {
            // Shows the name from showName(); onEventReceived rewrites this view after an alias
            // change.
            aliasValueView.setText(contactInfo.showName());
        }

        // the share switch shows the inverse of the share state
        shareMomentSwitch = shareItem.getLoadingSwitchView();
        // Example: sharemoment 1 puts the switch at 0, and 0 puts it at 1. Any other value leaves
        // the switch state unset and only enables the switch.
        if (shareMomentState == 1) {
            shareMomentSwitch.setSwitchState(0);
        } else if (shareMomentState == 0) {
            shareMomentSwitch.setSwitchState(1);
        } else {
            shareMomentSwitch.setEnabled(true);
        }

        hideMomentSwitch = noShareItem.getLoadingSwitchView();
        // The hide state maps one to one: 1 gives switch 1, 0 gives switch 0, and any other value
        // only enables the switch.
        if (hideMomentState == 1) {
            hideMomentSwitch.setSwitchState(1);
        } else if (hideMomentState == 0) {
            hideMomentSwitch.setSwitchState(0);
        } else {
            hideMomentSwitch.setEnabled(true);
        }

        deleteButton = (LoadingBtn) findView(R.id.deletefriend_sumbit);
        // The delete button is hidden, while still taking its layout space, when the contact's id
        // equals the logged-in user's id ignoring case.
        if (LoginManager.getUserId().equalsIgnoreCase(contactInfo.id)) {
            deleteButton.setVisibility(View.INVISIBLE);
        }

        // The alias row and the delete button send taps to onClick, while both rows send switch
        // changes to checkedListener.
        aliasItem.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareItem.setOnCheckedChangedListener(checkedListener);
        noShareItem.setOnCheckedChangedListener(checkedListener);
    }

    LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View switchView, int state) {
            // Tells the two switches apart by the id of the view passed in, compared with the row
            // ids.
            int viewId = switchView.getId();
            if (viewId == R.id.item_shareme_friend) {
                // Share is sent inverted: switch state 1 sends sharemoment 0 and state 0 sends 1.
                // Any other state resends the current value.
                if (state == 1) {
                    shareMomentState = 0;
                } else if (state == 0) {
                    shareMomentState = 1;
                }
                shareMomentSwitch.setLoading(true);
                // Both states go out on every update, so the switch that did not change is resent
                // with its current field value.
                FriendApi.updateContactRemark(contactInfo.id,null,null,shareMomentState,hideMomentState,new FriendApi.ResultListener() {

                    @Override
                    public void onResult(int errorCode) {
                        shareMomentSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(errorCode)) {
                            // The captured switch state drives the write, so contactInfo gets the
                            // same inverted value that was sent.
                            if (state == 1) {
                                contactInfo.sharemoment = 0;
                            } else if (state == 0) {
                                contactInfo.sharemoment = 1;
                            }
                            AppUtils.showShortToastRes(R.string.tip_operation_success);
                            // Other receivers learn of the change through a broadcast of
                            // friendsListChangedAction on the fragment's context.
                            Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                            getContext().sendBroadcast(intent);
                        } else {
                            AppUtils.showShortToastRes(R.string.tip_operation_failed);
                        }
                    }
                });
            } else if (viewId == R.id.item_noshare_friend) {
                // Hide is sent as is: switch 1 sends hidemoment 1 and switch 0 sends 0.
                if (state == 0) {
                    hideMomentState = 0;
                } else if (state == 1) {
                    hideMomentState = 1;
                }
                hideMomentSwitch.setLoading(true);
                // As for share, both fields go out together, so the current shareMomentState is
                // resent unchanged.
                FriendApi.updateContactRemark(contactInfo.id,null,null,shareMomentState,hideMomentState,new FriendApi.ResultListener() {

                    @Override
                    public void onResult(int errorCode) {
                        hideMomentSwitch.setLoading(false);
                        if (ErrorCodes.isSuccess(errorCode)) {
                            // On success contactInfo.hidemoment takes the switch state that was
                            // sent.
                            if (state == 1) {
                                contactInfo.hidemoment = 1;
                            } else if (state == 0) {
                                contactInfo.hidemoment = 0;
                            }
                            AppUtils.showShortToastRes(R.string.tip_operation_success);
                            Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                            getContext().sendBroadcast(intent);
                        } else {
                            AppUtils.showShortToastRes(R.string.tip_operation_failed);
                        }
                    }
                });

            }
        }
    };

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_friend_setting, null);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.item_alias) {
            // Opens the alias editor for this contact; a saved alias comes back here through
            // onEventReceived as event 203.
            startFragment(FriendAliasFragment.newInstance(contactInfo));

        } else if (viewId == R.id.item_shareme_friend) {
            // This path flips the stored field first (1 to 0, 0 to 1) and then sends it; any other
            // value is sent as it is.
            if (shareMomentState == 1) {
                shareMomentState = 0;
            } else if (shareMomentState == 0) {
                shareMomentState = 1;
            }
            // 2: loading state
            shareMomentSwitch.setState(2);
            FriendApi.updateContactRemark(contactInfo.id,null,null,shareMomentState,hideMomentState,new FriendApi.ResultListener() {

                @Override
                public void onResult(int errorCode) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        // The switch is set to the inverse of the sent share value, as in
                        // initPageViews: share 1 gives switch 0, share 0 gives switch 1.
                        if (shareMomentState == 1) {
                            shareMomentSwitch.setState(0);
                            contactInfo.sharemoment = 1;
                        } else if (shareMomentState == 0) {
                            shareMomentSwitch.setState(1);
                            contactInfo.sharemoment = 0;
                        }
                        AppUtils.showShortToastRes(R.string.tip_operation_success);
                        Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                        getContext().sendBroadcast(intent);
                    } else {
                        AppUtils.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            });
        } else if (viewId == R.id.item_noshare_friend) {
            // Hide flips the same way, 1 to 0 or 0 to 1, before the request is sent.
            if (hideMomentState == 1) {
                hideMomentState = 0;
            } else if (hideMomentState == 0) {
                hideMomentState = 1;
            }

            hideMomentSwitch.setState(2);
            FriendApi.updateContactRemark(contactInfo.id,null,null,shareMomentState,hideMomentState,new FriendApi.ResultListener() {

                @Override
                public void onResult(int errorCode) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        // On success the switch and contactInfo.hidemoment both take the sent hide
                        // value directly.
                        if (hideMomentState == 1) {
                            hideMomentSwitch.setState(1);
                            contactInfo.hidemoment = 1;
                        } else if (hideMomentState == 0) {
                            hideMomentSwitch.setState(0);
                            contactInfo.hidemoment = 0;
                        }
                        AppUtils.showShortToastRes(R.string.tip_operation_success);
                        Intent intent = new Intent(BrandConfig.friendsListChangedAction);
                        getContext().sendBroadcast(intent);
                    } else {
                        AppUtils.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            });

        } else if (viewId == R.id.deletefriend_sumbit) {
            // deleteFriend runs only when the user picks the positive (delete) button; cancel or
            // dismiss does nothing.
            DialogUtils.showAlertDialogResDefault(getContext(), R.string.dlg_sure_delete_friend,
                    R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteFriend();
                            }
                        }
                    });
        }

    }

    @Override
    protected void onEventReceived(EventMessage msg) {
        super.onEventReceived(msg);
        // 203: alias changed in FriendAliasFragment
        if (msg.what == 203) {
            // Only the note is copied from the event's contact; the alias row then shows the
            // recomputed showName().
            contactInfo.note = ((ContactInfo)msg.obj).note;
            aliasValueView.setText(contactInfo.showName());
        }
    }
}
