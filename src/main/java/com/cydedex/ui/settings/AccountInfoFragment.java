/*
 * Shows the current user's profile (photo, nickname, description, region, gender) and starts an
 * editor for each field. The text fields are reread from UserManager.currUser() in onResume and
 * again after an editor returns RESULT_OK, so the editors are expected to have updated that user
 * already. Changing the photo runs as a chain: the picker returns a file path, startPhotoZoom
 * creates tempImage and launches a crop that writes into it, the file is uploaded, and
 * modifyHeadPhoto saves the returned photo id to the profile. The tempImage field and the progress
 * dialog are shared by every step of that chain.
 */
package com.cydedex.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.event.EventMsg;
import com.cydedex.manager.PictureMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.FriendRequest;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.CircleImgView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.activity.ModifyDescriptionActivity;
import com.cydedex.ui.activity.ModifyNicknameActivity;
import com.cydedex.ui.fragment.ModifyGenderFragment;
import com.cydedex.ui.fragment.StandardFragment;
import com.cydedex.ui.friends.UserMomentsActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 账户设置
 */
public class AccountInfoFragment extends StandardFragment implements View.OnClickListener {
    /**
     * Each request code must stay distinct, because onActivityResult tells results apart by
     * switching on these values.
     */
    private static final int REQUEST_FROM_ALBUM = 0x01;                //选择相册
    private static final int REQUEST_TAKE_PHOTO = 0x02;                //自定义相机
    private static final int REQUEST_REVISE_PHOTO = 0x03;            //修改头像返回
    private static final int REQUEST_NICKNAME = 0x04;           //更改昵称
    private static final int REQUEST_WHAT_UP = 0x05;           //更改心情
    private static final int REQUEST_GENDER = 0x06;           //更改性别

    //头像
    private CircleImgView mHeadPhoto;
    //取昵称部分
    private View mLLHeadPhoto = null;
    /**
     * Row widgets; the TextViews below are their value views and are updated directly.
     */
    private TextTextItemView mLLAccountNickname = null;
    private TextTextItemView mLLAccountDescription = null;
    private TextTextItemView mLLAccountRegion = null;
    private TextTextItemView mLLAccountGender = null;
    private TextTextItemView mLLAccountPost = null;
    private TextView mTvNickName = null;
    private TextView mTvDescription = null;
    private TextView mTvRegion = null;
    private TextView mTvGender = null;

