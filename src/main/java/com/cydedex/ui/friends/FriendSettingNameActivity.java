/*
 * Edits a friend's alias. The field starts with the contact's shown name, input is cut to 25
 * characters, and submit sends the text to the server as the new note. On success the alias goes
 * back to FriendSettingActivity under FRIEND_MODIFY_ALAIS, a friends-list-changed broadcast is
 * sent, and the screen closes. On failure the button stops loading and the screen stays open. note
 * only ever holds an alias the server has accepted.
 */
package com.cydedex.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.net.NetUtil;
import com.cydedex.request.FriendRequest;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

/**
 * @file FriendSettingNameActivity.java
 * @brief 修改好友备注名
 */

public class FriendSettingNameActivity extends BaseSwipeBackActivity {

    /**
     * Passed as both moment flags in the alias request.
     */
    public static int UNABLESHARE = -1;
    
    private ContactInfo mContact;
    private InputEditTextView mEtUserName;
    private LoadingBtn mBtnSubmit;
    /**
     * Last alias the server accepted. It stays empty until a submit succeeds.
     */
    private String note = "";
    
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settingfriend_name);
        // Reads the same "mContact" extra that FriendSettingActivity puts before launching this
        // screen.
        mContact = (ContactInfo) getIntent().getSerializableExtra("mContact");
        setTitle(R.string.title_people_friend_modify_alias);
        initView();
    }

    private void initView() {
        mEtUserName = findViewById(R.id.friend_username);
        mBtnSubmit = findViewById(R.id.friendname_sumbit);
        mEtUserName.setText(mContact.showName());
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        // The watcher is attached after setText, so the initial name skips the length cut and
        // clickable check.
        mEtUserName.addTextChangedListener(myWatcher);

    }

    protected void onSubmit() {
        final String newNote = mEtUserName.getText().toString();
        // Sends the field text as the note, with an empty string used for a null text.
        boolean bRet = FriendRequest.friendModify(mContact.id, null, newNote == null ? "" : newNote, UNABLESHARE, UNABLESHARE, new FriendRequest.OnFriendCommonListener() {
            @Override
            public void OnResult(int nErrcode) {
                if (NetUtil.IsSuccess(nErrcode)) {
                    // The only place note is assigned, so it changes only after a confirmed save.
                    note = newNote;
                    
                    UIHelper.showToast(FriendSettingNameActivity.this, R.string.tip_operation_success);
                    
                    Intent intent = getIntent();
                    intent.putExtra(FriendSettingActivity.FRIEND_MODIFY_ALAIS, note);
                    setResult(RESULT_OK, intent);
                    
                    // 通知刷新好友列表
                    sendBroadcast(new Intent("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION"));
                    finish();
                    
                } else {
                    mBtnSubmit.stopLoading();
                    showToast(getString(R.string.tip_operation_failed));
                }
            }
        });
        
        // The button shows loading only when friendModify returns true.
        if (bRet)
            mBtnSubmit.startLoading();
    }

    /**
     * note is set only when onSubmit succeeds, so back never returns an unsaved alias.
     * FriendSettingActivity ignores an empty one.
     */
    private void finishActivity() {
        Intent intent = getIntent();
        if (!TextUtils.isEmpty(note)) {
            intent.putExtra(FriendSettingActivity.FRIEND_MODIFY_ALAIS, note);
        }
        // RESULT_OK is set even when nothing was saved; the caller then finds no alias extra.
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        super.onBackPressed();
    }
    
    private TextWatcher myWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            // Text longer than 25 characters is reset to its first 25. That setText runs this
            // watcher again with the shorter text, which passes; for example, 26 typed characters
            // become 25.
            if (text.length() > 25) {
                mEtUserName.setText(text.substring(0, 25));
            }
            // Whitespace-only or empty text makes the submit button unclickable.
            if (!TextUtils.isEmpty(s.toString().trim())) {
                mBtnSubmit.setClickable(true);
            } else {
                mBtnSubmit.setClickable(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };
}
