/*
 * Shows the signed-in user's account page and sends each row to its editor. Taps start child pages
 * or pickers with request codes 1, 8, 16 and 32, and onActivityResult uses the same codes to
 * refresh the matching row from LoginManager's user info. A new photo takes this path: picker,
 * then ImageCropFragment, then event 24 into handleEvent, then FriendApi.uploadFile,
 * uploadProfilePhoto and refreshProfilePhoto. loadingDialog is shared along that path until the
 * last callback cancels it. A verified contact email comes back as event 421 and updates its row.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.PhotoView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.friends.UserMomentsActivity;

import java.io.File;
import java.util.List;

import account.LoginManager;
import app.api.FriendApi;
import app.http.ErrorCodes;
import app.navigation.EventBusHelper;
import app.navigation.EventMessage;
import app.prefs.UserPrefs;
import app.util2.AppUtils;
import app.util2.BitmapCache;
import app.util2.BitmapLoader;
import app.util2.PermissionHelper;
import app.util2.UrlUtils;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    private PhotoView        profilePhotoView;
    private View             photoContainer;
    private TextTextItemView nicknameItem;
    private TextTextItemView descriptionItem;
    private TextTextItemView regionItem;
    private TextTextItemView genderItem;
    private TextTextItemView postItem;
    private TextTextItemView userIdItem;
    private TextTextItemView accountItem;
    private TextTextItemView contactEmailItem;

    private TextView  nicknameView;
    private TextView  descriptionView;
    private TextView  regionView;
    private TextView  genderView;
    private File      tempPhotoFile;
    /**
     * Shared by both upload paths and uploadProfilePhoto; whichever callback ends the flow cancels
     * it, and onDestroy cancels it if it is still set.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_account, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.people_myaccount);
        // The photo is loaded once here; after that, only a successful uploadProfilePhoto reloads
        // it.
        refreshProfilePhoto();
    }

    /**
     * 触发打开图片选择器的动作。
     */
    private void openPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
        intent.setPhotoCount(1);  // 单选模式
        intent.setShowCamera(true);  // 显示相机入口（用于拍摄新头像）
        // Request code 1 is shared with the ACTION_PICK path in onClick, so onActivityResult tells
        // the two apart by SDK level rather than by code.
        startActivityForResult(intent, 1);
    }

    /**
     * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first
     * row. It returns null when the query gives no cursor or no rows, and closes the cursor before
     * returning.
     */
    public String getPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(columnIndex);
        }
        cursor.close();
        return path;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resets the title on every return, whatever the request or result.
        setTitle(R.string.people_myaccount);
        // A cancelled result changes nothing; info is read once and serves the text branches
        // below.
        if (resultCode == Activity.RESULT_OK) {
            UserInfo info = LoginManager.getUserInfo();
            switch (requestCode) {
                case 1:
                     // Below Android 13 the result comes from PhotoPickerIntent as a serialized
                     // list of paths under "result", and only the first is cropped, matching
                     // setPhotoCount(1). From Android 13 on it comes from ACTION_PICK as a Uri,
                     // which getPathFromUri turns into a path.
                     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                         if (data != null && data.hasExtra("result")) {
                             List<String> selectedPhotos = (List<String>) data.getSerializableExtra("result");
                             startFragment(ImageCropFragment.newInstance(selectedPhotos.get(0)));
                         }
                     } else {
                         startFragment(ImageCropFragment.newInstance(getPathFromUri(data.getData())));
                     }
                    break;
                case 4:
                    // Runs only for an existing, non-empty file; otherwise the branch ends with no
                    // dialog or toast.
                    if (tempPhotoFile.exists() && tempPhotoFile.length() != 0) {
                        loadingDialog = ProgressDialog.show(activity, getString(R.string.txt_wait_loading), getString(R.string.txt_wait_please));
                        FriendApi.uploadFile(tempPhotoFile.getAbsolutePath(), new FriendApi.UploadListener() {
                            @Override
                            public void onUploaded(int code, String photoId) {
                                if (ErrorCodes.isSuccess(code)) {
                                    uploadProfilePhoto(photoId);
                                } else {

                                    if (loadingDialog != null)
                                        loadingDialog.cancel();
                                    AppUtils.showShortToastRes(R.string.tip_upload_failed);
                                    tempPhotoFile = null;
                                }
                            }
                        });
                    }
                    break;
                // Codes 8, 16 and 32 match the editor pages opened in onClick; each branch rereads
                // its field from LoginManager's user info, not from data.
                case 8:
                    nicknameView.setText(info.nickname);
                    break;
                case 16:
                    descriptionView.setText(info.about);
                    break;
                case 32:
                    showGender(info.gender);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_more_account_photo) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // On older versions only cydedex users can change the photo; taps from other
                // accounts do nothing.
                if (LoginManager.isCydedexUser()) {
                    // Bit 1 means camera denied and bit 4 means storage denied. A mask of 5
                    // requests both, 1 requests only the camera, 4 only storage, and 0 opens the
                    // picker straight away.
                    int deniedMask = PermissionHelper.getDeniedMask(getContext());
                    boolean isDeniedCamera = (deniedMask & 1) != 0;
                    boolean isDeniedSDStorage = (deniedMask & 4) != 0;
                    if (isDeniedCamera && isDeniedSDStorage) {
                        // Request code 1 routes the outcome to onRequestPermissionsResult, which
                        // opens the picker once everything is granted.
                        PermissionHelper.requestCameraAndStorageFromFragment(AccountFragment.this, 1);
                    } else if (isDeniedCamera) {
                        PermissionHelper.requestCameraFromFragment(AccountFragment.this, 1);
                    } else if (isDeniedSDStorage) {
                        PermissionHelper.requestStoragePermissionFromFragment(AccountFragment.this, 1);
                    } else {
                        openPhotoPicker();
                    }
                }
            } else {
                // From Android 13 only READ_MEDIA_IMAGES is checked and the system picker is used,
                // for any account type.
                if (ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_MEDIA_IMAGES)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                } else {
                    // 如果权限未授予，请求权限
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                            246);
                    // requestCount lives as long as the fragment. The first two requests stay
                    // silent, and from the third one (count 3 > 2) the toast shows each time.
                    requestCount++;
                    if (requestCount > 2) {
                        Toast.makeText(activity, "has no permission ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (id == R.id.ci_more_profile_photo) {
            // Only for cydedex users with a non-empty photo id; ImageBrowserActivity is given the
            // id, not a bitmap.
            if (LoginManager.isCydedexUser()) {
                UserInfo info = LoginManager.getUserInfo();
                if (!TextUtils.isEmpty(info.photoid)) {
                    Intent intent = new Intent(activity, ImageBrowserActivity.class);
                    intent.putExtra("image_id", info.photoid);
                    startActivity(intent);
                }
            }
        } else if (id == R.id.item_nickname) {
            // These request codes must match the cases in onActivityResult.
            startFragmentForResult(NicknameFragment.class, null, 8);
        } else if (id == R.id.item_descripe) {
            startFragmentForResult(DescriptionFragment.class, null, 16);
        } else if (id == R.id.item_gender) {
            startFragmentForResult(GenderFragment.class, null, 32);
        } else if (id == R.id.item_account_post) {
            // Opens the user's own moments with can_edit set.
            Intent intent = new Intent(activity, UserMomentsActivity.class);
            intent.putExtra("user_id", LoginManager.getUserId());
            intent.putExtra("can_edit", true);
            startActivity(intent);
        }
        else if (id == R.id.item_contact_email) {
            // The target page follows the same rule initViews uses for the label. An empty contact
            // email, or status bit 0x04 clear, opens ContactEmailFragment; a verified one opens the
            // same page, where it can be replaced.
            if (TextUtils.isEmpty(LoginManager.getContactEmail())){
                openPage(ContactEmailFragment.class);
            }else {
                if ((LoginManager.getContactStatus() & 0x04) ==  0) {
                    openPage(ContactEmailFragment.class);
                }else {
                    openPage(ContactEmailFragment.class);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any upload progress dialog still showing before the fragment goes away.
        if (loadingDialog != null)
            loadingDialog.cancel();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1, used by the camera and storage requests, is handled. An empty grantResults
        // array leaves isAllGranted true and also opens the picker.
        if (requestCode == 1) {
            boolean isAllGranted=true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                    isAllGranted=false;
                }
            }
            if (isAllGranted){
                openPhotoPicker();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.people_myaccount);
        // Rewrites the text rows from LoginManager on each resume, so they follow the latest user
        // info whenever the page comes back.
        UserInfo info = LoginManager.getUserInfo();
        nicknameView.setText(info.nickname);
        descriptionView.setText(info.about);

        // Shows the most specific non-empty location: level3, else level2, else level1. If all
        // three are empty, the previous text stays.
        if (!TextUtils.isEmpty(info.location_level3))
            regionView.setText(info.location_level3);
        else if (!TextUtils.isEmpty(info.location_level2))
            regionView.setText(info.location_level2);
        else if (!TextUtils.isEmpty(info.location_level1))
            regionView.setText(info.location_level1);
        showGender(info.gender);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void initViews() {
        profilePhotoView = (PhotoView) findView(R.id.ci_more_profile_photo);
        photoContainer = findView(R.id.ll_more_account_photo);
        nicknameItem = (TextTextItemView) findView(R.id.item_nickname);
        descriptionItem = (TextTextItemView) findView(R.id.item_descripe);
        regionItem = (TextTextItemView) findView(R.id.item_region);
        genderItem = (TextTextItemView) findView(R.id.item_gender);
        postItem =   (TextTextItemView) findView(R.id.item_account_post);

        userIdItem = (TextTextItemView) findView(R.id.item_userid);
        accountItem = (TextTextItemView) findView(R.id.item_accout);


        contactEmailItem = (TextTextItemView) findView(R.id.item_contact_email);
        contactEmailItem.setOnClickListener(this);


        // The account row shows the login email, or the phone number when the email is empty.
        userIdItem.setValueText(LoginManager.getUserId());
        if (!TextUtils.isEmpty(LoginManager.getEmail())) {
            accountItem.setValueText(LoginManager.getEmail());
        } else {
            accountItem.setValueText(LoginManager.getPhoneNumber());
        }



        // There are three label states. No contact email gives the required text in red with a red
        // spot. An email whose status lacks bit 0x04 (for example status 3) gives the verify
        // prompt, also red with the spot. A status with the bit set (for example 6) shows the
        // email itself. setBounds is needed because setCompoundDrawables draws nothing without
        // bounds.
        if (TextUtils.isEmpty(LoginManager.getContactEmail())){
            contactEmailItem.setValueText(getResources().getString(R.string.txt_email_require));
            Drawable redSpotDrawable = getResources().getDrawable(R.drawable.red_spot);
            redSpotDrawable.setBounds(0, 0, redSpotDrawable.getIntrinsicWidth(), redSpotDrawable.getIntrinsicHeight());
            contactEmailItem.getValueView().setCompoundDrawables(redSpotDrawable,null,null,null);
            contactEmailItem.getValueView().setTextColor(getResources().getColor(R.color.red));
        }else {
            if ((LoginManager.getContactStatus() & 0x04) ==  0) {
                Drawable redSpotDrawable = getResources().getDrawable(R.drawable.red_spot);
                redSpotDrawable.setBounds(0, 0, redSpotDrawable.getIntrinsicWidth(), redSpotDrawable.getIntrinsicHeight());
                contactEmailItem.getValueView().setCompoundDrawables(redSpotDrawable,null,null,null);
                contactEmailItem.setValueText(getResources().getString(R.string.txt_email_please_vertify));
                contactEmailItem.getValueView().setTextColor(getResources().getColor(R.color.red));
            }else {
                contactEmailItem.setValueText(LoginManager.getContactEmail());
            }
        }



        // onResume, onActivityResult and showGender write through these value views, so they are
        // null until this runs.
        nicknameView = nicknameItem.getValueView();
        descriptionView = descriptionItem.getValueView();
        regionView = regionItem.getValueView();
        genderView = genderItem.getValueView();
        profilePhotoView.setOnClickListener(this);
        // Both the photo row and the photo itself use this listener; onClick tells them apart by
        // id.
        photoContainer.setOnClickListener(this);
        descriptionItem.setOnClickListener(this);
        postItem.setOnClickListener(this);
        // Nickname, region and gender are clickable only for cydedex users.
        if (LoginManager.isCydedexUser()) {
            nicknameItem.setOnClickListener(this);
            regionItem.setOnClickListener(this);
            genderItem.setOnClickListener(this);
        }
    }

    @Override
    protected void handleEvent(EventMessage msg) {
        switch (msg.what) {
            // cropped image saved, obj is its path
            case 24:
                // Same upload flow as request code 4, driven by the path ImageCropFragment posts;
                // a missing or empty file is ignored without feedback.
                File cropFile = new File((String) msg.obj);
                if (cropFile.exists() && cropFile.length() != 0) {
                    loadingDialog = ProgressDialog.show(activity, getString(R.string.txt_wait_loading), getString(R.string.txt_wait_please));
                    FriendApi.uploadFile(cropFile.getAbsolutePath(), new FriendApi.UploadListener() {
                        @Override
                        public void onUploaded(int code, String photoId) {
                            if (ErrorCodes.isSuccess(code)) {
                                uploadProfilePhoto(photoId);
                            } else {
                                if (loadingDialog != null)
                                    loadingDialog.cancel();
                                AppUtils.showShortToastRes(R.string.tip_upload_failed);
                            }
                        }
                    });
                }
                break;
                // contact email verified, obj is the email
                case 421:
                    // Gray replaces the red that initViews sets for a missing or unverified email,
                    // and the row shows the address just verified.
                    contactEmailItem.getValueView().setTextColor(Color.GRAY);
                    contactEmailItem.setValueText((String) msg.obj);
                    break;
        }
    }

    /**
     * Sends a UserInfo carrying only the new photo id to LoginManager.updateUserInfo. The dialog
     * is cancelled first in either case. On success it posts event 6 and stores the id in
     * UserPrefs under key_user_profile, so refreshProfilePhoto prefers it over the stored user
     * info. It then reloads the photo and shows a toast.
     */
    private void uploadProfilePhoto(final String photoid) {
        UserInfo info = new UserInfo();
        info.photoid = photoid;
        LoginManager.updateUserInfo(info, new LoginManager.ResultCallback() {

            @Override
            public void onResult(int code) {
                if (loadingDialog != null)
                    loadingDialog.cancel();
                if (ErrorCodes.isSuccess(code)) {
                    EventBusHelper.post(new EventMessage(6));
                    UserPrefs.putUserString("key_user_profile", photoid);
                    refreshProfilePhoto();
                    AppUtils.showShortToastRes(R.string.tip_upload_success);
                } else {
                    AppUtils.showShortToastRes(R.string.tip_upload_failed);
                    tempPhotoFile = null;
                }
            }
        });
    }

    /**
     * Maps 0, 1 and 2 to their strings; any other code clears the text.
     */
    private void showGender(int genderCode) {
        switch (genderCode) {
            case 0:
                genderView.setText(getResources().getString(R.string.txt_more_account_gender_hardtosay));
                break;
            case 1:
                genderView.setText(getResources().getString(R.string.male));
                break;
            case 2:
                genderView.setText(getResources().getString(R.string.female));
                break;
            default:
                genderView.setText("");
                break;
        }
    }
    /**
     * Counts READ_MEDIA_IMAGES requests made from onClick, for the toast check there.
     */
    int requestCount=0;
    /**
     * Shows the profile photo in two steps. A cached bitmap for the token URL, if present and not
     * recycled, goes up at once; then a background thread always loads it again and replaces it.
     * Returns early when neither UserPrefs nor the user info has a photo id.
     */
    private void refreshProfilePhoto() {
        final UserInfo info = LoginManager.getUserInfo();
        String localProfile = UserPrefs.getUserString("key_user_profile", "");
        // A locally stored id wins and is written onto the returned info object before the lookups
        // below.
        if (!TextUtils.isEmpty(localProfile))
            info.photoid = localProfile;
        if (TextUtils.isEmpty(info.photoid))
            return;
        BitmapCache cache = BitmapCache.getInstance();
        final Bitmap cached = cache.getBitmap(UrlUtils.buildUrlWithToken(info.photoid));
        if (cached != null && !cached.isRecycled()) {
            runOnUi(new Runnable() {

                @Override
                public void run() {
                    // The view is set only while the fragment is attached, but the cache entry is
                    // written either way.
                    if (isAttached())
                        profilePhotoView.setImageBitmap(cached);
                    BitmapCache.getInstance().putBitmap(UrlUtils.buildUrlWithToken(info.photoid), cached);
                }

            });
        }
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs off the UI thread; the bitmap is handed back through runOnUi.
                final Bitmap bitmap = BitmapLoader.loadBitmap(UrlUtils.buildUrlWithToken(info.photoid));
                if (bitmap != null && !bitmap.isRecycled()) {
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {
                            if (isAttached())
                                profilePhotoView.setImageBitmap(bitmap);
                            BitmapCache.getInstance().putBitmap(UrlUtils.buildUrlWithToken(info.photoid), bitmap);
                        }
                    });
                }
            }
        });
        th.start();
    }
}
