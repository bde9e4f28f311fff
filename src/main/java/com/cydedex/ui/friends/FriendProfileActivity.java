/*
 * Shows one contact's profile, taken as a serialized ContactInfo from the intent: name, about
 * text, region, gender icon, avatar and up to three album thumbnails. initViewsAndEvents reads the
 * extras first, then runs initView, loadAvatar and loadAlbum, which read the views and contact
 * that the earlier steps set. Clicks open the avatar in ImageBrowserActivity or the contact's
 * moments in UserMomentsActivity, or answer a friend request through FriendApi. A successful
 * answer posts EventMessage 201 or 202 and closes the screen. Menu item 5 opens
 * FriendSettingFragment, and event-bus messages 203 and 204 for the same contact id refresh the
 * name or close the screen.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

import account.LoginManager;
import account.MomentManager;

import app.api.FriendApi;
import app.api.MomentApi;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import contacts.FriendSettingFragment;
import app.http.ErrorCodes;
import com.cydedex.social.SocialPlatform;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;
import app.util2.UrlUtils;

public class FriendProfileActivity extends BaseActivity2 implements View.OnClickListener {

    private ImageView genderIcon;
    private TextView nameText;
    private TextView regionText;
    private TextView descriptionText;
    private SimpleDraweeView avatarView;
    private SimpleDraweeView album1View;
    private SimpleDraweeView album2View;
    private SimpleDraweeView album3View;
    private RelativeLayout albumLayout;

    /**
     * Holds the accept and refuse buttons; initView shows it only when showAddAction is true.
     */
    private LinearLayout requestContainer;
    private LoadingBtn acceptButton;
    private LoadingBtn refuseButton;

    /**
     * Set from the extra_contact_info intent extra in initViewsAndEvents, and stays null when that
     * extra is absent.
     */
    private ContactInfo contact;
    /**
     * Raw list that is filled on the first avatar click with contact.photoid and reused after
     * that, so index 0 is the id handed to the image browser.
     */
    private List photoIds = new ArrayList();

    /**
     * Read from extra_show_add_action; when true the request buttons show and onPrepareOptionsMenu
     * hides the settings item.
     */
    private boolean showAddAction = false;

    /**
     * Sentinel gender value: a contact with this gender skips the switch in initView, and so does
     * any value other than 0, 1 or 2, leaving the icon as the layout defines it.
     */
    public static int genderUnknown = -1;



    /**
     * Must run after the extras are read, because the request container's visibility comes from
     * showAddAction; contact fields are applied only when contact is non-null.
     */
    private void initView() {
        avatarView = findViewById(AppResources.id.imageprofilesfriend);
        nameText = findViewById(AppResources.id.nice_profiles_name);
        regionText = findViewById(AppResources.id.friend_region);
        genderIcon = findViewById(AppResources.id.friend_profiles_gender);
        descriptionText = findViewById(AppResources.id.whatup_description);
        albumLayout = findViewById(AppResources.id.albumrelative);
        album1View = findViewById(AppResources.id.album1);
        album2View = findViewById(AppResources.id.album2);
        album3View = findViewById(AppResources.id.album3);
        requestContainer = findViewById(AppResources.id.friend_request_container);
        acceptButton = findViewById(AppResources.id.friend_request_accept);
        refuseButton = findViewById(AppResources.id.friend_request_refuse);
        requestContainer.setVisibility(showAddAction?View.VISIBLE:View.GONE);
        avatarView.setOnClickListener(this);
        albumLayout.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);

        if (contact != null) {
            nameText.setText(contact.showName());
            if (!TextUtils.isEmpty(contact.about)) {
                descriptionText.setText(contact.about);
            }
            // Region uses the most specific non-empty level: with level3 empty and level2 set,
            // level2 is shown; with all three empty the layout's text stays.
            if(!TextUtils.isEmpty(contact.location_level3)){
                regionText.setText(contact.location_level3);
            }else if(!TextUtils.isEmpty(contact.location_level2)){
                regionText.setText(contact.location_level2);
            }else if(!TextUtils.isEmpty(contact.location_level1)){
                regionText.setText(contact.location_level1);
            }
            // 0 hides the icon, 1 and 2 pick the male or female icon
            if (contact.gender != genderUnknown) {
                switch (contact.gender) {
                    case 0:
                        genderIcon.setVisibility(View.GONE);
                        break;
                    case 1:
                        genderIcon.setImageDrawable(getResources().getDrawable(AppResources.drawable.people_male_normal));
                        break;
                    case 2:
                        genderIcon.setImageDrawable(getResources().getDrawable(AppResources.drawable.people_female_normal));
                        break;
                }
            }
        }
    }

    /**
     * Fetches the contact's pictures asynchronously by contact.id; only a successful result
     * changes the thumbnails, so on failure they stay as laid out.
     */
    private void loadAlbum() {
        MomentManager.loadPictures(contact.id, new MomentApi.PicturesListener() {
            @Override
            public void onPictures(int result, boolean userDeleted, List pictures) {
                if (ErrorCodes.isSuccess(result)) {
                    // A true userDeleted flag or an empty picture list hides all three slots.
                    if (userDeleted || CommonUtils.isListEmpty(pictures)) {
                        // INVISIBLE keeps the three slots' space in the layout, which GONE would
                        // give up.
                        album1View.setVisibility(View.INVISIBLE);
                        album2View.setVisibility(View.INVISIBLE);
                        album3View.setVisibility(View.INVISIBLE);
                        return;
                    }

                    album1View.setVisibility(View.VISIBLE);
                    album2View.setVisibility(View.VISIBLE);
                    album3View.setVisibility(View.VISIBLE);

                    // Each id gets a token added by buildUrlWithToken. With fewer than three
                    // pictures, get throws at the first missing index and the catch prints it, so
                    // earlier slots keep their images and later ones stay visible with no new
                    // image.
                    try {
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken((String) pictures.get(0)), album1View);
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken((String) pictures.get(1)), album2View);
                        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken((String) pictures.get(2)), album3View);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * MESAHRE accounts load photoid even when it is empty, while other account types load only a
     * non-empty photoid. In both branches a display name equal to the txt_public_name string swaps
     * in the bundled helper icon. Otherwise the avatar keeps the layout's image.
     */
    private void loadAvatar() {
        if(contact.getAccountType() == SocialPlatform.MESAHRE){
            if(contact.showName().equals(ToastUtils.getStringRes(AppResources.string.txt_public_name))){
                avatarView.setActualImageResource(AppResources.drawable.icon_cydedex_helper);
            }else
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), avatarView);
        }else if(!TextUtils.isEmpty(contact.photoid)){
            if(contact.showName().equals(ToastUtils.getStringRes(AppResources.string.txt_public_name))){
                avatarView.setActualImageResource(AppResources.drawable.icon_cydedex_helper);
            }else
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), avatarView);
        }
    }

    /**
     * The loading dialog is dismissed after any result. On success a toast shows, EventMessage 201
     * or 202 carries the contact field, and the activity finishes. On failure only the error toast
     * shows, so the buttons can be pressed again.
     */
    private void handleFriendRequest(final ContactInfo contactInfo, final boolean accept) {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(FriendProfileActivity.this);
        FriendApi.acceptFriendRequest(contactInfo.id, accept, new FriendApi.ResultListener() {
            @Override
            public void onResult(int result) {
                if (ErrorCodes.isSuccess(result)) {
                    ToastUtils.showShortToastRes(AppResources.string.tip_operation_success);
                    // 201: request accepted, 202: request refused
                    NavigationHelper.openPlayer(new EventMessage(accept ? 201 : 202, contact));
                    finish();
                } else {
                    ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                }

                dialog.dismiss();
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_profiles_layout);
        setTitle(getResources().getString(AppResources.string.title_people_friend_profile));
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_contact_info")) {
                contact = (ContactInfo) intent.getSerializableExtra("extra_contact_info");
            }

            if (intent.hasExtra("extra_show_add_action")) {
                showAddAction = intent.getBooleanExtra("extra_show_add_action", false);
            }
        }

        initView();
        loadAvatar();
        loadAlbum();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Avatar click: with no photoid it shows a toast and stops; otherwise photoIds[0] goes to
        // ImageBrowserActivity as image_id.
        if (id == AppResources.id.imageprofilesfriend) {
            if (TextUtils.isEmpty(contact.photoid)) {
                ToastUtils.showShortToastRes(AppResources.string.tip_people_friend_profile_no_upload_avatar);
                return;
            }
            if (photoIds.size() <= 0) {
                photoIds.add(contact.photoid);
            }

            Intent intent = new Intent(this, ImageBrowserActivity.class);
            intent.putExtra("image_id", (String) photoIds.get(0));
            startActivity(intent);
            return;
        }

        if (id == AppResources.id.albumrelative) {
            Intent intent = new Intent(this, UserMomentsActivity.class);
            intent.putExtra("user_id", contact.id);
            startActivity(intent);
            return;
        }
        // Accept goes straight to the request call, while refuse asks for confirmation first and
        // proceeds only on the positive button.
        if (id == AppResources.id.friend_request_accept) {
            handleFriendRequest(contact, true);
            return;
        }

        if (id == AppResources.id.friend_request_refuse) {
            DialogUtils.showResourceDialog(this, AppResources.string.confirm_delee, AppResources.string.cancel, AppResources.string.delete, true, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        handleFriendRequest(contact, false);
                    }
                }
            });

            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item id 5 is the same id that onOptionsItemSelected and onPrepareOptionsMenu look for.
        menu.add(Menu.NONE, 5, Menu.NONE, getString(AppResources.string.title_people_friend_profile)).setIcon(AppResources.drawable.menu_icon_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        super.onEventComming(eventMessage);
        switch (eventMessage.what) {
            case 203:
                // the contact's note was changed
                if (this.contact.id.equals(((ContactInfo) eventMessage.obj).id)) {
                    contact.note = ((ContactInfo)eventMessage.obj).note;
                    nameText.setText(contact.showName());
                }

            break;

            case 204:
                // close when this contact was removed
                if (this.contact.id.equals(((ContactInfo) eventMessage.obj).id)) {
                    finish();
                }

            break;

            default: break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // Passes the fragment class and the current contact so StandardActivity can host the
        // settings screen; the super result is still returned.
        if (itemId == 5) {
            Intent intent = new Intent(this, StandardActivity.class);
            intent.putExtra("extra_fragment", FriendSettingFragment.class);
            intent.putExtra("extra_contact_info", contact);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem serviceMenu = menu.findItem(5);
        // Ids are compared ignoring case. The settings item shows only for another user's profile
        // with request buttons hidden, so showAddAction true hides it whoever the contact is.
        boolean isSelf = LoginManager.getUserId().equalsIgnoreCase(contact.id);
        serviceMenu.setVisible(!isSelf && !showAddAction);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }
}
