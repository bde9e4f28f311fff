/*
 * Edits the alias (note) of one contact; the title bar's right button saves and the left one goes
 * back. initialize reads the contact from the arguments written by newInstance and prefills the
 * input with the contact's shown name. saveAlias sends the text through
 * FriendApi.updateContactRemark. On success it stores the text in the contact and posts event 203,
 * which FriendSettingFragment.onEventReceived uses to refresh its alias row.
 */
package contacts;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.FriendApi;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.widget.InputEditTextView;

public class FriendAliasFragment extends TitleBarActivity{
    /** 默认 没有开启状态值 */
    public static int defaultValue = -1;

    private ContactInfo contactInfo;

    private InputEditTextView nameInput;
    /**
     * Holds the text of the last save attempt; the success callback copies it into
     * contactInfo.note.
     */
    private String note = "";

    /**
     * Stores the contact under "extra_contact_info", the key initialize reads back.
     */
    public static FriendAliasFragment newInstance(ContactInfo info) {
        FriendAliasFragment fragment = new FriendAliasFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_contact_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        saveAlias();
    }

    @Override
    protected void onPrepare(Bundle savedInstanceState) {

    }



    protected void saveAlias() {
        note = nameInput.getText().toString();

        // Only the note is filled in: the second argument is null, and both state arguments are
        // defaultValue. FriendSettingFragment passes its share and hide states in those two slots.
        FriendApi.updateContactRemark(contactInfo.id, null, note == null ? "" : note ,
                defaultValue, defaultValue,new FriendApi.ResultListener() {

                    @Override
                    public void onResult(int errorCode) {
                        if (ErrorCodes.isSuccess(errorCode)) {
                            AppUtils.showShortToastRes(R.string.tip_operation_success);
                            contactInfo.note = note;
                            // 203: alias changed
                            NavigationHelper.openPlayer(new EventMessage(203, contactInfo));
                            goBack();
                        } else {
                            // On failure the page stays open and keeps the typed text.
                            showToast(getString(R.string.tip_operation_failed));
                        }
                    }
                });
    }

    @Override
    protected void initialize() {
        // Must be read before initPageViews, which calls contactInfo.showName().
        contactInfo = (ContactInfo)serializeFromArguments("extra_contact_info");
        setTitle(R.string.title_people_friend_modify_alias);
        initPageViews();
    }

    private void initPageViews() {
        nameInput = (InputEditTextView) findView(R.id.friend_username);
        nameInput.setText(contactInfo.showName());
        // The watcher is attached after setText, so the prefilled name does not pass through it
        // and does not change the right button's enabled state.
        nameInput.addTextChangedListener(nameWatcher);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_friend_setting_name, null);
    }

    private TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            // Input longer than 25 characters, e.g. 30, is replaced by its first 25.
            if (text.length() > 25) {
                nameInput.setText(text.substring(0, 25));
            }
            // The save button is enabled only when the text has non-blank content; "   " trims to
            // empty and disables it.
            setRightEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
