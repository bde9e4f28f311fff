/*
 * Lets the user name the face photos picked on the previous screen and register them, either under
 * an existing registered person or as a new one. Registered names from the serialized DataResponse
 * become tappable tags in a FlowLayout. Tapping a tag copies its name into the name field, and a
 * TextWatcher on that field keeps the highlighted tag and selectedTagPosition in step with
 * whatever is typed. On submit, the chosen photo URLs and ids of the unregistered face at the
 * passed position go to FaceApi.addFace, with the matched person's id or an empty id. On success,
 * event 408 is posted and the screen closes.
 */
package com.cydedex.facedetect.register;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.DataResponse;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.flowlayout.FlowLayout;

import java.util.ArrayList;

import org.json.JSONArray;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.http.ErrorCodes;
import app.api.FaceApi;
import app.api.MomentCallbacks;
import app.util2.AppUtils;
import app.util2.DialogUtils;

/**
 * Description:人脸检测标签选择activity
 */
public class FaceDectectTagActivity extends BaseActivity implements View.OnClickListener {

    /** 完成按钮 */
    private LoadingBtn nextButton;

    /** 列表flowalayout */
    private FlowLayout flowLayout;

    /** 标签数据 */
    private DataResponse tagData;
    /**
     * Loading dialog shown while addFace runs; the request callback dismisses it.
     */
    private Dialog progressDialog;
    /**
     * Index into the unregistered-face list of tagData whose photos are being registered; it is 0
     * when the intent has no "position" extra.
     */
    private int position;
    private TextView tipView;
    /**
     * Indexes into that unregistered face's URL and id lists, as chosen on the selection screen
     * and passed under the "select" extra.
     */
    private ArrayList selectedIndexes;

    /** 输入tv */
    private EditText nameEdit;
    /** 选中标签的位置 */
    int selectedTagPosition = -1;

