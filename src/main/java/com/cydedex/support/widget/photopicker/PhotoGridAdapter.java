package com.cydedex.support.widget.photopicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.fresco.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's grid: an optional camera tile first, then the photos, each with a tick corner. A tap on a
 * photo asks the OnItemCheckListener and toggles the tick when allowed.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.Cell> {

    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_PHOTO = 1;

    private final Context context;
    private final List<Photo> photos = new ArrayList<>();
    private final List<Photo> selectedPhotos = new ArrayList<>();
    private final int cellSize;
    private boolean showCamera = true;
    private View.OnClickListener onCameraClickListener;
    private OnItemCheckListener onItemCheckListener;

    PhotoGridAdapter(Context context, int cellSize) {
        this.context = context;
        this.cellSize = cellSize;
    }

    void setPhotos(List<Photo> list) {
        photos.clear();
        photos.addAll(list);
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        notifyDataSetChanged();
    }

    public void setOnCameraClickListener(View.OnClickListener listener) {
        onCameraClickListener = listener;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        onItemCheckListener = listener;
    }

    /** The ticked photos; the list itself, so clearing it unticks them all. */
    public List<Photo> getSelectedPhotos() {
        return selectedPhotos;
    }

    public ArrayList<String> getSelectedPhotoPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (Photo p : selectedPhotos) {
            paths.add(p.getPath());
        }
        return paths;
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? TYPE_CAMERA : TYPE_PHOTO;
    }

    @Override
    public int getItemCount() {
        return photos.size() + (showCamera ? 1 : 0);
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
        if (viewType == TYPE_CAMERA) {
            TextView camera = new TextView(context);
            camera.setText("Camera");
            camera.setGravity(Gravity.CENTER);
            camera.setBackgroundColor(Color.DKGRAY);
            camera.setTextColor(Color.WHITE);
            frame.addView(camera, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new Cell(frame, null, null);
        }
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View tick = new View(context);
        int size = cellSize / 5;
        frame.addView(tick, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        return new Cell(frame, image, tick);
    }

    @Override
    public void onBindViewHolder(final Cell cell, int position) {
        if (cell.image == null) {
            cell.itemView.setOnClickListener(onCameraClickListener);
            return;
        }
        final int index = position - (showCamera ? 1 : 0);
        final Photo photo = photos.get(index);
        ImageLoader.loadFile(cell.image, photo.getPath(), cellSize, cellSize);
        boolean checked = selectedPhotos.contains(photo);
        cell.tick.setBackgroundColor(checked ? Color.rgb(0x21, 0x96, 0xF3) : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        cell.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCheck = selectedPhotos.contains(photo);
                boolean allowed = onItemCheckListener == null
                        || onItemCheckListener.OnItemCheck(index, photo, isCheck, selectedPhotos.size());
                if (allowed) {
                    if (isCheck) {
                        selectedPhotos.remove(photo);
                    } else {
                        selectedPhotos.add(photo);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    static class Cell extends RecyclerView.ViewHolder {
        final ImageView image;
        final View tick;

        Cell(View itemView, ImageView image, View tick) {
            super(itemView);
            this.image = image;
            this.tick = tick;
        }
    }
}
