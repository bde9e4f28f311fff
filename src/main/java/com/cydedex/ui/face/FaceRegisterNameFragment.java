/*
 * Registers the photo described by FaceRegisterData, either under a typed name or as another photo
 * of a person picked from a grid. On create it reads the data from arguments and fills the grid
 * with people from queryFaces(2). Complete is enabled when the name is not blank or a person is
 * selected. onClick branches on flag (0 or not) and on whether a person is selected, giving four
 * FaceApi paths. With flag 0, a successful call waits for event 330, with a 10-second timeout on
 * timeoutHandler. Event 330 with an ok result cancels the timeout, sends event 331 through
 * NavigationHelper.openPlayer and closes the screen.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.R;
import com.cydedex.data.DataResponse;
import com.cydedex.data.face.RegisteredFaceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.api.FaceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.StorageUtils;
import app.util2.UrlUtils;
import face.RegisteredFaceAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸录入姓名 界面
 */
public class FaceRegisterNameFragment extends BaseFragment implements View.OnClickListener, RegisteredFaceAdapter.OnFaceSelectListener
{
    private InputEditTextView nameInput;
    private GridView nameGrid;
    private View completeButton;

    private RegisteredFaceAdapter faceNameAdapter;
    private Dialog loadingDialog;

    /**
     * Filled by loadFaceList. selectedIndex indexes into it.
     */
    private List<RegisteredFaceItem> registeredFaces;
    private FaceRegisterData registerData = null;

    /**
     * -1 means no person is selected.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read under the same key that FaceRegisterLocalActivity puts on its intent.
        registerData = (FaceRegisterData) serializeFromArguments("extra_argument_face_un_register_data");
    }

    @Override
    protected void initViews()
    {
        setTitle(R.string.txt_face_recognition_register);
        nameInput = (InputEditTextView) findView(R.id.face_register_name);
        nameInput.addTextChangedListener(nameTextWatcher);
        nameGrid = (GridView) findView(R.id.gv_face_name);
        completeButton = findView(R.id.tv_face_register_select_complete);
        completeButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        loadFaceList();
    }

    @Override
    protected boolean needsTitleBar()
    {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_face_register_name, null);
    }

    @Override
    public void onItemSelected(int index, boolean isSelected)
    {
        // Only one index is kept. Deselecting goes back to -1 and re-checks the complete button.
        selectedIndex = isSelected ? index : -1;

        updateCompleteButton();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.tv_face_register_select_complete)
        {
            // Shown before branching. It is dismissed on failure, on finishing, on event 330, or
            // on the timeout.
            loadingDialog = DialogUtils.showDefaultLoadingDialog(mContext);
            int flag = registerData.flag;
            if (flag == 0)
            {
                // 已经注册一个人像，再次注册
                if (selectedIndex != -1)
                {
                    // A selected person wins over the typed name, and the photo is uploaded under
                    // that person's people_id.
                    FaceApi.uploadFacePhoto(registeredFaces.get(selectedIndex).people_id, registerData.img_url, new MomentCallbacks.ResultListener()
                    {
                        @Override
                        public void onResult(int result)
                        {
                            if (ErrorCodes.isSuccess(result))
                            {
                                // Success does not close the screen. It waits up to 10 * 1000 ms
                                // for event 330, and after that timeoutHandler shows the default
                                // error.
                                timeoutHandler.sendEmptyMessageDelayed(MSG_WAITING_FACE_REGISTER_INFO_TIMEOUT, 10 * 1000);
                            }
                            else
                            {
                                loadingDialog.dismiss();
                                AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
                }
                else
                {
                    // With no selection, the button is only enabled for a non-blank name. The name
                    // is sent as typed, without trimming.
                    FaceApi.createFaceWithImage(flag, nameInput.getText().toString(), registerData.img_url, new MomentCallbacks.ResultListener()
                    {
                        @Override
                        public void onResult(int result)
                        {
                            if (ErrorCodes.isSuccess(result))
                            {
                                // Sets the result to OK as soon as the create call succeeds,
                                // before event 330 arrives.
                                setResult(Activity.RESULT_OK);
                                timeoutHandler.sendEmptyMessageDelayed(MSG_WAITING_FACE_REGISTER_INFO_TIMEOUT, 10 * 1000);
                            }
                            else
                            {
                                loadingDialog.dismiss();
                                AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
                }
            }
            else
            {
                if (selectedIndex != -1)
                {
                    final RegisteredFaceItem faceItem = registeredFaces.get(selectedIndex);
                    // A fixed "temp" file in the face directory, reused on every call.
                    String dirPath = StorageUtils.getDirPath("/evdavel/face/");
                    final String tempPath = dirPath + "temp";
                    // In this branch img_url is downloaded with a token added, into tempPath,
                    // before it is uploaded.
                    ImageLoader.loadImage(UrlUtils.buildUrlWithToken(registerData.img_url), tempPath, new OnSaveListener()
                    {
                        @Override
                        public void onResult(boolean isSuccess)
                        {
                            if (!isSuccess)
                            {
                                loadingDialog.dismiss();
                                AppUtils.showShortToast(AppUtils.getStringRes(R.string.errcode_default_tip));
                                return;
                            }
                            // Uploads the downloaded image as the picked person's photo, then sends
                            // deleteByPeopleId with flag 1 for this face_id before closing.
                            FaceApi.updateFaceImage(faceItem.people_id, tempPath, new MomentCallbacks.ResultListener()
                            {
                                @Override
                                public void onResult(int result)
                                {
                                    if (ErrorCodes.isSuccess(result))
                                    {
                                        FaceApi.deleteByPeopleId(1, registerData.face_id, new MomentCallbacks.ResultListener()
                                        {
                                            @Override
                                            public void onResult(int result)
                                            {
                                                loadingDialog.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        loadingDialog.dismiss();
                                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                                    }

                                    // Runs whether or not the update succeeded, after the callback
                                    // has been handled.
                                    StorageUtils.deleteFile(tempPath);
                                }
                            });
                        }
                    });
                }
                else
                {
                    // No person is selected, so the record for face_id is updated with the image
                    // and typed name. This path closes on success without waiting for an event.
                    FaceApi.updateFace(flag, registerData.face_id, registerData.img_url, nameInput.getText().toString(), new MomentCallbacks.ResultListener()
                    {
                        @Override
                        public void onResult(int result)
                        {
                            if (ErrorCodes.isSuccess(result))
                            {
                                loadingDialog.dismiss();
                                finish();
                            }
                            else
                            {
                                loadingDialog.dismiss();
                                AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onEventMessage(EventMessage e)
    {
        // Event 330 carries a JSONObject whose "result" field decides the outcome. The dialog is
        // dismissed first in every case.
        if (e.what == 330)
        {
            loadingDialog.dismiss();
            try
            {
                JSONObject param = (JSONObject) e.obj;
                if (ErrorCodes.isOk(param.getString("result")))
                {
                    timeoutHandler.removeMessages(MSG_WAITING_FACE_REGISTER_INFO_TIMEOUT);
                    NavigationHelper.openPlayer(new EventMessage(331));
                    finish();
                }
                else
                {
                    AppUtils.showShortToast(AppUtils.getStringRes(R.string.errcode_default_tip));
                }
            }
            catch (JSONException e1)
            {
                // A JSON error is only logged. The dialog is already closed at this point.
                e1.printStackTrace();
            }
        }
    }

    /**
     * Serializable so it can travel as an intent extra or argument. The local photo screen passes
     * flag 0 with a null face_id.
     */
    public static class FaceRegisterData implements Serializable
    {
        public String face_id;
        public String img_url;
        public int flag;

