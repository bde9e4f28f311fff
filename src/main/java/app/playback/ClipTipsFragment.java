/*
 * Shows the clip tutorial page: a fixed layout under the help title, with no view setup.
 */
package app.playback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseFragment;

/**
 *  剪辑教程
 */

public class ClipTipsFragment  extends BaseFragment{

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // With a null parent, the root's layout_* attributes are not resolved against any
        // container.
        return inflater.inflate(AppResources.layout.media_fragment_clip_tips, null);
    }

    @Override
    protected void setupView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.help);
    }
}
