package introduce;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.IntroduceItem;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.smartz.HomeActivity;

import app.prefs.DecodePrefs;

/**
 * One page of the first-run guide (IntroduceActivity): the page's picture, title and text. The
 * last page has the start button, which marks the guide as seen for this version (the value
 * BrandConfig.shouldShowAppGuide compares) and opens the main screen.
 */
public class IntroduceFragment extends Fragment {

    private static final String ARG_ITEM = "introduce_item";
    private static final String ARG_LAST = "is_last_page";

    public static IntroduceFragment newInstance(IntroduceItem item, boolean isLast) {
        IntroduceFragment fragment = new IntroduceFragment();
        Bundle args = new Bundle();
        args.putInt("index", item.index);
        args.putString("title", item.title);
        args.putString("desc", item.desc);
        args.putInt("image_type", item.image_type);
        args.putString("url", item.url);
        args.putBoolean(ARG_LAST, isLast);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.fragment_introduce, container, false);
        Bundle args = getArguments();
        if (args == null) {
            return view;
        }
        ((TextView) view.findViewById(AppResources.id.tv_introduce_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(AppResources.id.tv_introduce_desc)).setText(args.getString("desc"));
        if (args.getInt("image_type") == IntroduceItem.IMAGE_TYPE_LOCALE) {
            // Local pictures are named after the page ("introduce_0", ...).
            int resId = getResources().getIdentifier(args.getString("url"), "drawable", view.getContext().getPackageName());
            if (resId != 0) {
                ((ImageView) view.findViewById(AppResources.id.iv_introduce)).setImageResource(resId);
            }
        }
        View startButton = view.findViewById(AppResources.id.btn_introduce_start);
        startButton.setVisibility(args.getBoolean(ARG_LAST) ? View.VISIBLE : View.GONE);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGuide();
            }
        });
        return view;
    }

    private void finishGuide() {
        if (getActivity() == null) {
            return;
        }
        DecodePrefs.putDecodeInt("key_show_app_guide_by_version_code", CydedexApp.getVersionCode());
        Class<?> next = BrandConfig.isSmartzBrand() ? HomeActivity.class : MainActivity.class;
        startActivity(new Intent(getActivity(), next));
        getActivity().finish();
    }
}