        public FaceRegisterData(String faceId, String imgUrl, int registerFlag)
        {
            face_id = faceId;
            img_url = imgUrl;
            flag = registerFlag;
        }
    }

    /**
     * 获取已录入的人像图片
     */
    private void loadFaceList()
    {
        // Type 2 is passed as is. Each callback replaces the list, and a failure leaves it empty.
        FaceApi.queryFaces(2, new FaceApi.FaceResultListener()
        {
            @Override
            public void onResult(int result, DataResponse data)
            {
                // The adapter takes RegisteredFaceItem, so each registered person is copied into one.
                registeredFaces = new ArrayList<>();
                if (ErrorCodes.isSuccess(result))
                {
                    // Each entry is cast to DeviceFace. Only the people_id, face_name and
                    // photo_url fields are kept.
                    for (Object entry : data.getData().getRegfacemember())
                    {
                        DataResponse.FaceQueryData.DeviceFace face = (DataResponse.FaceQueryData.DeviceFace) entry;
                        RegisteredFaceItem item = new RegisteredFaceItem();
                        item.people_id = face.getPeople_id();
                        item.face_name = face.getFace_name();
                        item.photo_url = face.getPhoto_url();
                        registeredFaces.add(item);
                    }
                }
                if (!CommonUtils.isListEmpty(registeredFaces))
                {
                    // The adapter is only attached when there are people, so an empty grid offers
                    // nothing to select and selectedIndex stays -1.
                    faceNameAdapter = new RegisteredFaceAdapter(mContext, registeredFaces, false);
                    nameGrid.setAdapter(faceNameAdapter);
                    faceNameAdapter.setCallback(FaceRegisterNameFragment.this);
                }
            }
        });
    }

    private boolean isTextNotEmpty(EditText editText)
    {
        // Trims first, so a name of only spaces counts as empty.
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * 更新 完成 按钮状态
     */
    public boolean updateCompleteButton()
    {
        // Disabled only when the name is blank and no person is selected. Returns the state that
        // was set.
        if (!isTextNotEmpty(nameInput.getEditText()) && selectedIndex == -1)
        {
            completeButton.setEnabled(false);
            return false;
        }
        else
        {
            completeButton.setEnabled(true);
            return true;
        }
    }

    /**
     * Only afterTextChanged does work. It re-checks the button after every edit.
     */
    private TextWatcher nameTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}

        @Override
        public void afterTextChanged(Editable s)
        {
            updateCompleteButton();
        }
    };

    /**
     * Created on the main thread. It handles only the timeout message, which closes the dialog and
     * shows the default error.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_WAITING_FACE_REGISTER_INFO_TIMEOUT:
                    loadingDialog.dismiss();
                    AppUtils.showShortToast(AppUtils.getStringRes(R.string.errcode_default_tip));
                    break;
            }
        }
    };

    /**
     * The only message id used by timeoutHandler. onEventMessage cancels it by this id.
     */
    private static final int MSG_WAITING_FACE_REGISTER_INFO_TIMEOUT = 1;
}
