/*
 * Asks for the name of a new scene mode and creates it on the server. A non-empty name from the
 * next button goes to LoginManager.createSceneMode. On success the returned mode_type and the name
 * are stored in ModeInfo, event 27 is sent through NavigationHelper.openPlayer, and
 * ModeDeviceListFragment opens with its save button and no device list, so it fetches the devices
 * itself. A server error and a reply without data.mode_type end in the same toast.
 */
package app.scenemode;

import com.cydedex.ui.fragment.BaseFragmentActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import app.util2.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeNameFragment extends BaseFragment
{
    private InputEditTextView nameInput;
    private LoadingBtn nextButton;

    @Override
    protected void initData(Bundle savedState)
    {

    }

    @Override
    protected void initViews()
    {
        setTitle(R.string.txt_scene_mode_setting_add_mode);
        nameInput = findView(R.id.edit_new_name);
        nextButton = findView(R.id.button_next);
        if (BrandConfig.isImportBrand())
        {
            nameInput.setHint("");
        }
        else
        {
            nameInput.setHint("");
        }
        // The visible hint is set on the inner EditText to mode_length_tips, after the wrapper's
        // own hint has been cleared above.
        nameInput.getEditText().setHint(R.string.mode_length_tips);
        nameInput.getEditText().setHintTextColor(getColor(R.color.text_color_gray));
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done hides the keyboard. It reports the action as handled only when the trimmed
                // text is non-empty, and it does not submit the name.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager im =
                        (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im.isActive())
                    {
                        im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    return !TextUtils.isEmpty(nameInput.getText().toString().trim());
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This check uses the untrimmed text. submitModeName trims and checks again, so a
                // name made only of spaces passes here and then shows the empty-name toast.
                final String modeName = nameInput.getEditText().getText().toString();
                if (!TextUtils.isEmpty(modeName))
                {
                    submitModeName();
                }
                else
                {
                    AppUtils.showShortToastRes(R.string.tip_mode_name_empty);
                }
            }
        });
    }

    @Override
    protected boolean isNavigationEnabled()
    {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_sm_set_name, null);
    }

    @Override
    protected void handleEvent(EventMessage message)
    {
        super.handleEvent(message);

        int what = message.what;
    }

    private void submitModeName()
    {
        final String modeName = nameInput.getText().toString().trim();
        if (!TextUtils.isEmpty(modeName))
        {
            // The button stays in its loading state until the reply arrives, whether that reply is
            // a success or a failure.
            nextButton.startLoading();
            LoginManager.createSceneMode(modeName, new HttpRequestManager.OnHttpResultListener()
            {
                @Override
                public void onHttpResult(int error, JSONObject data)
                {
                    nextButton.stopLoading();
                    if (ErrorCodes.isSuccess(error))
                    {
                        try
                        {
                            // The new mode's type is read from data.data.mode_type. A missing key
                            // throws a JSONException and ends in the same toast as a server error.
                            int modeType = data.getJSONObject("data").getInt("mode_type");
                            ModeInfo info = new ModeInfo(modeType, modeName);
                            ModeInfo.addModeInfo(modeName, modeType);

                            NavigationHelper.openPlayer( new EventMessage(27));

                            // true shows the save button, and the null list makes the device list
                            // fetch from the server.
                            ModeDeviceListFragment fragment = ModeDeviceListFragment.newInstance(info, true, null);

                            ((BaseFragmentActivity) getActivity()).showFragment(fragment, false);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            AppUtils.showShortToastRes(R.string.errcode_100100107);
                        }
                    }
                    else
                    {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                }
            });
        }
        else
        {
            AppUtils.showShortToastRes(R.string.tip_mode_name_empty);
        }
    }
}
