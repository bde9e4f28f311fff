/*
 * Binds a list of `PlaceListResponse.PlaceItem` to `SelectableViewHolder` rows showing a name, an
 * image and a checkbox. A checkbox change is written back to the item's `isSelect` and then passed
 * to the listener given to `setCheckedListener`. The list is a raw `ArrayList`, and each element
 * is cast to `PlaceItem` on access.
 */
package itemlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;

import app.model.response.PlaceListResponse;

import java.util.ArrayList;

public class SelectableItemAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater;
    private ArrayList items;
	/**
	 * Called with no null check on each checkbox change, so it must be set before the user can
	 * tick a row.
	 */
	SelectableViewHolder.OnItemCheckListener checkedListener;
	public SelectableItemAdapter(Context context,ArrayList list){
		inflater=LayoutInflater.from(context);
		items = list;
	}
	public void setCheckedListener(SelectableViewHolder.OnItemCheckListener listener){
		checkedListener=listener;
		
	}

	@Override
	public int getItemCount() {
		// A null list shows as zero rows instead of failing.
		return items!=null?items.size():0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		SelectableViewHolder sholder = (SelectableViewHolder) holder;
		sholder.setText(AppResources.id.item_content,((PlaceListResponse.PlaceItem) items.get(position)).pp_name);
		sholder.loadImage(AppResources.id.item_iv,((PlaceListResponse.PlaceItem) items.get(position)).pp_img_url);
		// The old listener is cleared before the box shows this item's own state, so a recycled
		// holder neither reports that reset nor keeps the previous item's tick.
		CheckBox box = (CheckBox) sholder.getView(AppResources.id.mCb);
		box.setOnCheckedChangeListener(null);
		box.setChecked(((PlaceListResponse.PlaceItem) items.get(position)).isSelect);
		// The inner `position` is the one the holder reports at change time, which replaces the
		// captured bind position. It picks the item whose `isSelect` is updated.
		sholder.bindCheckBox(AppResources.id.mCb,new SelectableViewHolder.OnItemCheckListener() {
			@Override
			public void onItemChecked(int position, boolean isChecked) {
				((PlaceListResponse.PlaceItem) items.get(position)).isSelect = isChecked;
				checkedListener.onItemChecked(position,isChecked);
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflated against the parent but not attached, since `RecyclerView` attaches rows itself.
		return new SelectableViewHolder(inflater.inflate(AppResources.layout.recyclerview_item_layout_delete, parent, false));
	}

}
