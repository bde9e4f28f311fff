package com.cydedex.support.widget.photopicker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The grid of the device's pictures (newest first, from the media store) that PhotoPickerActivity shows. */
public class PhotoPickerFragment extends Fragment {

    private static final int COLUMNS = 3;

    private PhotoGridAdapter photoGridAdapter;

    public PhotoGridAdapter getPhotoGridAdapter() {
        if (photoGridAdapter == null) {
            int cell = getResources().getDisplayMetrics().widthPixels / COLUMNS;
            photoGridAdapter = new PhotoGridAdapter(requireContext(), cell);
        }
        return photoGridAdapter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(requireContext());
        grid.setLayoutManager(new GridLayoutManager(requireContext(), COLUMNS));
        grid.setAdapter(getPhotoGridAdapter());
        return grid;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(requireContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                        MediaStore.Images.Media.SIZE + ">?", new String[]{"0"},
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
                List<Photo> photos = new ArrayList<>();
                if (data != null && data.moveToFirst()) {
                    do {
                        photos.add(new Photo(data.getInt(0), data.getString(1)));
                    } while (data.moveToNext());
                }
                getPhotoGridAdapter().setPhotos(photos);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            }
        });
    }
}
