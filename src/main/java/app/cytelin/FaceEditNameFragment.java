/*
 * Screen for renaming a face profile. It loads the current name from the "face_item" argument and
 * keeps the title bar's right button enabled only while the trimmed input is non-empty. A
 * right-button click sends the trimmed name to FaceApi.renameFace. On success it returns the name
 * in a "result" extra with RESULT_OK, broadcasts event 414 and closes, and CyteLinFragment reads
 * that result under request code 8. On failure it shows a toast and stays open for another try.
 */
package app.cytelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.DataResponse.FaceQueryData.DeviceFace;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.widget.InputEditTextView;

import app.api.FaceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.DialogUtils;

public class FaceEditNameFragment extends TitleBarActivity {
    private DeviceFace faceItem;
    private InputEditTextView nameInput;
    /**
     * Revalidates after every edit, so the right button follows the text as it is typed or
     * cleared.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput();
        }
    };
    /**
     * Loading dialog for the rename request. It is shown only when the request was sent and is
     * dismissed by the callback.
     */
    Dialog progressDialog = null;

    public FaceEditNameFragment() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, because initPageViews reads the current name from it
        // without a null check.
        faceItem = (DeviceFace) serializeFromArguments("face_item");
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_facedectect_personal_profile_editname);
        // Starts disabled. initPageViews then validates the prefilled name and enables the button
        // if that name is non-empty.
        setRightEnabled(false);
        initPageViews();
    }

    @Override
    public boolean onBackPressed() {
        closeFragment();
        return true;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_face_dect_edit_name, null);
    }

    private boolean isTextEmpty(EditText tv) {
        // Whitespace-only input counts as empty, so "   " keeps the right button disabled.
        return TextUtils.isEmpty(tv.getText().toString().trim());
    }

    private void saveFaceName(String peopleId, String name) {
        // requestSent is true when the request was sent. The loading dialog is shown only then, and the
        // callback dismisses it.
        boolean requestSent = FaceApi.renameFace(peopleId, name, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (ErrorCodes.isSuccess(result)) {
                    AppUtils.showShortToastRes(com.cydedex.AppResources.string.usererr_nice_success);

                    Intent in = new Intent();
                    // The callback captures the trimmed name that was sent, so the caller receives
                    // exactly what the server accepted.
                    in.putExtra("result", name);
                    setResult(Activity.RESULT_OK, in);

                    EventMessage msg = new EventMessage();
                    msg.what = 414;
                    NavigationHelper.openPlayer(msg);

                    closeFragment();

                } else {
                    AppUtils.showShortToastRes(com.cydedex.AppResources.string.usererr_nice_filed);
                }
            }
        });
        if (requestSent) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }
    }

    private void submitName() {
        // Trimmed before sending, so " abc " is saved as "abc".
        String name = nameInput.getText().toString().trim();
        saveFaceName(faceItem.getPeople_id(), name);
    }

    private void initPageViews() {
        nameInput = (InputEditTextView) findView(AppResources.id.iet_editname);
        nameInput.setText(faceItem.getFace_name());
        nameInput.addTextChangedListener(textWatcher);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // The Done key is consumed only when the input is non-empty. Saving still goes
                // through the right button.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (validateInput()) {
                        handled = true;
                    }
                }

                return handled;
            }
        });

        // Initial check for the prefilled name. Without it the button would stay disabled until
        // the first edit.
        validateInput();
    }

    @Override
    protected void onLeftClick() {
        closeFragment();
    }

    @Override
    protected void onRightClick() {
        submitName();
    }

    /**
     * Both updates the right button and returns whether the input is usable. The Done handler
     * relies on that return value.
     */
    public boolean validateInput() {
        if (isTextEmpty(nameInput.getEditText())) {
            setRightEnabled(false);
            return false;
        } else {
            setRightEnabled(true);
        }

        return true;
    }
}
