/*
 * A screen for choosing the user's gender from three rows. A check image marks the current value,
 * and a tap sends the chosen code to the server through UserManager.modifyProfile. Only after the
 * server accepts does the mark move and an OK result with the code under "result" get set. The
 * codes are 1 for the male row, 2 for the female row and 0 for the third row.
 */
package com.cydedex.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;

public class ModifyGenderFragment extends StandardFragment implements View.OnClickListener {
	private RelativeLayout mRl_more_account_gender_male;
	private RelativeLayout mRl_more_account_gender_female;
	private RelativeLayout mRl_more_account_gender_hardsay;
	private ImageView mImg_account_gender_male;
	private ImageView mImg_account_gender_female;
	private ImageView mImg_account_gender_hardsay;
  
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the root's layout_ attributes are not applied.
        return inflater.inflate(R.layout.fragment_modify_gender, null);
    }

    @Override
    protected void initView(View container, Bundle savedInstanceState) {
    	mRl_more_account_gender_male = container.findViewById(R.id.rl_more_account_gender_male);
		mRl_more_account_gender_female = container.findViewById(R.id.rl_account_gender_female);
		mRl_more_account_gender_hardsay = container.findViewById(R.id.rl_account_gender_hardsay);
		
		mImg_account_gender_male = container.findViewById(R.id.img_account_gender_male);
		mImg_account_gender_female = container.findViewById(R.id.img_account_gender_female);
		mImg_account_gender_hardsay = container.findViewById(R.id.img_account_gender_hardsay);

        mRl_more_account_gender_male.setOnClickListener(this);
        mRl_more_account_gender_female.setOnClickListener(this);
        mRl_more_account_gender_hardsay.setOnClickListener(this);
        
        UserInfo userInfo = UserManager.currUser();
        
        // The first mark comes from the cached user; a value other than 0, 1 or 2 leaves all three
        // marks hidden.
        selectGender(userInfo.gender);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.gender);
    }
    
    private void selectGender(int gender)
    {
        // INVISIBLE rather than GONE keeps each mark's space, so the rows do not shift when the
        // mark moves.
        mImg_account_gender_male.setVisibility(gender==1?View.VISIBLE:View.INVISIBLE);
        mImg_account_gender_female.setVisibility(gender==2?View.VISIBLE:View.INVISIBLE);
        mImg_account_gender_hardsay.setVisibility(gender==0?View.VISIBLE:View.INVISIBLE);
    }
    
    private void submitGender(final int gender)
    {
    	// The request carries a fresh UserInfo with only gender set; the other fields keep their
    	// default values.
    	UserInfo userInfo = new UserInfo();
        userInfo.gender = gender;
        UserManager.modifyProfile(userInfo ,new UserManager.OnUserListener() 
		{
			public void onResult(int result)
			{
				// On failure the mark stays where it was, no result is set and nothing is shown to
				// the user.
				if(NetUtil.IsSuccess(result))
				{
					selectGender(gender);
					// gender is final so this callback can read it; for example, a female tap that
					// succeeds sets "result" to 2.
					Intent data = new Intent();
					data.putExtra("result", gender);
					setResult(Activity.RESULT_OK, data);
				}
			}
		});
    }

	@Override
	public void onClick(View v) {
		// Each tap sends its own request, so repeated taps on one row send repeated requests.
		switch (v.getId()) 
		{
		case R.id.rl_more_account_gender_male:
			submitGender(1);
			break;
		case R.id.rl_account_gender_female:
			submitGender(2);
			break;
		case R.id.rl_account_gender_hardsay:
			submitGender(0);
			break;
		default:
			break;
		}
	}
}
