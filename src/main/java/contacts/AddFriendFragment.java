/*
 * Shows a contact's profile, passed in the fragment arguments, and lets the user send that contact
 * a friend request. onCreate reads the ContactInfo. initialize then finds the views and fills them
 * from it. A lookup in the local ContactDao hides the add button when the contact is already
 * stored. A tap on the photo row opens an image browser. A tap on the add button calls
 * FriendApi.addFriend, whose callback shows a toast and closes the page on success.
 */
package contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;

import account.ContactDao;

import app.api.FriendApi;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.UrlUtils;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.ImageBrowserActivity;

public class AddFriendFragment extends BaseFragment implements View.OnClickListener{

    private SimpleDraweeView avatarView;
    private TextTextItemView userNameItem, nicknameItem, genderItem, aboutItem;
    private LinearLayout photoItem;
    private ContactInfo contactInfo;
    private LoadingBtn addButton;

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
    protected void onPrepare(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.item_user_photo){
            // contactInfo is the contact read in onCreate, or the one returned by a successful
            // add; when photoid is empty the tap does nothing.
            String photoid = contactInfo.photoid;
            if(!TextUtils.isEmpty(photoid)){
                Intent intent = new Intent(mContext, ImageBrowserActivity.class);
                // The browser gets the raw photo id under the "image_id" extra, not a URL.
                intent.putExtra("image_id", photoid);
                startActivity(intent);
            }

        }else if (viewId == R.id.addfriend_sumbit){
            // addFriend's return value decides whether the button shows loading. The callback
            // stops loading for every result.
            if (FriendApi.addFriend(contactInfo.id, new FriendApi.ContactInfoListener() {

                @Override
                public void onContactInfo(int errorCode, ContactInfoEx contactInfoEx) {
                    addButton.stopLoading();
                    // On success the returned contact, when present, replaces contactInfo for
                    // later taps.
                    if (ErrorCodes.isSuccess(errorCode)) {
                        if (contactInfoEx != null) {
                            contactInfo = contactInfoEx.contact;
                        }
                        // A non-null result that is not yet a friend shows a toast that the
                        // request was posted; every success then closes the page.
                        if(contactInfoEx != null && !contactInfoEx.isFriend()){
                            AppUtils.showShortToastRes(R.string.tip_people_add_friend_has_post);
                        }
                        goBack();
                    } else {
                        // On failure the page stays open and shows the message mapped from the
                        // error code.
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                    }
                }
            })) {
                addButton.startLoading();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the contact is set before initialize fills the views from it.
        contactInfo = (ContactInfo)serializeFromArguments("extra_contact_info");
    }

    @Override
    protected void initialize() {
        setTitle(R.string.txt_people_add_friend);

        // Views must be found before initData writes into them.
        initPageViews();
        initData();

    }

    private void initData() {
        userNameItem.setValueText(contactInfo.username);
        aboutItem.setValueText(contactInfo.about);

        if (null != contactInfo) {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid), avatarView);
            // The nickname row falls back to the username; if both are empty the row keeps
            // whatever the layout set.
            if (!TextUtils.isEmpty(contactInfo.nickname)) {
                nicknameItem.setValueText(contactInfo.nickname);
            } else if (!TextUtils.isEmpty(contactInfo.username)) {
                nicknameItem.setValueText(contactInfo.username);
            }
            if (!TextUtils.isEmpty(contactInfo.about)) {
                aboutItem.setValueText(contactInfo.about);
            }

            int gender = contactInfo.gender;
            // -1: gender not set
            if (gender != -1) {
                // Maps 0, 1 and 2 to hard-to-say, male and female; any other value, e.g. 5, leaves
                // the row untouched.
                switch (gender) {
                    case 0:
                        genderItem.setValueText(R.string.txt_more_account_gender_hardtosay);
                        break;
                    case 1:
                        genderItem.setValueText(R.string.male);
                        break;
                    case 2:
                        genderItem.setValueText(R.string.female);
                        break;
                    default:
                        break;
                }
            }
        }
        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.photoid)) {
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid), avatarView);
        }
        if(getContactManager() != null){
            // The add button is shown only when the local store has no record of this id: a null
            // result gives VISIBLE, any stored contact gives GONE.
            getContactManager().queryContact(contactInfo.id, new ContactDao.ContactCallback() {

                @Override
                public void onContact(ContactInfo contact) {
                    addButton.setVisibility(contact == null ? View.VISIBLE:View.GONE);
                }
            });
        }

    }

    private void initPageViews() {
        // photoItem and addButton both send taps to onClick, which tells them apart by view id.
        photoItem = (LinearLayout) findView(R.id.item_user_photo);
        avatarView = (SimpleDraweeView) findView(R.id.circleimageaddfriend);
        nicknameItem = (TextTextItemView) findView(R.id.item_nickname);
        userNameItem = (TextTextItemView) findView(R.id.item_user_name);
        genderItem = (TextTextItemView) findView(R.id.item_gender);
        aboutItem = (TextTextItemView) findView(R.id.item_friend_description);
        addButton = (LoadingBtn) findView(R.id.addfriend_sumbit);

        addButton.setOnClickListener(this);
        photoItem.setOnClickListener(this);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_sendfriend_layout, null);
    }
}
