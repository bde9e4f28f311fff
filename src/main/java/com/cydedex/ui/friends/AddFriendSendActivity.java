/*
 * Shows the profile of one contact handed over by AddFriendActivity and lets the user send a
 * friend request for it. initViewsAndEvents reads the serialized ContactInfo from the intent,
 * binds the views in initView, then fills them in initData, so the contact is read before either
 * runs. Tapping the photo row opens ImageBrowserActivity for the contact's photo. Tapping the
 * submit button calls FriendRequest.friendAdd and closes the screen on success.
 */
package com.cydedex.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.library.base.BaseAppManager;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.FriendRequest;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.CircleImgView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.ImageBrowserActivity;

/**
 * 好友详情页面
 */
public class AddFriendSendActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private LoadingBtn mAdd;
    private CircleImgView mHeadPhoto;
    private TextTextItemView mItemNickName;
    private TextTextItemView mFriend_description;
    private TextTextItemView mItemAccountName;
    private TextTextItemView mItemGender;
    private LinearLayout mItemPhoto;
    /**
     * Contact being shown; replaced by the server's copy after a successful add.
     */
    private ContactInfo mContact;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sendfriend_layout);
        setTitle(R.string.txt_people_add_friend);

        // Reads the ContactInfo that AddFriendActivity put under the same key.
        mContact = (ContactInfo) getIntent().getSerializableExtra("mcontact");
        initView();
        initData();
    }

    private void initView() {

        mItemPhoto = findViewById(R.id.item_user_photo);
        mHeadPhoto = findViewById(R.id.circleimageaddfriend);
        mItemNickName = findViewById(R.id.item_nickname);
        mItemAccountName = findViewById(R.id.item_user_name);
        mItemGender = findViewById(R.id.item_gender);
        mFriend_description = findViewById(R.id.item_friend_description);

        mAdd = findViewById(R.id.addfriend_sumbit);
        mAdd.setOnClickListener(this);
        mItemPhoto.setOnClickListener(this);

    }

    // 显示数据
    private void initData() {

        mItemAccountName.setValueText(mContact.username);
        mFriend_description.setValueText(mContact.about);

        if (mContact != null) {

            PictureMgr.setViewImage(mContact.photoid, 0, mHeadPhoto);
            // The nickname row falls back to the username when no nickname is set, and stays blank
            // if both are empty.
            if (!TextUtils.isEmpty(mContact.nickname)) {
                mItemNickName.setValueText(mContact.nickname);
            } else if (!TextUtils.isEmpty(mContact.username)) {
                mItemNickName.setValueText(mContact.username);
            }

            if (!TextUtils.isEmpty(mContact.about)) {
                mFriend_description.setValueText(mContact.about);
            }
            // Gender codes map as 1 to male, 2 to female and 0 to hard to say; -1 and any other
            // value leave the row empty.
            if (mContact.gender != -1) {
                switch (mContact.gender) {
                case 1:
                    mItemGender.setValueText(R.string.male);
                    break;
                case 2:
                    mItemGender.setValueText(R.string.female);
                    break;
                case 0:
                    mItemGender.setValueText(R.string.txt_more_account_gender_hardtosay);
                    break;
                }
            }

        }
        if (mContact != null && !TextUtils.isEmpty(mContact.photoid)) {
            PictureMgr.setViewImage(mContact.photoid, 0, mHeadPhoto);
        }

    }

    // 点击事件
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.item_user_photo:
            // Only a non-empty photo id opens the image browser; otherwise the tap does nothing.
            String imageIds = mContact.photoid;

            if (!TextUtils.isEmpty(imageIds)) {
                Intent intent = new Intent(mContext, ImageBrowserActivity.class);
                intent.putExtra("image_id", imageIds);
                startActivity(intent);
            }

            break;

        case R.id.addfriend_sumbit:
            // friendAdd reports whether the request was started, and the button enters its loading
            // state only when it returns true.
            boolean bRet = FriendRequest.friendAdd(mContact.id, new FriendRequest.OnFriendAddListener() {
                @Override
                public void OnResult(int ret, ContactInfoEx mcontactEx) {
                    // Stops the loading state whatever the outcome, so the button is usable again
                    // after an error.
                    mAdd.stopLoading();
                    if (NetUtil.IsSuccess(ret)) {
                        if (mcontactEx != null)
                            mContact = mcontactEx.contact;
                        // A successful reply whose contact is still not a friend shows a toast
                        // before the screen closes. A null reply skips both the toast and the
                        // contact update.
                        if (mcontactEx != null && !mcontactEx.isFriend()) {
                            UIHelper.showToast(AddFriendSendActivity.this, R.string.tip_people_add_friend_has_post);
                        }
                        BaseAppManager.finish();
                    } else {
                        UIHelper.showToast(AddFriendSendActivity.this, NetUtil.errorDetail(ret));
                    }
                }
            });
            if (bRet) {
                mAdd.startLoading();
            }
            break;
        }
    }

}
