/*
 * Base adapter for a grid with sticky section headers, where header and cell lookups both index
 * the same items list. Each view request gets a ViewFinder holder from obtainHolder, is passed to
 * the subclass's bindHeader or bindItem, and then has its tag set to the bound object. Cells
 * compare that tag with the new object, so bindItem learns whether the reused view now shows a
 * different item. setItems does not notify, so callers must call notifyDataSetChanged themselves.
 */
package app.ui.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.widget.gridheaderview.StickyGridHeadersSimpleAdapter;

import java.util.List;

public abstract class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected List items;

	protected  final int itemLayoutRes;
	protected  final int headerLayoutRes;

	public StickyGridAdapter(Context context,List items,int itemLayoutRes,int headerLayoutRes){
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.items=items;
		this.itemLayoutRes = itemLayoutRes;
		this.headerLayoutRes = headerLayoutRes;
	}

	protected ViewFinder getHeaderHolder(int position,View convertView,ViewGroup parent){
		return obtainHolder(inflater, convertView, parent, itemLayoutRes, position);
	}

	protected ViewFinder getItemHolder(int position,View convertView,ViewGroup parent){
		return obtainHolder(inflater, convertView, parent, headerLayoutRes, position);
	}

	/**
	 * A recycled convertView must carry a ViewFinder as its tag, or the cast fails. On reuse the
	 * holder gets the new position and its data is set to null.
	 */
	public static ViewFinder obtainHolder(LayoutInflater inflater,View convertView,ViewGroup parent,int layoutId,int position){
		ViewFinder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent,false);
			holder = new ViewFinder(convertView,position,0);
		} else {
			holder = (ViewFinder) convertView.getTag();
			holder.setPositionAndData(position, null);
		}

		return holder;
	}

	@Override
	public int getCount() {
		return null == items ? 0 : items.size();
	}

	@Override
	public boolean isEmpty() {
		// A null list counts as empty, which matches getCount returning 0.
		return null == items || items.size() <= 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		ViewFinder holder = getHeaderHolder(position, convertView, parent);
		Object obj = getItem(position);
		bindHeader(holder,obj);
		// The tag is set after binding, so it records the object the view now shows.
		holder.setTag(obj);
		return holder.getRootView();
	}
	
	public abstract void bindItem(ViewFinder finder, Object object,boolean isNewView);
	
	public abstract void bindHeader(ViewFinder finder, Object object);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewFinder holder = getItemHolder(position, convertView, parent);
		Object obj = getItem(position);
		// Compares by identity. Rebinding the same object, for example after notifyDataSetChanged,
		// gives false, so the subclass can skip reloading; an equal but distinct object gives
		// true.
		boolean isNewView = (holder.getTag()!=obj);
		bindItem(holder, obj,isNewView);
		holder.setTag(obj);
		return holder.getRootView();
	}

	@Override
	public Object getItem(int p) {
		// Positions are not range-checked here; an out-of-range index fails in the list itself.
		return items==null ? null : items.get(p);
	}

	@Override
	public long getItemId(int p) {
		return p;
	}
	
	public void setItems(List objects){
		if(null == objects){
			items = null;
		}else{
			 if(items != objects){
				 items = objects;
	         }
		}
	}	
	
	public List getItems() {
		return items;
	}
}
