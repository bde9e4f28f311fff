package com.cydedex.support.widget.photopicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;

import java.util.ArrayList;

/** Full-screen pages of picked photos (paths under "paths", first shown under "current"). */
public class ImagePagerFragment extends Fragment {

    private View root;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        final ArrayList<String> paths = args == null || args.getStringArrayList("paths") == null
                ? new ArrayList<String>() : args.getStringArrayList("paths");
        ViewPager pager = new ViewPager(requireContext());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                ImageLoader.setViewImage(image, paths.get(position));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        if (args != null) {
            pager.setCurrentItem(args.getInt("current", 0));
        }
        root = pager;
        return pager;
    }

    /** Fades the pages out, then runs endAction (which takes the fragment away). */
    public void runExitAnimation(final Runnable endAction) {
        if (root == null) {
            endAction.run();
            return;
        }
        root.animate().alpha(0f).setDuration(200).withEndAction(endAction).start();
    }
}
