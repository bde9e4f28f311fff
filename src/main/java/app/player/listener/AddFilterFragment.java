/*
 * Shows a horizontal strip of filter thumbnails in a bottom sheet and reports the chosen filter's
 * index to OnFilterSelectedListener when the done icon is tapped. The two parallel arrays supply
 * each filter's name and icon by position. FilterAdapter writes selectedIndex when a thumbnail is
 * tapped, and onClick reads it. Tapping a thumbnail only records and highlights the choice, and
 * the close icon dismisses without reporting anything.
 */
package app.player.listener;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;

import app.ui.SheetDialogFragment;

public class AddFilterFragment extends SheetDialogFragment implements View.OnClickListener {

    private RecyclerView filterList;   // 滤镜 RecyclerView
    private ImageView closeButton;
    private ImageView doneButton;

    /**
     * Position into filterNameIds and filterIconIds of the tapped thumbnail; -1 means nothing has
     * been picked yet.
     */
    private int selectedIndex = -1;

    private OnFilterSelectedListener listener;  // 滤镜作用回调函数

    public interface OnFilterSelectedListener {
        void applyFilter(int filterIndex);
    }

    /**
     * Index i here and in filterIconIds describe the same filter, and i is the value passed to
     * applyFilter, so a new filter must be added at the same slot in both arrays.
     */
    private int[] filterNameIds = new int[]{
        AppResources.string.ve_filter_orignal, // 原图
        AppResources.string.ve_filter_gray,
        AppResources.string.ve_filter_sharp,
        AppResources.string.ve_filter_bright,
        AppResources.string.ve_filter_blur,
    };

    private int[] filterIconIds = new int[]{
        AppResources.drawable.ve_orignal,    // 原图
        AppResources.drawable.ve_gray,
        AppResources.drawable.ve_sharp,
        AppResources.drawable.ve_brightness,
        AppResources.drawable.ve_blur,
    };

    private static String filterSource;

    /**
     * The source string goes into the class-wide static filterSource, not the new instance, so
     * each call replaces the value seen by every instance.
     */
    public static AddFilterFragment newInstance(String source) {

        AddFilterFragment f = new AddFilterFragment();
        filterSource = source;

        return f;
    }

    public void setListener(OnFilterSelectedListener l) {
        this.listener = l;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == AppResources.id.iv_close) {
            dismiss();
            return;
        } else if(v.getId() == AppResources.id.iv_done) {
            // Only a real selection is forwarded; with -1 the sheet just closes.
            if (selectedIndex > -1) {
                listener.applyFilter(selectedIndex);
            }
            dismiss();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(AppResources.layout.fragment_add_filter, container, false);

        filterList = v.findViewById(AppResources.id.rvFilter);
        closeButton = v.findViewById(AppResources.id.iv_close);
        doneButton = v.findViewById(AppResources.id.iv_done);

        doneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Horizontal orientation lays the thumbnails side by side in a single scrolling row.
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(llm);

        FilterAdapter filterAdapter = new FilterAdapter(getContext());
        filterList.setAdapter(filterAdapter);

        return v;
    }

    public class FilterAdapter extends RecyclerView.Adapter {

        private Context context;

        public FilterAdapter(Context ctx) {
            context = ctx;
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The row count comes from the names array, so filterIconIds must be at least as long
            // or binding a row will index past its end.
            return filterNameIds.length;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = View.inflate(context, AppResources.layout.item_filters, null);

            return new FilterViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            FilterViewHolder holder = (FilterViewHolder)viewHolder;
            holder.thumbnail.setImageResource(filterIconIds[position]);

            // The click listener is replaced on every bind, so the captured position always
            // matches the row the holder currently shows.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Rebinding every row moves the highlight: with row 0 selected, tapping row 2
                    // sets selectedIndex to 2, then row 0 binds with setSelected(false) and row 2
                    // with setSelected(true).
                    selectedIndex = position;
                    notifyDataSetChanged();
                }
            });

            // 显示选中状态
            if (selectedIndex == position) {
                holder.thumbnail.setSelected(true);
            } else {
                holder.thumbnail.setSelected(false);
            }

            // The name is resolved through the fragment's getString, which needs the fragment
            // attached to a context.
            holder.nameText.setText(AddFilterFragment.this.getString(filterNameIds[position]));
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail;
            private TextView nameText;
            public FilterViewHolder(View v) {
                super(v);

                thumbnail = v.findViewById(AppResources.id.iv_item_stickers);
                nameText = v.findViewById(AppResources.id.tv_filter_name);
            }
        }
    }


}
