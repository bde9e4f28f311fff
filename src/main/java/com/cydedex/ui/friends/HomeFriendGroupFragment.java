/*
 * Home tab that pages between a moments list (FriendGroupFragment) and contacts (ContactFragment),
 * using a ViewPager with a sliding tab strip. The send-moments menu item opens a single-photo
 * picker with the camera option, and an action-sheet path offers either a picker or a gallery
 * screen. Any of these returns a "result" list of strings that onActivityResult forwards to
 * PostMomentActivity. Request codes tie each screen launched here to its handling in
 * onActivityResult.
 */
package com.cydedex.ui.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.base.BaseViewPagerAdapter;
import com.cydedex.support.widget.actionsheet.ActionSheet;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;
import com.cydedex.support.widget.photopicker.PhotoPickerActivity;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.PicFromGalleryActivity;

import java.io.Serializable;
import java.util.List;

/**
 * @file HomeFriendGroupFragment.java
 * @brief 所有分享消息以及联系人列表
 */

public class HomeFriendGroupFragment extends BaseFragment implements ActionSheet.ActionSheetListener {
    
    /**
     * Request codes for this fragment's launches. SELECT_PHOTO and SELECT_GALLERY share one result
     * path that leads to posting a moment.
     */
    public static final int REQCODE_SELECT_PHOTO = 2; 
    public static final int REQCODE_SELECT_GALLERY = 3;
    public static final int REQCODE_TAKE_PICTURE = 4;
    private		View mRoot;
    /**
     * Compared by identity in onOtherButtonClick, so only buttons of this sheet act; onDismiss
     * clears it.
     */
    private ActionSheet mSelectAlbum;
    private ViewPager			mViewPager;
    private Fragment[]			mFragments;
    private PagerSlidingTabStrip 	tabs;    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onOptionsItemSelected to receive menu item events.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflated without a parent, so the root's XML layout parameters are not resolved against
        // the container.
        mRoot = inflater.inflate(R.layout.fragment_people, null);
        return mRoot;
    }
    
    @Override
    protected void initViewsAndEvents() {

        // Page order matches getTitles: moments first, contacts second.
        mFragments = new Fragment[]{
            new FriendGroupFragment(),
            new ContactFragment(),
        };

        tabs = (PagerSlidingTabStrip)mRoot.findViewById(R.id.tabs);
        mViewPager = (ViewPager) mRoot.findViewById(R.id.people_content_viewpager);
        // Uses the child fragment manager so the page fragments are nested under this fragment.
        mViewPager.setAdapter(new BaseViewPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment[] getFragments() {
                return mFragments;
            }

            @Override
            public CharSequence[] getTitles() {
                return new CharSequence[] {
                    getResources().getString(R.string.tab_people_moments),
                    getResources().getString(R.string.tab_people_contacts)
                };
            }
        });
        // Bound after the adapter is set, so the strip can read the page count and titles.
        tabs.setViewPager(mViewPager);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
        // Launches with REQCODE_SELECT_GALLERY although it opens the photo picker;
        // onActivityResult treats both codes the same.
        if (item.getItemId() == R.id.menu_item_send_moments) {

        	PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
            intent.setPhotoCount(1);
            intent.setShowCamera(true);
            startActivityForResult(intent, REQCODE_SELECT_GALLERY);
        } else {  
            return super.onOptionsItemSelected(item);  
        }
        
        // Marks the send-moments item as handled.
        return true;
    }

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	    mSelectAlbum = null;
	}
	
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {

	    // Index 0 opens the photo picker and index 1 the gallery screen. Other indices, and any
	    // other sheet, are ignored.
	    if (actionSheet == mSelectAlbum) {

            if (index == 0) {
                Intent intent = new Intent(getActivity(), PhotoPickerActivity.class);
                startActivityForResult(intent, REQCODE_SELECT_PHOTO);
            } else if (index == 1) {
                Intent intent = new Intent(getActivity(), PicFromGalleryActivity.class);
                startActivityForResult(intent, REQCODE_SELECT_GALLERY);
            }
	    }
	}

	public ActionSheet getActionSheet() {
	    return mSelectAlbum;
	}
	
	public void dismissActionSheet() {
	    if (mSelectAlbum != null)
            mSelectAlbum.dismiss();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK are dropped.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

            // Both picker codes share this path; REQCODE_POST_MOMENT has no case, so its result is
            // ignored.
            case REQCODE_SELECT_PHOTO:
            case REQCODE_SELECT_GALLERY:

                if (null != data && data.hasExtra("result")) {
                    // The cast assumes the "result" extra holds a List<String>.
                    List<String> photoList = (List<String>) data.getSerializableExtra("result");
                    
                    // 当点击发朋友圈时，传递选择的图片
                    startPostMomentActivity(photoList);
                }
                break;

            default:
                break;
            }
        }
    }

    public static final int REQCODE_POST_MOMENT = 5;
    /**
     * Passes the list under "photo". The cast needs a list whose runtime type is Serializable, and
     * any exception is printed and swallowed, so nothing is launched.
     */
    private void startPostMomentActivity(List<String> list) {
        try {
            Intent intent = new Intent(getActivity(), PostMomentActivity.class);
            intent.putExtra("photo", (Serializable)list);
            startActivityForResult(intent, REQCODE_POST_MOMENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns 0 before initViewsAndEvents creates the pager, and otherwise the index of the page
     * being shown.
     */
    public int getCurrentIndex() {
        if (mViewPager == null)
            return 0;
        return mViewPager.getCurrentItem();
    }

}
