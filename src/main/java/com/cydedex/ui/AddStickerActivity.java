/*
 * Lets the user pick one of twelve sticker drawables from a grid, previews it in a draggable image
 * and returns the choice to the caller. Tapping a grid cell records its index, refreshes the grid
 * so only that cell shows as selected, and loads the drawable into the drag view's image. Done
 * returns the index and the sticker's centre point as result extras only once a sticker has been
 * chosen; close finishes without setting a result.
 */
package com.cydedex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.ui.media.view.DragView;
import com.cydedex.ui.media.view.MoveLayout;

import app.util2.DisplayUtil;

public class AddStickerActivity extends Activity implements View.OnClickListener {

    public static int[] stickerResIds = new int[]{
            R.drawable.stickers_1, R.drawable.stickers_2, R.drawable.stickers_3, R.drawable.stickers_4,
            R.drawable.stickers_5, R.drawable.stickers_6, R.drawable.stickers_7, R.drawable.stickers_8, R.drawable.stickers_9,
            R.drawable.stickers_10, R.drawable.stickers_11, R.drawable.stickers_12,
    };

    private ImageView doneView, closeView;
    private GridView gridView;
    private DragView dragView;
    /**
     * -1 means nothing has been chosen yet; Done is ignored until a grid tap sets it.
     */
    private int selectedPosition = -1;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_done:

                if (selectedPosition != -1 && dragView != null) {
                    MoveLayout moveLayout = dragView.getmMoveLayoutList().get(0);
                    // These are the centre x and y of that layout in its
                    // parent's coordinates: left plus half the width, top plus half the height.
                    int stickerCenterX = moveLayout.getLeft() + moveLayout.getWidth() / 2;
                    int stickerCenterY = moveLayout.getTop() + moveLayout.getHeight() / 2;

                    Intent intent = new Intent();
                    // The _w and _h extras carry the centre x and y computed above, not a width
                    // and height.
                    intent.putExtra("external_sticker_pos", selectedPosition);
                    intent.putExtra("external_sticker_w", stickerCenterX);
                    intent.putExtra("external_sticker_h", stickerCenterY);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            case R.id.iv_close:

                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before setContentView, or requesting the window feature fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_sticker);

        closeView = (ImageView) findViewById(R.id.iv_close);
        doneView = findViewById(R.id.iv_done);

        dragView = findViewById(R.id.dragview);
        doneView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        gridView = findViewById(R.id.gvStickers);
        StickerAdapter stickerAdapter = new StickerAdapter(this);
        gridView.setAdapter(stickerAdapter);

        //add external view to screen
        int width = DisplayUtil.getScreenWidth(this);
        int height = DisplayUtil.dpToPx(this, 260);

        // Places a 300 by 250 pixel box centred in the screen width and in a 260dp tall area; with
        // a width of 1080 and a height of 780 that gives left 390, top 265, right 690 and bottom
        // 515.
        dragView.addImageView(R.layout.my_self_view, width / 2 - 150, height / 2 - 125, width / 2 + 150, height / 2 + 125, false, false, 0);

    }


    private class StickerAdapter extends BaseAdapter {

        private Context context;

        public StickerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The cell count follows the drawable table, so adding an id to stickerResIds adds a
            // grid cell.
            return stickerResIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Views are inflated once and their holder is kept in the tag, so recycled cells skip
            // findViewById.
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.item_stickers, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.iv_item_stickers);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.imageView.setImageResource(stickerResIds[position]);

            //选中图片的响应设置
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    // Rebinding all cells reruns the setSelected check below, which clears the
                    // previous highlight.
                    notifyDataSetChanged();
                    dragView.getImageView().setImageResource(stickerResIds[position]);
                }
            });

            if (selectedPosition == position) {
                holder.imageView.setSelected(true);
            } else {
                holder.imageView.setSelected(false);
            }

            return convertView;
        }


        class ViewHolder {
            ImageView imageView;
        }
    }
}