    /**
     * Reads the extras before initView and bindNameWatcher, since both iterate tagData. The
     * watcher is bound after the tags exist so its callbacks can find them.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstance) {
        setContentView(R.layout.activity_facedetect_tag);

        setTitle(R.string.txt_face_recognition_register);

        flowLayout = findViewById(R.id.flowlayout);
        nameEdit = findViewById(R.id.mEt_name);
        flowLayout.relayoutToCompress();
        nextButton = findViewById(R.id.btn_next);
        tipView = findViewById(R.id.mTv_tip);
        nextButton.setOnClickListener(this);
        tagData = (DataResponse) getIntent().getSerializableExtra("data");
        position = getIntent().getIntExtra("position", 0);
        selectedIndexes = getIntent().getIntegerArrayListExtra("select");
        initView();
        bindNameWatcher();

    }

    /**
     * Builds one TextView tag per registered face, storing its list index as the view tag so
     * clicks and name lookups can map back to getRegfacemember(). The tip is hidden when there are
     * no registered faces.
     */
    void initView() {

        // Starts gray because the name field is empty; the watcher switches it to the accent color
        // once text is entered.
        nextButton.setBackgroundColor(getResources().getColor(R.color.gray));
        if (tagData.getData().getRegfacemember().size() == 0) {
            tipView.setVisibility(View.GONE);
        }

        for (int i = 0; i < tagData.getData().getRegfacemember().size(); i++) {
            // Each tag is 30dp tall with 10dp side margins and 15dp side padding, converted to
            // pixels for this screen.
            int dimen = AppUtils.dpToPx(this, 30);

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dimen);
            layoutParams.setMargins(AppUtils.dpToPx(this, 10), 0, AppUtils.dpToPx(this, 10), 0);
            final TextView tagView = new TextView(this);
            tagView.setPadding(AppUtils.dpToPx(this, 15), 0, AppUtils.dpToPx(this, 15), 0);
            tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tagView.setText(((DataResponse.FaceQueryData.RegisteredFace) tagData.getData().getRegfacemember().get(i)).getFace_name());
            tagView.setGravity(Gravity.CENTER_VERTICAL);
            tagView.setLines(1);
            tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
            // This index is what selectedTagPosition later holds, so it must follow the order of
            // getRegfacemember().
            tagView.setTag(i);
            flowLayout.addView(tagView, layoutParams);

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // highlightTag sets the name field's text, which fires the watcher; the
                    // watcher finds the name and calls selectTagByName, so selectedTagPosition is
                    // set there as well as on the next line.
                    highlightTag(tagView);
                    selectedTagPosition = (int) tagView.getTag();
                }
            });
        }

    }

    /**
     * 高亮当前选择的标签
     *
     * @param textView 点击的tv
     */
    void highlightTag(TextView textView) {
        // Compares by reference, so only the clicked view gets the selected look and every other
        // tag is reset.
        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            TextView tagView = (TextView) flowLayout.getChildAt(i);

            if (textView == tagView) {
                tagView.setTextColor(getResources().getColor(R.color.white));
                tagView.setBackgroundResource(R.drawable.bg_flow_select);
                nameEdit.setText(tagView.getText().toString());
            } else {
                tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
                tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
            }
        }
    }

    /**
     * Builds parallel JSON arrays of photo URLs and photo ids for the selected indexes, works out
     * whether the typed name belongs to a registered person, then calls addFace. Example: select =
     * [0, 2] yields the URL and id at indexes 0 and 2 of the unregistered face at position.
     */
    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        // A name that is empty after trimming stops here with a toast and no request.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.txt_facedectect_empty_name), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONArray pictures = new JSONArray();
        for (int i = 0; i < selectedIndexes.size(); i++) {
            pictures.put(((DataResponse.FaceQueryData.UnregisteredFace) tagData.getData().getNoregfacemember().get(position)).getFace_url().get((Integer) selectedIndexes.get(i)));
        }

        JSONArray picIds = new JSONArray();
        for (int i = 0; i < selectedIndexes.size(); i++) {
            picIds.put(((DataResponse.FaceQueryData.UnregisteredFace) tagData.getData().getNoregfacemember().get(position)).getFace_id().get((Integer) selectedIndexes.get(i)));
        }

        //确认name是否存在
        for (int i = 0; i < tagData.getData().getRegfacemember().size(); i++) {


            // Case-insensitive match against every registered name; the last match wins. When
            // nothing matches, selectedTagPosition keeps its value, which the watcher sets to -1
            // for unknown names.
            if (name.equalsIgnoreCase(((DataResponse.FaceQueryData.RegisteredFace) tagData.getData().getRegfacemember().get(i)).getFace_name())) {
                selectedTagPosition  = i;
            }
        }

        String id;
        JSONArray picIdStr;
        JSONArray pictureStr;
        // An empty id is sent for a new person; otherwise the matched person's people_id is sent.
        if ( selectedTagPosition== -1) {//不存在
            id = "";
            picIdStr = picIds;
            pictureStr = pictures;
        } else {//存在
            id = ((DataResponse.FaceQueryData.RegisteredFace) tagData.getData().getRegfacemember().get(selectedTagPosition)).getPeople_id();
            picIdStr = picIds;
            pictureStr = pictures;
        }


        // Not cancelable, so the user cannot back out while the request runs; the callback
        // dismisses it on both success and failure.
        progressDialog = DialogUtils.showDefaultLoadingDialog(this);
        progressDialog.setCancelable(false);
        FaceApi.addFace( id, picIdStr.toString(), pictureStr.toString(), name, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccess(result)) {
                    showToast(getString(R.string.tip_operation_success));
                    // FaceSelectActivity finishes on event 408, so both screens close after a
                    // successful registration.
                    NavigationHelper.openPlayer(new EventMessage(408));
                    FaceDectectTagActivity.this.finish();
                } else {
                    showToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });

    }

    /**
     * 重置所有标签颜色
     */
    public void resetTagColors() {
        // Returns every tag to the unselected look without touching the name field.
        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            TextView tagView = (TextView) flowLayout.getChildAt(i);
            tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
            tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
        }
    }

    /**
     * 通过名字选定某个标签
     *
     * @param name 标签的名字
     */
    public void selectTagByName(String name) {
        // Highlights every tag whose text equals name ignoring case and records its index. Unlike
        // highlightTag, it leaves the name field alone, so it does not re-trigger the watcher.
        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            TextView tagView = (TextView) flowLayout.getChildAt(i);
            if (tagView.getText().toString().equalsIgnoreCase(name)) {
                tagView.setTextColor(getResources().getColor(R.color.white));
                tagView.setBackgroundResource(R.drawable.bg_flow_select);
                selectedTagPosition = (Integer) tagView.getTag();
            } else {
                tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
                tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
            }
        }
    }

    /**
     * 设置输入titlecontent的textwatch
     */
    public void bindNameWatcher() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including text set by highlightTag. If the untrimmed text
                // equals a registered name ignoring case, that tag is selected; otherwise the
                // selection is cleared. Example: typing "ann" with a registered "Ann" selects
                // Ann's tag; adding a trailing space clears it.
                String newContent = s.toString();
                boolean isSelect = false;
                if (!TextUtils.isEmpty(newContent)) {
                    for (int i = 0; i < tagData.getData().getRegfacemember().size(); i++) {
                        if (newContent.equalsIgnoreCase(((DataResponse.FaceQueryData.RegisteredFace) tagData.getData().getRegfacemember().get(i)).getFace_name())) {
                            isSelect = true;
                        }
                    }
                }

                if (isSelect) {
                    selectTagByName(newContent);
                } else {
                    selectedTagPosition = -1;
                    resetTagColors();
                }
                // Only tints the button; onClick still checks the trimmed name, so whitespace-only
                // input gets the accent color but is rejected with a toast.
                nextButton.setBackgroundColor(TextUtils.isEmpty(newContent) ? getResources().getColor(R.color.gray)
                        : getResources().getColor(R.color.color_accent));

            }
        });
    }

}