    /**
     * Created lazily in setHeadPhoto and used only for users who are not Cydedex users.
     */
    private ImageLoader mImageLoader = null;
    /**
     * Shown while a photo is uploading; cancelled on upload failure, when the profile update
     * answers, or in onDestroy.
     */
    private ProgressDialog dialog;
    //图片缓存
    private File tempImage;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_account,null);
    }

    @Override
       protected void initView(View view, Bundle savedInstanceState) {
        mHeadPhoto = findViewById(R.id.ci_more_profile_photo);
        mLLHeadPhoto = findViewById(R.id.ll_more_account_photo);
        mLLAccountNickname = findViewById(R.id.item_nickname);
        mLLAccountDescription = findViewById(R.id.item_descripe);
        mLLAccountRegion = findViewById(R.id.item_region);
        mLLAccountGender = findViewById(R.id.item_gender);
        mLLAccountPost = findViewById(R.id.item_account_post);

        // The labels are kept so that onResume and onActivityResult can set their text without
        // looking the rows up again.
        mTvNickName = mLLAccountNickname.getValueView();
        mTvDescription = mLLAccountDescription.getValueView();
        mTvRegion = mLLAccountRegion.getValueView();
        mTvGender = mLLAccountGender.getValueView();

        mHeadPhoto.setOnClickListener(this);
        mLLHeadPhoto.setOnClickListener(this);
        mLLAccountDescription.setOnClickListener(this);
        mLLAccountPost.setOnClickListener(this);

        // Nickname, region and gender can be changed only by Cydedex users. For other users these
        // rows get no click listener, so their onClick cases are never reached.
        if(UserManager.IsCydedexUser()){
            mLLAccountNickname.setOnClickListener(this);
            mLLAccountRegion.setOnClickListener(this);
            mLLAccountGender.setOnClickListener(this);
        }
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // The photo is loaded here and after a successful change, not in onResume, so it is not
        // reloaded on every resume.
        setTitle(R.string.people_myaccount);
        setHeadPhoto();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.people_myaccount);
        // Text fields are refreshed on every resume, so edits made elsewhere show when the screen
        // returns.
        UserInfo userInfo = UserManager.currUser();
        mTvNickName.setText(userInfo.nickname);
        mTvDescription.setText(userInfo.about);

        // The region shows the most specific non-empty level. For example, an empty level3 and
        // level2 "North" display "North". If all three levels are empty, the label keeps its
        // previous text.
        if(!TextUtils.isEmpty(userInfo.location_level3)){
            mTvRegion.setText(userInfo.location_level3);
        }else if(!TextUtils.isEmpty(userInfo.location_level2)){
            mTvRegion.setText(userInfo.location_level2);
        }else if(!TextUtils.isEmpty(userInfo.location_level1)){
            mTvRegion.setText(userInfo.location_level1);
        }

        showUserGender(userInfo.gender);

    }

    /**
     * Codes 0, 1 and 2 map to the hard-to-say, male and female labels; any other value clears the
     * label.
     */
    private void showUserGender(int gender){
        switch (gender) {
            case 0:
                mTvGender.setText(getResources().getString(R.string.txt_more_account_gender_hardtosay));
                break;
            case 1:
                mTvGender.setText(getResources().getString(R.string.male));
                break;
            case 2:
                mTvGender.setText(getResources().getString(R.string.female));
                break;
            default:
                mTvGender.setText("");
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Cancels an upload progress dialog that is still showing before the fragment goes away.
        if (dialog!=null)
            dialog.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_more_account_photo:
                // The photo row's listener is set for every user, so the Cydedex check is repeated
                // here.
                if (UserManager.IsCydedexUser()){
                    //启动自定义界面  手机图库选择
                    PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
                    // The picker allows a single photo and offers the camera, so its result list
                    // holds one path.
                    intent.setPhotoCount(1);
                    intent.setShowCamera(true);
                    startActivityForResult(intent, REQUEST_FROM_ALBUM);
                }
                break;
            case R.id.ci_more_profile_photo:
                if(UserManager.IsCydedexUser()){
                    // The full-size viewer opens only when the user already has a photo id.
                    String pic_id = UserManager.currUser().photoid;
                    if (!TextUtils.isEmpty(pic_id)) {
                        Intent multiEx = new Intent(mContext, ImageBrowserActivity.class);
                        multiEx.putExtra("image_id", pic_id);
                        startActivity(multiEx);
                    }
                }
                break;
            case R.id.item_nickname:
                Intent intent = new Intent(mContext, ModifyNicknameActivity.class);
                startActivityForResult(intent, REQUEST_NICKNAME);
                break;
            case R.id.item_descripe:
                Intent descriptionIntent = new Intent(mContext, ModifyDescriptionActivity.class);
                startActivityForResult(descriptionIntent, REQUEST_WHAT_UP);
                break;
            case R.id.item_gender:
                // The gender editor is a fragment, and its result is handled under REQUEST_GENDER
                // below.
                startFragmentForResult(ModifyGenderFragment.class, null, REQUEST_GENDER);
                break;
            case R.id.item_account_post:
                Intent momentsIntent = new Intent(mContext, UserMomentsActivity.class);
                // Opens the current user's own moments with editing enabled.
                momentsIntent.putExtra("user_id", UserManager.userId());
                momentsIntent.putExtra("can_edit", true);
                startActivity(momentsIntent);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled editor or crop leaves every field unchanged.
        if (resultCode==Activity.RESULT_OK) {
            UserInfo userInfo = UserManager.currUser();
            switch (requestCode) {
                case REQUEST_FROM_ALBUM:
                    if (data != null && data.hasExtra("result")) {
                        // The picker returns its paths under "result"; only the first is used,
                        // which matches the photo count of 1.
                        List<String> photos = (List<String>) data.getSerializableExtra("result");
                        File file = new File(photos.get(0));
                        Uri tempUri = Uri.fromFile(file);
                        // Hands the picked file to the crop step, which creates tempImage as its
                        // output.
                        startPhotoZoom(tempUri);
                    }
                    break;
                case REQUEST_NICKNAME:
                    mTvNickName.setText(userInfo.nickname);
                    break;
                case REQUEST_WHAT_UP:
                    mTvDescription.setText(userInfo.about);
                    break;
                case REQUEST_GENDER:
                    showUserGender(userInfo.gender);
                    break;
                case REQUEST_REVISE_PHOTO:
                    // The crop writes into tempImage. A missing or empty file means no image was
                    // produced, so nothing is uploaded and no dialog appears.
                    if (tempImage.exists() && tempImage.length()!=0) {
                        dialog = ProgressDialog.show(mContext, getString(R.string.txt_wait_loading), getString(R.string.txt_wait_please));
                        // On success the dialog stays open while modifyHeadPhoto saves the new id.
                        // On failure the dialog is closed, a toast is shown and tempImage is
                        // dropped.
                        FriendRequest.uploadPhoto(tempImage.getAbsolutePath(), new FriendRequest.OnUploadPhotoListener() {
                            @Override
                            public void OnResult(int retcode, String photo_id) {
                                if (NetUtil.IsSuccess(retcode))
                                    modifyHeadPhoto(photo_id);
                                else {
                                    if (dialog != null)
                                        dialog.cancel();
                                    UIHelper.showToast(mContext, R.string.tip_upload_failed);
                                    tempImage = null;
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Creates the icon directory if it is missing, then a new uniquely named temp_*.jpg file
     * inside it. Clearing tempImage before createTempFile means an IOException leaves it null,
     * which startPhotoZoom checks.
     */
    private void createTempImage() {
        File picture;
        try {
            picture = new File(FileUtils.getPath("/vendor/icon/"));
            if (!picture.exists())
                picture.mkdirs();

            if (tempImage != null)
                tempImage = null;

            tempImage = File.createTempFile("temp_", ".jpg", picture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * 修改用户头像*/
    private void modifyHeadPhoto(String photo_id){
        // A fresh UserInfo with only photoid set is what gets passed to modifyProfile.
        UserInfo userInfo = new UserInfo();
        userInfo.photoid = photo_id;
        UserManager.modifyProfile(userInfo, new UserManager.OnUserListener() {
            @Override
            public void onResult(int retcode) {
                // The dialog is closed whatever the outcome, because this is the last step of the
                // upload chain.
                if (dialog != null)
                    dialog.cancel();
                if (NetUtil.IsSuccess(retcode)) {
                    // Posts an event with code 6, then calls setHeadPhoto, which reads photoid
                    // from UserManager.currUser().
                    postEventMsg(new EventMsg(6));
                    setHeadPhoto();
                    UIHelper.showToast(mContext, R.string.tip_upload_success);
                } else {
                    UIHelper.showToast(mContext, R.string.tip_upload_failed);
                    tempImage = null;
                }
            }
        });
    }

    public void startPhotoZoom(Uri uri) {
        //先生成一个本地缓存路径
        createTempImage();
        // If the temp file could not be created, the crop is not started.
        if (tempImage == null)
            return;

        // Asks for a square 500 by 500 crop with face detection off. The result is saved as JPEG
        // to tempImage instead of being returned in the Intent, because return-data is false.
        // Completion comes back under REQUEST_REVISE_PHOTO.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + tempImage.getAbsolutePath()));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_REVISE_PHOTO);
    }

    /**
     * A Cydedex user's photo is loaded by photoid through PictureMgr. Any other user's photo is
     * loaded from photo_url through one ImageLoader, which is created on first use and reused
     * after that.
     */
    private void setHeadPhoto(){
        UserInfo info = UserManager.currUser();
        if (UserManager.IsCydedexUser()) {
            PictureMgr.setViewImage(info.photoid, 0, mHeadPhoto);
        }else{
            if(mImageLoader == null){
                mImageLoader = new ImageLoader(-1, -1);
            }
            mImageLoader.setViewNetImage(info.photo_url, mHeadPhoto);

        }
    }
}
