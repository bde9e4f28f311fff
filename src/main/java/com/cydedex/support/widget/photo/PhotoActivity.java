/*
 * Shows device images and videos in a three-column grid, lets the user pick some, and returns
 * their file paths to the caller. onCreate builds the views and adapter first, then asks
 * PhotoModel to load media; PhotoInter receives the loaded list and refills the shared list the
 * adapter was built on. selectMap holds the selected adapter positions and is shared with the
 * adapter, so each change is followed by setHashMap and a full refresh. The confirm button turns
 * the selected positions into paths and finishes with RESULT_OK.
 */
package com.cydedex.support.widget.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.library.R;
import com.cydedex.library.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoActivity
        extends BaseActivity
        implements View.OnClickListener {

    /**
     * The same list instance is given to PhotoAdapter, so it is refilled in place rather than
     * replaced.
     */
    private List<LocalMedia> list = new ArrayList<>();
    private PhotoAdapter photoAdapter;
    /**
     * Keys are the grid positions of selected items; a key's presence marks selection, and the
     * value is always true.
     */
    private HashMap<Integer, Boolean> selectMap = new HashMap<>();


    private RecyclerView ph_ac_rlv;
    protected Toolbar mToolbar;
    private Button mBt_all;


    private void initView() {

        mBt_all = findViewById(AppResources.id.mBt_all);
        mBt_all.setOnClickListener(this);

        mToolbar = findViewById(R.id.common_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(AppResources.string.item_image_photo));
        }


        ph_ac_rlv = findViewById(AppResources.id.ph_ac_rlv);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        ph_ac_rlv.setLayoutManager(gridLayoutManager);
        photoAdapter = new PhotoAdapter(this, list, AppResources.layout.photo_adapter);
        photoAdapter.setOnItemClick(new PhotoClick());
        ph_ac_rlv.addItemDecoration(new SpaceItemDecoration(10));
        ph_ac_rlv.setAdapter(photoAdapter);

    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return super.getDefaultViewModelCreationExtras();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == AppResources.id.mBt_all) {
            ArrayList<String> stringArrayList = new ArrayList<>();
            // Paths follow the HashMap's key iteration order, not the order in which items were
            // tapped. With nothing selected, an empty list is still returned.
            for (Integer i : selectMap.keySet()) {
                stringArrayList.add(list.get(i).getPath());
            }
            Intent intent = new Intent();
            intent.putExtra("result", stringArrayList);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.photo_activity);
        initView();
        // Must run after initView, because the load callback writes into photoAdapter; id 0
        // requests images and videos together.
        PhotoModel.getInstance().findFile(this, 0, new PhotoInter());
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 12 is matched in onOptionsItemSelected.
        MenuItem item_set = menu.add(Menu.NONE, 12,
                Menu.NONE, getString(AppResources.string.txt_all_select));

        item_set.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keys are consumed. Only a non-repeated back press finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 12) {
            // Select-all only adds entries. When every position is already selected nothing
            // changes, and this menu never clears the selection. With 5 items and 2 selected,
            // positions 0 to 4 all end up in the map.
            if (list.size() != selectMap.size()) {
                for (int i = 0; i < list.size(); i++) {
                    selectMap.put(i, true);
                }
                photoAdapter.setHashMap(selectMap);
                photoAdapter.notifyDataSetChanged();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class PhotoInter implements PhotoInterface {
        @Override
        public void fileList(List<LocalMedia> list_) {
            list.clear();
            list.addAll(list_);
            photoAdapter.setListAnimator(list);
        }
    }

    private class PhotoClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The position comes from the tag stored under the recyclerview_position key on the
            // clicked image. A present key is removed and an absent one is added, toggling that
            // item.
            int position = (Integer) view.getTag(AppResources.string.recyclerview_position);

            if (selectMap.get(position) != null) {
                selectMap.remove(position);
            } else {
                selectMap.put(position, true);
            }
            photoAdapter.setHashMap(selectMap);
            photoAdapter.notifyDataSetChanged();
        }
    }
}
