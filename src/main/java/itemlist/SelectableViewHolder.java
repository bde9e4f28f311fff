/*
 * A row holder that caches child views by id on first lookup. It offers chainable helpers that set
 * text, load an image through `ImageLoader` with a token-added URL, and attach a checkbox listener
 * that reports the holder's position.
 */
package itemlist;

import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.fresco.helper.ImageLoader;

import java.util.HashSet;

import app.util2.UrlUtils;

public class SelectableViewHolder extends RecyclerView.ViewHolder {

    /**
     * Maps view id to the child view found on first lookup, so later `getView` calls skip
     * `findViewById`.
     */
    private final SparseArray views = new SparseArray();
    public View itemView;
    private final HashSet loadedImages = new HashSet();
    private final HashSet checkedPositions = new HashSet();

    protected SelectableViewHolder(View itemView) {
        super(itemView);
		this.itemView=itemView;
    }

  

    public SelectableViewHolder setText(int viewId, CharSequence text) {
        TextView view = (TextView) getView(viewId);
        view.setText(text);
        return this;
    }

    public View getView(int viewId) {
        View view = (View) views.get(viewId);
        if (view == null) {
            view = this.itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }


	/**
	 * Replaces any listener already on the box, so a rebound holder only reports to the latest
	 * listener.
	 */
	public SelectableViewHolder bindCheckBox(int id,final OnItemCheckListener listener) {
		CheckBox box=(CheckBox) getView(id);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The position is read when the box changes rather than when it was bound, so it
				// follows the row's current place in the adapter.
				listener.onItemChecked(getPosition(), isChecked);
			}
		});
		
		return this;
	}

	public interface OnItemCheckListener{
		public void onItemChecked(int position,boolean isChecked);
	}


    public SelectableViewHolder loadImage(int id,String url){
		ImageView view=(ImageView)getView(id);
		// The URL goes through `UrlUtils.buildUrlWithToken` before loading.
		ImageLoader.setViewImage(view,UrlUtils.buildUrlWithToken(url));
		return this;
	}
    
}
