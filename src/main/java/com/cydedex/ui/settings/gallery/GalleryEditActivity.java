/*
 * Shows every media item loaded from MediaDao in a selectable grid, lets the user mark items, and
 * deletes the marked ones through the DAO after a confirmation dialog. The list is reloaded on
 * each resume, and all selection state lives in the adapter. Every change to the selection pushes
 * the adapter's selected count into the delete counter view, so the two stay in step. After a
 * delete, the screen closes once the adapter holds no items.
 */
package com.cydedex.ui.settings.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.support.widget.DeleteNumView;

import account.DaoTaskRunner;
import account.MediaDao;

import app.ui.gallery.GalleryAdapter;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import java.util.List;

public class GalleryEditActivity extends  CustomToolbarActivity implements View.OnClickListener
{

	private GridView gridView;
	private DeleteNumView deleteNumView;
	/**
	 * Holds both the item list and the selection set, and the delete counter reads its number from
	 * here rather than keeping its own. It is created in initGalleryViews, and onRightClick,
	 * onClick and the load callback all use it.
	 */
	private GalleryAdapter galleryAdapter;
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_galleryedit_grid);
		setTitle(R.string.title_events_edit_select_picture);
		setRightTitle(R.string.txt_alert_btn_select);
		initGalleryViews();
		showToolbar();
	}


	@Override
	protected void onRightClick() {
		// The right toolbar button flips select-all on the adapter. The counter is then refreshed
		// from the new selection size, and the grid is redrawn to show the marks.
		galleryAdapter.updateSelectAll();
		deleteNumView.setDeleNum(galleryAdapter.getSelectedItems().size());
		galleryAdapter.notifyDataSetChanged();
	}

	@Override
	protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
		return BaseAppCompatActivity.TransitionMode.FADE;
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.events_del_viewgroup) {
			// Only the delete counter view is registered with this listener. Deletion goes ahead
			// only when the dialog's positive button is pressed; any other button just closes the
			// dialog.
			DialogUtils.showAlertDialogResDefault(this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						deleteSelectedPictures();
					}

				}
			});

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refills the grid with the DAO's current media each time the
		// screen comes back to the foreground.
		loadGalleryList();
	}



	@Override
	protected void onLeftClick() {
		finish();
	}


	private void  initGalleryViews(){
		gridView = findViewById(R.id.lv_gallery_edit_list);
		deleteNumView= findViewById(R.id.events_del_viewgroup);
		galleryAdapter= new GalleryAdapter(GalleryEditActivity.this, true);
		gridView.setAdapter(galleryAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter flips the tapped item and the counter is set from the resulting
				// selection size. For example, selecting three items and then tapping one of them
				// again shows 2.
				galleryAdapter.toggleSelection(parent, view, position, id);
				deleteNumView.setDeleNum(galleryAdapter.getSelectedItems().size());
			}
		});
		deleteNumView.setOnClickListener(this);

	}

	private void loadGalleryList() {
		MediaDao mediaDao = MediaDao.getInstance();
		// When the DAO has no instance, the grid keeps its current items, and a null result
		// likewise leaves them untouched.
		if (mediaDao != null) {
			mediaDao.loadAllMedia(new DaoTaskRunner.ListCallback() {
				@Override
				public void onResult(List result) {
					if (result != null) {
						galleryAdapter.setItems(result);
						galleryAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	protected void deleteSelectedPictures() {
		// The selection is read when the dialog is confirmed, so it includes any select-all toggle
		// made before that point.
		List list = galleryAdapter.getSelectedItems();
		// The grid drops only the items the DAO hands back in data, not the whole selection. Null
		// or empty data changes nothing, and the screen closes once no items remain.
		// saveMediaList runs the DAO's delete-list task (12) and hands back the items it deleted.
		MediaDao.getInstance().saveMediaList(list, new DaoTaskRunner.ListResultCallback() {
			@Override
			public void onListResult(boolean result, List data) {
				if (!CommonUtils.isListEmpty(data)) {
					galleryAdapter.removeItems(data);
					// The counter is read again from the adapter after removal instead of
					// subtracting the size of data.
					deleteNumView.setDeleNum(galleryAdapter.getSelectedItems().size());
					galleryAdapter.notifyDataSetChanged();
					if (galleryAdapter.isEmpty()) finish();
				}
			}
		});
	}


}
