/*
 * Collects a contact email, requests a verification code for it and submits that code. The email
 * watcher and countingDown together decide when the send button is enabled. A send starts a
 * 60-second resendTimer and calls LoginManager.requestContactEmailVerify, whose callback stores
 * verifyId and the email it was sent for. A non-empty code enables submit, which also needs a
 * verifyId. A successful verifyCode posts event 421 with that email, AccountFragment's handleEvent
 * shows it, and the page closes.
 */
package app.settings;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import account.LoginManager;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.CommonUtils;

public class ContactEmailFragment extends BaseFragment implements View.OnClickListener {

    private InputEditTextView emailInput;
    private InputEditTextView codeInput;
    private TextView          resendButton;
    private LoadingBtn        submitButton;
    private CheckBox          agreeCheckBox;
    private LinearLayout      agreeLayout;
    private TextView          agreeView;
    private TextView          expireView;
    private AlertDialog  tipDialog = null;
    /**
     * Set only by a successful request that returns a non-empty id; submit does nothing while it
     * is empty.
     */
    private String verifyId;
    /**
     * The address the code was sent to, reported on success even if the field was edited
     * afterwards.
     */
    private String verifiedEmail;
    /**
     * True from a send tap until the timer finishes or the request fails; while it is set, the
     * email watcher won't enable the send button.
     */
    private boolean countingDown;

    private CountDownTimer resendTimer;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_contact_email, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.contactemail);
    }

    @Override
    protected void initViews() {
        agreeCheckBox = (CheckBox) findView(R.id.cb);

        emailInput = (InputEditTextView) findView(R.id.iet_email);
        codeInput = (InputEditTextView) findView(R.id.iet_code);
        resendButton = (TextView) findView(R.id.tv_sendcode);
        resendButton.setOnClickListener(this);
        // Both buttons start disabled; the watchers below enable them.
        resendButton.setEnabled(false);
        submitButton = (LoadingBtn) findView(R.id.lb_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        agreeLayout = (LinearLayout) findView(R.id.ll_agree);
        agreeView = (TextView)findView(R.id.tv_agree);
        expireView = (TextView) findView(R.id.tv_expire);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logger.logDebugTagged("ContactEmailFragment",emailInput.getEditText().getText().toString().trim());
                // Only ever enables the button; an address that later becomes invalid leaves it as
                // it is.
                if (!countingDown && CommonUtils.isValidEmail(emailInput.getEditText().getText().toString().trim())) {
                    resendButton.setEnabled(true);
                }
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String code = codeInput.getEditText().getText().toString().trim();
                Logger.logDebugTagged("ContactEmailFragment","code length:"+code.length());
                // Whitespace-only input counts as empty after trim, so submit stays disabled.
                if (!TextUtils.isEmpty(code)) {
                    submitButton.setEnabled(true);
                }else {
                    submitButton.setEnabled(false);
                }
            }
        });

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking opens the agreement dialog; its cancel button checks the box again.
                if (!isChecked) {
                    showAgreementDialog();
                }
            }
        });

        // 60 seconds in 1-second ticks; with 42500 ms left the label shows 42s, because the
        // division truncates.
        resendTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendButton.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                // Clearing countingDown lets the email watcher enable the button again on later
                // edits.
                countingDown = false;
                resendButton.setText(getString(R.string.txt_edit_verification_resend));
                resendButton.setEnabled(true);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_sendcode) {
            // The request is asynchronous, so the countdown and agreement text start right away; a
            // failure callback cancels the timer and re-enables the button.
            sendVerifyCode();
            agreeLayout.setVisibility(View.VISIBLE);
            agreeView.setText(getString(R.string.contactemail1,
                    emailInput.getEditText().getText().toString().trim()));
            countingDown = true;
            resendTimer.start();
        }else if (id == R.id.lb_submit) {
            String code = codeInput.getEditText().getText().toString().trim();
            Logger.logDebugTagged("ContactEmailFragment","code length:"+code.length()+" has veryid:"+!TextUtils.isEmpty(verifyId));
            // Submit needs both a stored verifyId and a code; before a successful send, nothing
            // happens.
            if (!TextUtils.isEmpty(verifyId) && !TextUtils.isEmpty(code)) {
                verifyEmail(verifyId, code);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching the views after destroy.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
    }

    private void sendVerifyCode() {
        // Disables the button at once so a second tap can't fire while the request is in flight.
        expireView.setVisibility(View.VISIBLE);
        resendButton.setEnabled(false);
        resendButton.setText("Resend");
        final String email = emailInput.getEditText().getText().toString().trim();
        LoginManager.requestContactEmailVerify(email,
                new LoginManager.VerifyCallback() {
                    @Override
                    public void onVerifyResult(int code, String verifyId) {
                        // A success with an empty id keeps any earlier verifyId and verifiedEmail.
                        if (ErrorCodes.isSuccess(code)) {
                            Logger.logDebugMessage("verify_id received");
                            if (!TextUtils.isEmpty(verifyId)) {
                                ContactEmailFragment.this.verifyId = verifyId;
                                verifiedEmail = email;
                            }
                        } else {
                            // On failure the expiry notice is hidden and the timer stopped, so the
                            // user can retry at once.
                            ContactEmailFragment.this.showToast(ErrorCodes.getErrorMessage(code));
                            expireView.setVisibility(View.GONE);
                            resendTimer.cancel();
                            countingDown = false;
                            resendButton.setEnabled(true);
                            resendButton.setText("Resend");
                        }
                    }
                });
    }

    private void showAgreementDialog() {
        getLayoutInflater();
        View viewDialog = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_contact_email_updata,null);//引入DIalog布局
        // The dialog is built once and reused. setContentView comes after show so the custom
        // layout replaces the content AlertDialog installs when it is first shown.
        if(tipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            tipDialog = builder.create();
            tipDialog.show();
            tipDialog.setCancelable(true);
            Window window = tipDialog.getWindow();
            // An empty BitmapDrawable gives the window no visible background, so only the layout
            // shows.
            window.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams wlp = tipDialog.getWindow().getAttributes();
            wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setContentView(viewDialog);
        } else {
            tipDialog.show();
        }
        TextView tv_ok = viewDialog.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        TextView tv_cancel = viewDialog.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel re-checks the box; OK only closes, leaving the box unchecked.
                agreeCheckBox.setChecked(true);
                tipDialog.dismiss();
            }
        });
    }

    /**
     * On success it shows a toast, hands EventMessage 421 with verifiedEmail to
     * NavigationHelper.openPlayer and closes the page. On failure it only shows a toast, so the
     * user can retry with the same verifyId.
     */
    private void verifyEmail(String verifyId, String code) {
        LoginManager.verifyCode(verifyId, code,
                new LoginManager.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        if (ErrorCodes.isSuccess(code)) {
                            Logger.logDebugTagged("ContactEmailFragment","verifyEmail---ok");
                            AppUtils.showCenteredToast(getResources().getString(R.string.tip_success));
                            String email = verifiedEmail;
                            NavigationHelper.openPlayer(new EventMessage(421,email));
                            finish();
                        } else {
                            AppUtils.showCenteredToast(getResources().getString(R.string.txt_email_vertify_error_tip));
                            Logger.logDebugTagged("ContactEmailFragment","verifyEmail---fail");
                        }
                    }
                });
    }
}
