/*
 * Shows saved media as a grid and keeps it in step with the media table. onCreate takes the shared
 * table, and onCreateView registers a change observer and builds the grid. onResume replaces the
 * whole list through an asynchronous query, and observer callbacks add or remove items between
 * those reloads. onDestroy unregisters the observer. Tapping an item opens a browser with the full
 * list and the tapped position, and the edit menu opens an editor only when at least one item
 * exists.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.database.MediaTable;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.activity.GalleryEditActivity;
import com.cydedex.ui.adapter.GalleryAdapter;
import com.cydedex.ui.event.browser.MediaBrowseActivity;

import java.io.Serializable;
import java.util.List;

@SuppressLint("ValidFragment")
public class GalleryFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private View mView;
    private View mEmptyContent;
    private GalleryAdapter mGalleryAdapter;

    private GridView mGridView;

    private MediaTable mMediaTable;

    /**
     * Any action value other than 1 or 2 leaves the list untouched but still recomputes the empty
     * view.
     */
    MediaTable.OnMediaChangedObserver mOnMediaChangedObserver = new MediaTable.OnMediaChangedObserver() {
        @Override
        public void onChanged(int action, List<MediaItem> list) {
            // 1: media inserted, 2: media deleted
            if (action == 1) {
                mGalleryAdapter.addList(list);
                mGalleryAdapter.notifyDataSetChanged();
            } else if (action == 2) {
                List<MediaItem> beans = mGalleryAdapter.getList();
                if (beans != null && list != null) {
                    for (MediaItem item : list) {
                        // Only the first entry whose mPicture matches is removed for each deleted
                        // item, and the break stops the scan right after removing. For example,
                        // with a grid list of [a, b, a] and a deleted list of [a], only the first
                        // a goes.
                        for (int i = 0; i < beans.size(); i++) {
                            MediaItem bean = beans.get(i);
                            if (item.mPicture.equals(bean.mPicture)) {
                                beans.remove(i);
                                break;
                            }
                        }
                    }
                    mGalleryAdapter.notifyDataSetChanged();
                }
            }
            showNoContent(mGalleryAdapter.isEmpty());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mMediaTable = MediaTable.getCurrInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registered here and removed only in onDestroy.
        mMediaTable.addMediaObserver(mOnMediaChangedObserver);
        mView = inflater.inflate(R.layout.fragment_events_gallery, container, false);
        initPageViews();
        return mView;
    }

    /**
     * Setup happens in onCreateView through initPageViews instead.
     */
    @Override
    protected void initViewsAndEvents() {

    }

    private void initPageViews() {
        mEmptyContent = mView.findViewById(R.id.empty_content);

        mGridView = mView.findViewById(R.id.lv_gallery_list);
        mGalleryAdapter = new GalleryAdapter(getActivity(), false);
        mGridView.setAdapter(mGalleryAdapter);
        mGridView.setOnItemClickListener(this);
    }

    private void showNoContent(boolean isNoContent) {
        mEmptyContent.setVisibility(isNoContent ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces the whole list with the query result. A failed query leaves the
        // current list and the empty view unchanged.
        mMediaTable.startQuery(new MediaTable.OnQueryListener() {
            @Override
            public void onResult(boolean result, List<MediaItem> beans) {
                if (result) {
                    mGalleryAdapter.setList(beans);
                    mGalleryAdapter.notifyDataSetChanged();
                    showNoContent(mGalleryAdapter.isEmpty());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mMediaTable.removeMediaObserver(mOnMediaChangedObserver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mGalleryAdapter.onItemClick(parent, view, position, id);
        Intent intent = new Intent(getActivity(), MediaBrowseActivity.class);
        // The cast needs the adapter's list to be Serializable at runtime, or it throws
        // ClassCastException.
        intent.putExtra("media_list", (Serializable) mGalleryAdapter.getList());
        intent.putExtra("select_index", position);
        getActivity().startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        List<MediaItem> beans = mGalleryAdapter.getList();
        // Only the edit item with a non-empty list is handled here. Any other item, or edit with
        // no media, goes to the superclass.
        if (item.getItemId() == R.id.menu_item_edit && beans != null && beans.size() > 0) {
            Intent intent = new Intent(getActivity(), GalleryEditActivity.class);
            startActivity(intent);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
