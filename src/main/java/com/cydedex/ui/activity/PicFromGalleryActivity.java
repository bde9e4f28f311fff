/*
 * Lets the user pick one image from the picture list supplied by MediaTable and returns the choice
 * to the caller. Each onStart asks the current MediaTable instance for pictures. On a successful,
 * non-empty result, a new PhotoAdapter limited to MAX_SELECT_PHOTO fills the grid and the done
 * button is disabled. The done button returns the adapter's selection as the "result" extra with
 * RESULT_OK and finishes.
 */
package com.cydedex.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.database.MediaTable;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.photo.PhotoAdapter;

import java.io.Serializable;
import java.util.List;

/**
 *从图库获取照片activity
 */
public class PicFromGalleryActivity extends BaseSwipeBackActivity
{
    /** 最大选择图片 */
    public static final int MAX_SELECT_PHOTO = 1;

    private GridView        mGirdView;
    private PhotoAdapter    mAdapter     = null;

    private TextView        mBtnSelDone;

    private MediaTable      mMediaTable;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_from_gallery);
        setTitle(R.string.people_from_gallery_title);
        mMediaTable = MediaTable.getCurrInstance();
        initView();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so returning to this screen replaces the adapter the done button
        // reads. A failed or empty query keeps whatever adapter is already shown.
        mMediaTable.startQueryPicture(new MediaTable.OnQueryPictureListener()
        {
            @Override
            public void onResult(boolean ok, List<String> list)
            {
                if (ok && !Utils.isEmpty(list))
                {
                    mAdapter = new PhotoAdapter(getApplicationContext(), list, R.layout.item_select_photo);
                    mAdapter.setMaxSel(MAX_SELECT_PHOTO);
                    mAdapter.setOnSelectListener(new OnSelectObserver());
                    mGirdView.setAdapter(mAdapter);
                    // Disabled until OnSelectObserver sees a selection count above zero.
                    mBtnSelDone.setEnabled(false);
                }
            }
        });
    }

    private void initView()
    {
        mGirdView = (GridView) findViewById(R.id.gv_photo_view);
        mBtnSelDone = (TextView) findViewById(R.id.btn_select_done);

        mBtnSelDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stays null while no query has succeeded, so the result intent then carries a
                // null "result" extra.
                List<String> selList = null;
                if (mAdapter != null)
                    selList = mAdapter.getSelList();
                Intent intent = new Intent();
                intent.putExtra("result", (Serializable) selList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    class OnSelectObserver implements PhotoAdapter.OnSelectListener
    {
        @Override
        public void onSelChanged(boolean add, String item)
        {
            // Toggles the done button only on the crossings between zero and non-zero selections.
            int selCounts = mAdapter.getSelList().size();
            if (selCounts > 0 && !mBtnSelDone.isEnabled())
            {
                mBtnSelDone.setEnabled(true);
            }
            else if (selCounts <= 0 && mBtnSelDone.isEnabled())
            {
                mBtnSelDone.setEnabled(false);
            }
        }

        @Override
        public void onSelError(int code, String item)
        {
            // 0: more than the maximum number selected
            if (code == 0)
            {
                DlgHelper.show(PicFromGalleryActivity.this, R.string.dlg_more_than_max_select_image, R.string.ok, null);
            }

        }
    }
}
