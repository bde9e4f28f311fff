/*
 * Signs a business user in through an HTTP login endpoint and opens the returned session in
 * BusinessMainActivity. On submit, both inputs are read and the password is replaced by the
 * upper-cased value of FileNameUtil.md5. The email, the hashed password and a mobile flag are then
 * posted as JSON with OkHttp. OkHttp delivers the response on a background thread, so each UI step
 * is posted back with runOnUiThread. On success, the token from the authorization header is
 * appended to a page URL handed to BusinessMainActivity, and this screen finishes.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.BusinessMainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.util2.FileNameUtil;

public class EmailBusinessLoginActivity  extends BaseActivity implements View.OnClickListener,TextView.OnEditorActionListener {
    private InputEditTextView emailInput;
    private InputEditTextView passwordInput;
    private LoadingBtn submitButton;
    /**
     * authToken keeps the raw authorization header, and token keeps the same value with the Bearer
     * prefix removed.
     */
    private String token;
    private String authToken;


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Builds a new client for each call and sends a JSON body of the form
     * {"email":…,"password":…,"for_mobile":"1"}.
     */
    private void requestLogin(String email, String password) {
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
            json.put("for_mobile", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody rb = RequestBody.create(JSON, json.toString());

        Request request = new Request.Builder()
                .url("https://portal.example/api/login")
                .post(rb).build();


        // enqueue runs the call asynchronously, so this method returns before any result arrives.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Wrong Email or Password", Toast.LENGTH_SHORT).show();
                    }
                });

            }


            @Override
            public void onResponse(Call call, final Response response) {


                // isSuccessful means a status from 200 to 299; any other status, e.g. 401, takes
                // the else branch and shows the credentials message.
                if (response.isSuccessful() ) {
                    // Only the headers are used, so the body is closed at once to free the
                    // connection; headers stay readable after the close.
                    response.body().close();

                    runOnUiThread (new Runnable() {
                        public void run () {
                            authToken = response.header("authorization");
                            // Removes every occurrence of "Bearer" and trims, so "Bearer abc"
                            // becomes "abc".
                            token = authToken.replaceAll("Bearer","").trim();
                            openBusinessWeb(token);



                        }
                    });
                }





                    else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "Wrong Email or Password", Toast.LENGTH_SHORT).show();
                        }

                    });
                }


            }
        });
    }

    /**
     * Reads both fields untrimmed and sends only the hashed password. There is no empty-field
     * check here, because the button is enabled from the start.
     */
    public void onSubmit() {

        String email = emailInput.getText().toString();

        String password = passwordInput.getText().toString();
        password = hashPassword(password);


        requestLogin(email, password);

    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.business_login_activity);
        setTitle(R.string.title_business_login);

        emailInput = findViewById(R.id.login_edit_email);
        passwordInput = findViewById(R.id.login_edit_password);
        // Pre-fills the email with the one LoginManager holds.
        emailInput.setText(LoginManager.getLoginEmail());
        passwordInput.setTypeface(Typeface.SANS_SERIF);

        submitButton = findViewById(R.id.login_btn_submit);


        passwordInput.setOnEditorActionListener(this);
        passwordInput.addTextChangedListener(textWatcher);
        emailInput.addTextChangedListener(textWatcher);

        submitButton.setEnabled(true);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_submit:
                onSubmit();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * On Done, hides the keyboard but returns false, so the editor's default handling still runs.
     * This action does not submit the form.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_DONE)) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        }
        return false;
    }

    /**
     * Returns the FileNameUtil.md5 result in upper case, so letters in the digest are sent as
     * capitals.
     */
    public String hashPassword(String password) {
        String hashedPassword = FileNameUtil.md5(password);
    return hashedPassword.toUpperCase();


    }
    /**
     * Appends the token to the portal page URL and passes it in the "url" extra. It then finishes,
     * so back does not return to this login screen. The built URL is also returned.
     */
    public String openBusinessWeb (String businessToken){
        String businessURL = "https://portal.example/#/mobile/"+businessToken;
        Intent intent = new Intent(this,BusinessMainActivity.class);
        intent.putExtra("url",businessURL);
        startActivity(intent);
        finish();
        return businessURL;
    }
}
