/*
 * Shows the stored media as a grid with day headers and opens the tapped item. initViews builds a
 * non-selectable GalleryAdapter. Each onResume reloads everything from MediaDao and hands the list
 * to the adapter. refreshMenu then updates the empty view and asks for the menu to be rebuilt, so
 * onPrepareOptionsMenu can hide the edit action while the grid is empty. Event messages whose what
 * is 327 remove a single item.
 */
package app.ui.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppResources;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.settings.gallery.GalleryEditActivity;

import java.util.List;

import account.DaoTaskRunner;
import account.MediaDao;
import app.navigation.EventMessage;
import app.playback.PlayClipFragment;

@SuppressLint("ValidFragment")
public class GalleryFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private View rootView;
    private GridView gridView;
    private GalleryAdapter adapter;

    @Override
    protected void readArguments(Bundle args) {
        //Do nothing here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 2 is the one that onPrepareOptionsMenu hides and onOptionsItemSelected handles.
        menu.add(0, 2, 0, getString(AppResources.string.edit)).
                setIcon(AppResources.drawable.menu_icon_delete).setShowAsAction(2);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is built non-selectable, so this call has no effect here.
        adapter.toggleSelection(parent, view, position, id);
        MediaItem currentItem = (MediaItem) adapter.getItems().get(position);
        // The position indexes the adapter's list directly. Type 3 items open in PlayClipFragment;
        // all others go to MediaBrowseActivity with the whole list and the tapped index.
        if (currentItem.mType == 3) {
            Logger.logDebugMessage("position = " +position);
            startFragment(PlayClipFragment.newInstance((MediaItem) adapter.getItems().get(position)));
        } else {
            MediaBrowseActivity.startWithList(getActivity(), adapter.getItems(), position);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List items = adapter.getItems();
        int menuId = item.getItemId();
        // Opens the editor only when there is at least one item; otherwise the click falls through
        // to the base class.
        if (menuId == 2 && items != null && items.size() > 0) {
            startActivity(new Intent(getActivity(), GalleryEditActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(2).setVisible(!isAdapterEmpty());
        super.onPrepareOptionsMenu(menu);
    }

    private boolean isAdapterEmpty() {
        // Reports not empty before initViews creates the adapter, so the edit item stays visible
        // until then.
        return (adapter != null) ? adapter.isEmpty() : false;
    }

    private void refreshMenu() {
        showEmptyView(isAdapterEmpty());
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Triggers onPrepareOptionsMenu again, so the edit item's visibility follows the new
            // contents.
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaDao dao = MediaDao.getInstance();
        if (dao != null) {
            dao.loadAllMedia(new DaoTaskRunner.ListCallback() {
                @Override
                public void onResult(List itemList) {
                    // A null result leaves the old items in place, but the menu and the empty view
                    // are still refreshed.
                    if (itemList != null) {
                        adapter.setItems(itemList);
                        adapter.notifyDataSetChanged();
                    }
                    refreshMenu();
                }
            });
        }
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_gallery);
        // rootView must already be set by onCreateContentView, or this lookup fails.
        gridView = rootView.findViewById(AppResources.id.lv_gallery_list);
        setRefreshView(gridView);
        adapter = new GalleryAdapter(getActivity(), false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(AppResources.layout.fragment_events_gallery, container, false);
        return rootView;
    }

    @Override
    protected void onMessageEvent(EventMessage msg) {
        super.onMessageEvent(msg);
        if (msg.what == 327) {
            MediaItem item = (MediaItem) msg.obj;
            // removeItem also redraws the grid.
            adapter.removeItem(item);
        }
    }
}
