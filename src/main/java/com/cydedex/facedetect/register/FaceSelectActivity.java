/*
 * Shows every photo of one unregistered face in a three-column grid and lets the user pick which
 * ones to register. Each tap toggles a SelectableItem for that photo, and FaceAdapter redraws the
 * check icon from it; the next button is enabled only while something is selected. The action-bar
 * item selects or clears all photos at once. Pressing next passes the data, the face position and
 * the selected indexes to FaceDectectTagActivity, and this screen finishes when event 408 arrives
 * after a successful registration.
 */
package com.cydedex.facedetect.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.DataResponse;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

import app.navigation.EventMessage;
import app.util2.DisplayUtil;
import app.util2.UrlUtils;

/**
 * Description:人脸人子选择
 */
public class FaceSelectActivity extends BaseActivity implements View.OnClickListener {

    private GridView gridView;
    /** 完成按钮 */
    private LoadingBtn nextButton;

    private DataResponse tagData;

    private int position;

    /**
     * One entry per photo URL, in the same order as faceUrls, so an item's index is also the photo
     * index sent on.
     */
    private ArrayList<SelectableItem> items = new ArrayList<>();

    private FaceAdapter adapter;

    interface ItemClickListener {
        void onClick(int position);
    }

    /**
     * Toggles the tapped item, redraws the grid, then rescans all items so the button reflects
     * whether any remain selected.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onClick(int position) {
            items.get(position).selected = !items.get(position).selected;
            adapter.notifyDataSetChanged();
            boolean isSelect = false;
            for (SelectableItem item : items) {
                if (item.selected) {
                    isSelect = true;
                }
            }
            nextButton.setBackgroundColor(getResources().getColor(isSelect ? R.color.color_accent : R.color.gray));
            nextButton.setEnabled(isSelect);
        }
    };
    private List<String> faceUrls = new ArrayList<>();

    /**
     * Selection state for one grid cell; position is its own index.
     */
    class SelectableItem {

        public SelectableItem(int position, boolean selected) {
            this.position = position;
            this.selected = selected;
        }
        int position;
        boolean selected;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstance) {
        setTitle(R.string.txt_face_recognition_register);
        setContentView(R.layout.activity_face_select);
        tagData = (DataResponse) getIntent().getSerializableExtra("data");
        position = getIntent().getIntExtra("position", 0);

        // faceUrls must be set before the grid draws, because getView loads faceUrls.get(position)
        // for each cell.
        faceUrls = ((DataResponse.FaceQueryData.UnregisteredFace) tagData.getData().getNoregfacemember().get(position)).getFace_url();
        adapter = new FaceAdapter(items, itemClickListener);
        // Items start unselected; the button's enabled state is first set by setAllSelected, which
        // onPrepareOptionsMenu calls.
        for (int i= 0;i<faceUrls.size(); i++) {
            items.add(new SelectableItem(i , false));
        }
        gridView = findViewById(R.id.mGv);

        gridView.setAdapter(adapter);
        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

    }



    /**
     * Collects the indexes of selected items in ascending order; FaceDectectTagActivity uses them
     * to pick both URLs and ids.
     */
    @Override
    public void onClick(View v) {
        //跳转FaceDectectTagActivity
        Intent intent = new Intent(this, FaceDectectTagActivity.class);

        ArrayList<Integer> selectIndexes = new ArrayList<>();
        for (int i = 0 ; i< items.size(); i++) {
            if (items.get(i).selected) {
                selectIndexes.add(i);
            }
        }
        intent.putExtra("data", tagData);
        intent.putExtra("position" , position);
        intent.putIntegerArrayListExtra("select", selectIndexes);
        startActivity(intent);
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // Event 408 is posted by FaceDectectTagActivity after addFace succeeds; receiving it
        // relies on isBindEventBusHere returning true.
        if (event.what == 408) {
            finish();
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    class FaceAdapter extends BaseAdapter {

        ArrayList items;
        ItemClickListener listener;

        public FaceAdapter(ArrayList items, ItemClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(FaceSelectActivity.this, R.layout.item_face_dectecd_select, null);
                viewHolder.image = view.findViewById(R.id.mIv);
                viewHolder.selectIcon = view.findViewById(R.id.mIv_select);
                viewHolder.cell = view.findViewById(R.id.cell);
                // Each cell is square and a third of the screen width wide. It is sized once at
                // inflation and keeps that size on reuse.
                int width = DisplayUtil.getScreenWidth(FaceSelectActivity.this) / 3;

                ViewGroup.LayoutParams params = viewHolder.cell.getLayoutParams();
                params.width = width;
                params.height = width;
                viewHolder.cell.setLayoutParams(params);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // bound on every call so a recycled cell reports its current position
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(position);
                }
            });

            // Visibility is set both ways because a recycled view may still show the previous
            // item's icon.
            viewHolder.selectIcon.setVisibility(((SelectableItem) this.items.get(position)).selected? View.VISIBLE: View.GONE);
            // The URL is passed through UrlUtils.buildUrlWithToken before Fresco loads it into the
            // cell.
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faceUrls.get(position)), viewHolder.image);

            return view;
        }

    }

    class ViewHolder {
        SimpleDraweeView image;
        ImageView selectIcon;
        RelativeLayout cell;
    }

    /**
     * Toggled by the menu item. onPrepareOptionsMenu applies its negation to the items, so the
     * applied state is the opposite of this flag.
     */
    boolean allSelected = true;
    /**
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Item id 18 is the one added in onPrepareOptionsMenu. Flipping allSelected and
        // invalidating the menu makes the platform call onPrepareOptionsMenu again, which applies
        // the change.
        switch (item.getItemId()) {
            case 18:
                this.allSelected = !this.allSelected;
                supportInvalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Applies !allSelected. Starting from true, the first prepare clears every item and shows
        // the select-all title; one tap flips the flag to false, and the next prepare selects
        // every item and shows the unselect-all title.
        setAllSelected(!allSelected);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping the item visible in the action bar.
        menu.add( Menu.NONE, 18, 0, getString(allSelected ? R.string.txt_face_recognition_selectall
                : R.string.txt_face_recognition_unselectall)).setShowAsAction(2);
        return super.onPrepareOptionsMenu(menu);
    }

    public void setAllSelected(boolean allSelected)
    {
        for (SelectableItem item : items) {
            item.selected = allSelected;
        }
        adapter.notifyDataSetChanged();
        // The button follows the bulk action directly, without rescanning items as the click
        // listener does.
        nextButton.setBackgroundColor(getResources().getColor(allSelected ? R.color.color_accent : R.color.gray));
        nextButton.setEnabled(allSelected);
    }

}
