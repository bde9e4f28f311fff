/*
 * Room-name step of room creation. It fills the field with the name already stored on the host
 * activity and keeps the typed text across state saves under the key "name". On Next it rejects an
 * empty name with a toast; otherwise it hides the keyboard, stores the name and moves to
 * CreateSelectDeviceFragment.
 */
package com.cydedex.ui.room;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

/**
 * 设置名称界面
 */
public class CreateSetNameFragment extends BaseCreateRoomFragment {

    private InputEditTextView mEditName;
    private LoadingBtn mNextBtn;
    private InputMethodManager mImm;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_create_room_setname, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        super.initView(root, savedInstanceState);
        // Kept for hideSoftInput, which needs the field's window token.
        mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mEditName = root.findViewById(R.id.createroom_set_edit_name);
        mNextBtn = root.findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(mClickNext);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // Prefills with the activity's stored name, so returning to this step shows what was
        // entered before.
        mEditName.setText(mCreateRoomActivity.getRoomName());
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // Reads the key written by onSaveState; a missing key restores empty text.
        String name = savedInstanceState.getString("name", "");
        mEditName.setText(name);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putString("name", mEditName.getContent());
    }

    @Override
    public Class getNextFragment() {
        return CreateSelectDeviceFragment.class;
    }

    /**
     * An empty name stops the flow at this step with a toast; a non-empty one is saved on the
     * activity before gotoNextStep.
     */
    private View.OnClickListener mClickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String name = mEditName.getContent();
            if (!TextUtils.isEmpty(name)) {
                hideSoftInput();
                mCreateRoomActivity.setRoomName(mEditName.getContent());
                gotoNextStep();
            } else
                Toast.makeText(getContext(), R.string.createroom_set_name_tips, Toast.LENGTH_SHORT).show();
        }
    };

    private void hideSoftInput(){
        // 获取软键盘的显示状态
        if(mImm.isActive()){
            mImm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
        }
    }

}
