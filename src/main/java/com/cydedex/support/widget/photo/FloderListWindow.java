/*
 * Popup list of photo folders that puts a check icon on the selected folder and reports each tap
 * to a listener as the old and the new folder. The base popup receives the content view, size, a
 * true flag and the folder list; the second constructor also passes the selected folder.
 * beforeInit takes its first extra parameter as the selection when it is a PhotoFloder, and Init
 * binds an adapter over mDatas to the ListView and handles item taps.
 */
package com.cydedex.support.widget.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.List;

@SuppressLint("ViewConstructor")
public class FloderListWindow extends BaseListPopupWindow<PhotoFloder> {

    private ListView mListDir = null;
    private FloderListAdapter mAdapter = null;
    /**
     * Matched by reference in bindView, so only this exact object gets the check icon.
     */
    private PhotoFloder mSelectFloder = null;


    public FloderListWindow( int mWidth, int mHeight, List<PhotoFloder> datas, View convertView) {
        super(convertView, mWidth, mHeight, true, datas);

    }

    public FloderListWindow( int mWidth, int mHeight, List<PhotoFloder> datas, View convertView,PhotoFloder selFloder) {
        super(convertView, mWidth, mHeight, true, datas,selFloder);

        // Field initializers run after the super call and reset mSelectFloder to null, so the
        // selection is set again here.
        this.mSelectFloder = selFloder;

    }

	private OnSelectedListener mListener;

	public interface OnSelectedListener {
		void onSelect(PhotoFloder oldFloder, PhotoFloder newFloder);
	}

	public void setOnSelectListener(OnSelectedListener l) {
		mListener = l;
	}

    @Override
    protected void beforeInit(Object... params)
    {

        if (params != null && params.length > 0 && params[0] instanceof PhotoFloder)
        {
            this.mSelectFloder = (PhotoFloder)params[0];
        }

    }

    @Override
    public void Init()
    {
        mAdapter = new FloderListAdapter(context, mDatas);

        mListDir = (ListView) findViewById(R.id.lv_list_dir);

        mListDir.setAdapter(mAdapter);

        mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PhotoFloder oldFloder = mSelectFloder;
                // The tap position indexes mDatas directly, so list rows and data entries must
                // stay one to one.
                mSelectFloder = mDatas.get(position);

                // The selection changes even with no listener; rows reflect it only when they are
                // next bound.
                if (mListener != null) {
                    mListener.onSelect(oldFloder, mSelectFloder);

                }

            }
        });
    }


    @Override
    protected void beforeShowWindow(View parent)
    {
    }

    class FloderListAdapter extends CommonAdapter<PhotoFloder> {

        public FloderListAdapter(Context context, List<PhotoFloder> data) {

            super(context, data, R.layout.item_select_floder);

        }


        @Override
        public void bindView(ViewHolder holder, PhotoFloder item, PhotoFloder prevItem)
        {
            holder.setText(R.id.id_dir_item_name, item.getFloderName());
            holder.setViewImage(R.id.iv_dir_item_image, item.getFirstImage());
            holder.setText(R.id.id_dir_item_count, "" + item.getCount());

            // Identity check: an equal-looking folder held in a different object shows no check.
            if (item == mSelectFloder)
            {
                holder.setViewImage(R.id.iv_dir_item_select, R.drawable.selected_icon);

            }
            else
            {
                // Unselected rows get 0 in place of the check drawable, so a reused row does not
                // keep an old check.
                holder.setViewImage(R.id.iv_dir_item_select, 0);

            }

        }

    }


}
