/*
 * Lets the user pick one of three gender options, stored as the integer codes 1, 2 and 0. The
 * current code from LoginManager's user info decides which row shows its check icon. A tap on a
 * row shows a loading dialog and sends a UserInfo carrying only the new code. On success the icons
 * are updated and the screen finishes with RESULT_OK; on failure the dialog is dismissed and the
 * screen stays open.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.AppResources;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseFragment;

import account.LoginManager;

import app.http.ErrorCodes;
import app.util2.DialogUtils;

/********************************************************
 * 性别设置
 *******************************************************/
public class GenderFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout maleRow;
    private RelativeLayout femaleRow;
    private RelativeLayout hardSayRow;

    private ImageView mImgMale;
    private ImageView mImgFemale;
    private ImageView mImgHardSay;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.gender);
    }

    @Override
    public void onClick(View v) {
        // Row ids map to codes: male 1, female 2, the third row 0.
        int id = v.getId();
        if (id == AppResources.id.rl_more_account_gender_male) {
            saveGender(1);
        } else if (id == AppResources.id.rl_account_gender_female) {
            saveGender(2);
        } else if (id == AppResources.id.rl_account_gender_hardsay) {
            saveGender(0);
        }
    }

    @Override
    protected void initViews() {
        maleRow = findViewById(AppResources.id.rl_more_account_gender_male);
        femaleRow = findViewById(AppResources.id.rl_account_gender_female);
        hardSayRow = findViewById(AppResources.id.rl_account_gender_hardsay);

        mImgMale = findViewById(AppResources.id.img_account_gender_male);
        mImgFemale = findViewById(AppResources.id.img_account_gender_female);
        mImgHardSay = findViewById(AppResources.id.img_account_gender_hardsay);

        maleRow.setOnClickListener(this);
        femaleRow.setOnClickListener(this);
        hardSayRow.setOnClickListener(this);

        // Reads gender without a null check, so LoginManager.getUserInfo() must return a value by
        // the time this screen opens.
        updateGenderIcons(LoginManager.getUserInfo().gender);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_modify_gender, null);
    }

    /**
     * Exactly one icon is visible for codes 0, 1 or 2; any other code hides all three.
     */
    private void updateGenderIcons(int gender) {
        mImgMale.setVisibility(gender == 1 ? View.VISIBLE : View.INVISIBLE);
        mImgFemale.setVisibility(gender == 2 ? View.VISIBLE : View.INVISIBLE);
        mImgHardSay.setVisibility(gender == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void saveGender(final int gender) {
        // Shown before the request whatever updateUserInfo returns, and a fresh dialog is created
        // on every tap.
        Dialog progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        UserInfo info = new UserInfo();
        info.gender = gender;
        LoginManager.updateUserInfo(info, new LoginManager.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A failure shows no message, and the on-screen selection stays as it was.
                if (ErrorCodes.isSuccess(result)) {
                    updateGenderIcons(gender);
                    // The result intent carries no extras, so callers learn only that the value
                    // changed.
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }
}
