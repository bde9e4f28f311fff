/*
 * Shows the media items from MediaTable in a grid where taps toggle selection, and deletes the
 * selected items after confirmation. The adapter owns the selection, and each path that changes it
 * (item tap, select-all, deletion) then pushes the adapter's selected count into the DeleteNumView
 * badge. The list is requeried on every resume. Both the query and the deletion report back
 * through MediaTable callbacks, which refresh the adapter.
 */
package com.cydedex.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.ui.adapter.GalleryAdapter;

import java.util.List;

/**
 * 图库编辑界面
 */
public class GalleryEditActivity extends BaseSwipeSaveCancelActivity implements View.OnClickListener
{

    // 列表视图
    private DeleteNumView mDelViewGroup;
    private GridView mGridView;
    private GalleryAdapter mGalleryAdapter;
    private MediaTable mMediaTable;

    protected void initViewsAndEvents( Bundle savedInstanceState ) {
        setContentView( R.layout.activity_galleryedit_grid );
        setTitle( R.string.title_events_edit_select_picture );
        setRightItemText( R.string.txt_alert_btn_select );
        mMediaTable = MediaTable.getCurrInstance();
        initViews();
        startActionMode();
    }

    private void initViews() {
        mGridView = findViewById( R.id.lv_gallery_edit_list );
        mDelViewGroup = findViewById( R.id.events_del_viewgroup );

        mGalleryAdapter = new GalleryAdapter( GalleryEditActivity.this, true );
        mGridView.setAdapter( mGalleryAdapter );
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter must update its selection before the count is read, otherwise the
                // badge would show the previous count.
                mGalleryAdapter.onItemClick(parent,view,position,id);
                mDelViewGroup.setDeleNum(mGalleryAdapter.getSelectData().size());
            }
        });

        // Only the delete badge uses this activity as its click listener, matching the single id
        // checked in onClick.
        mDelViewGroup.setOnClickListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requerying on each resume replaces the adapter list, so changes made elsewhere appear
        // after returning to this screen.
        getBeans();

    }

    // 派发点击事件
    @Override
    public void onClick( View view ) {
        // 删除已选择的项
        if ( view.getId() == R.id.events_del_viewgroup ) {
            // 提醒警告
            DlgHelper.show(
                this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the positive button deletes; any other button leaves the
                                // selection untouched.
                                deleteSelItems();
                                break;
                        }
                    }
                } );
        }
    }

    @Override
    protected void onClickLeftItem() {
        finish();
    }

    @Override
    protected void onClickRightItem() {
        // Toggles between selecting all and none inside the adapter, then refreshes the badge
        // count and the grid.
        mGalleryAdapter.switchSelectAll();
        mDelViewGroup.setDeleNum( mGalleryAdapter.getSelectData().size() );
        mGalleryAdapter.notifyDataSetChanged();
    }

    // 删除已选择的项
    protected void deleteSelItems() {
        // The deletion runs through MediaTable with a callback, so the grid changes only when the
        // callback arrives.
        mMediaTable.startDelete( mGalleryAdapter.getSelectData(), new MediaTable.OnDeleteListener()
        {
            @Override
            public void onResult( boolean ok, List<MediaItem> list ) {
                // Only the items the table hands back are removed from the adapter, and the ok
                // flag is not consulted; an empty list leaves the grid and badge as they were.
                if (!Utils.isEmpty(list))
                {
                    mGalleryAdapter.removeData( list );
                    mDelViewGroup.setDeleNum( mGalleryAdapter.getSelectData().size() );
                    mGalleryAdapter.notifyDataSetChanged();
                }
            }
        } );
    }

    private void getBeans()
    {
        mMediaTable.startQuery(new MediaTable.OnQueryListener()
        {
            @Override
            public void onResult( boolean ok, List<MediaItem> list )
            {
                // On a failed query the adapter keeps its previous list.
                if ( ok )
                {
                    mGalleryAdapter.setList( list );
                    mGalleryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }
}
