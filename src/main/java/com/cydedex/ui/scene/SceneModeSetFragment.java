/*
 * Shows the four scene-mode entries and a list of mode-switch schedules, and walks a first-time
 * user through a three-step showcase guide. After initView finds the views, initFragment wires the
 * listeners and initDatas fetches the schedules from the server into mScheduleInfos. That one list
 * backs the adapter, and add and edit results later change it in place. Adding or editing a
 * schedule opens a child fragment for a result; onActivityResult patches the list from the
 * returned extras and then switches between the list and the empty view. While the guide
 * preference is true, taps on the mode items advance the guide instead of opening the per-mode
 * device settings.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.widget.materialshowcaseview.IShowcaseListener;
import com.cydedex.support.widget.materialshowcaseview.MaterialShowcaseView;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.ArrayList;
import java.util.List;

public class SceneModeSetFragment extends StandardFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request codes given to startFragmentForResult; onActivityResult switches on them to tell an
     * added schedule from an edited one.
     */
    private static final int REQUEST_CODE_DEL_SCHEDULE = 10003;
    private static final int REQUEST_CODE_SET_SCHEDULE = 10002;
    public static final int REQUEST_CODE_ADD_SCHEDULE = 10001;

    /**
     * Intent extra keys shared with the child fragments: returned results carry the ScheduleInfo
     * under the first key, and an edit result carries its list index under the second.
     */
    public static final String EXTRA_DATA_SCHEDULE_INFO = "extra_data_schedule_info";
    public static final String EXTRA_DATA_SCHEDULE_INFO_POSITION = "extra_data_schedule_info_position";

    /**新手引导*/
    private static final int GUIDE_VIEW_INDEX_FIRST = 1;
    /**
     * Guide steps run 1, 2, 3; mCurrentGuideIndex stays 0 until the first step is shown, which is
     * how onResume avoids restarting a guide that has already begun.
     */
    private static final int GUIDE_VIEW_INDEX_SECOND = 2;
    private static final int GUIDE_VIEW_INDEX_THIRD = 3;

    /**
     * Highlighted by the second guide step.
     */
    private View mModeContainer;

    /**新手引导*/
    private int mCurrentGuideIndex = 0;

    private ListView mLvSchedule;
    /**
     * Highlighted by the first guide step; mLvSchedule and mEmptyView are the pair that
     * handleEmptyContent shows one at a time.
     */
    private View mScheduleContainer;
    private View mEmptyView;

    public static SceneModeSetFragment getInstance(){
        return new SceneModeSetFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_set, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mModeContainer = findViewById(R.id.container_scene_mode);

        mItemHome = findViewById(R.id.item_home);
        mItemAway = findViewById(R.id.item_away);
        mItemSleep = findViewById(R.id.item_sleep);
        mItemCustom = findViewById(R.id.item_custom);
        // The custom item appears only when the show_custom_mode resource is true;
        // SceneScheduleAddFragment applies the same flag to its custom radio button.
        mItemCustom.setVisibility(getResources().getBoolean(R.bool.show_custom_mode)
                ? View.VISIBLE : View.GONE);
        mBtnAddSchedule = findViewById(R.id.btn_add_schedule);
        mLvSchedule = findViewById(R.id.lv_schedule);
        mScheduleContainer = findViewById(R.id.container_schedule);
        mEmptyView = findViewById(R.id.no_content);

        // Returning true consumes every touch on the tip text, so touches on it are not passed on
        // to other handlers.
        findViewById(R.id.tv_add_schedule_tip).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.title_txt_scene_mode_setting);
        mItemHome.setOnClickListener(this);
        mItemAway.setOnClickListener(this);
        mItemSleep.setOnClickListener(this);
        mItemCustom.setOnClickListener(this);
        mBtnAddSchedule.setOnClickListener(this);
        mLvSchedule.setOnItemClickListener(this);

        // Runs last because initDatas needs mLvSchedule from initView and sets up the list before
        // any result can arrive.
        initDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guide starts only while the schedule-guide preference is still true (true when it
        // has never been written), and only if no step has been shown in this instance. This
        // branch also writes false to a separate scene-mode guide key.
        if(Profile.readBool("key_first_time_to_show_guide_schedule", true)){
            Profile.writeBool("key_first_time_to_show_guide_scene_mode", false);
            if(mCurrentGuideIndex == 0){
                showGuideView(GUIDE_VIEW_INDEX_FIRST);
            }
        }
    }

    @Override
    public void onDetach(){
        //结束碎片生命周期时，不需要调用后续显示的新手引导
        needGoToNextGuide = false;
        super.onDetach();
    }

    /**
     * Null until initDatas runs; the adapter's getCount guards against that.
     */
    private List<ScheduleInfo> mScheduleInfos = null;
    private SceneModeScheduleAdapter mSceneModeScheduleAdapter;
    private Dialog mShowLoadingDlg;
    /**
     * Creates the empty list and adapter before the request, so the callback and later results
     * always have a list to change. The loading dialog cannot be cancelled. It is dismissed in the
     * callback whatever the result, or right away when userModeScheduleGet returns false. In that
     * case the empty state is also shown immediately instead of from the callback.
     */
    private void initDatas(){

        mScheduleInfos = new ArrayList<>();
        mSceneModeScheduleAdapter = new SceneModeScheduleAdapter();
        mLvSchedule.setAdapter(mSceneModeScheduleAdapter);

        mShowLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
        mShowLoadingDlg.setCancelable(false);

        boolean requested = UserManager.userModeScheduleGet(-1,
                new HttpResult.OnCommonParcelableListListener<ScheduleInfo>() {
                    @Override
                    public void onResult(int result, List<ScheduleInfo> data) {
                        mShowLoadingDlg.dismiss();
                        if(NetUtil.IsSuccess(result)){
                            // Only a successful, non-empty reply is appended; a failure or an
                            // empty reply leaves the list empty, and handleEmptyContent then shows
                            // the empty view.
                            if(null != data && data.size() > 0 ){
                                mScheduleInfos.addAll(data);
                                mSceneModeScheduleAdapter.notifyDataSetChanged();
                            }
                        }

                        handleEmptyContent();
                    }
                });
        if(!requested){
            mShowLoadingDlg.dismiss();
            handleEmptyContent();
        }
    }

    /**
     * Uses the adapter count, so schedules from the server and ones added later are treated the
     * same: 0 rows shows the empty view and hides the list, and after one schedule is added the
     * count is 1 and the list returns.
     */
    private void handleEmptyContent() {
        if(mSceneModeScheduleAdapter.getCount() <= 0){//来自于服务器，或者用户新增的数据 均为空
            mEmptyView.setVisibility(View.VISIBLE);
            mLvSchedule.setVisibility(View.GONE);
        }else{
            mEmptyView.setVisibility(View.GONE);
            mLvSchedule.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item_home://归家
            case R.id.item_away://离家
            case R.id.item_sleep://睡眠
            case R.id.item_custom://自定义
                // While the preference is true, any mode tap moves the guide one step past
                // mCurrentGuideIndex; for example, a tap while step 1 is shown opens step 2. Once
                // step 3 has cleared the preference, taps navigate instead.
                if(Profile.readBool("key_first_time_to_show_guide_schedule", true)){
                    showGuideView(mCurrentGuideIndex + 1);
                }else {
                    // Mode codes passed on are home 1, away 0, sleep 2 and custom 3, the same
                    // mapping SceneScheduleAddFragment.setMode stores in mType.
                    if(v.getId() == R.id.item_home) {
                        gotoSceneSettingFragment(1);
                    }else if(v.getId() == R.id.item_away) {
                        gotoSceneSettingFragment(0);
                    }else if(v.getId() == R.id.item_sleep) {
                        gotoSceneSettingFragment(2);
                    }else if(v.getId() == R.id.item_custom) {
                        gotoSceneSettingFragment(3);
                    }
                }
                break;
            case R.id.btn_add_schedule:
                // The new schedule comes back through onActivityResult under
                // REQUEST_CODE_ADD_SCHEDULE.
                startFragmentForResult(SceneScheduleAddFragment.getInstance(), REQUEST_CODE_ADD_SCHEDULE);
            default:
                break;
        }
    }

    private void gotoSceneSettingFragment(int scenemode) {
        startFragment(SceneModeDeviceSettingFragment.getInstance(scenemode));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. The empty-state refresh runs after any OK result, including
        // request codes not listed here.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_SCHEDULE:
                    handleAddScheduleResult(data);
                    break;
                case REQUEST_CODE_SET_SCHEDULE:
                    handleSetScheduleResult(data);
                    break;
                default:
                    break;
            }
            handleEmptyContent();
        }
    }

    private void handleDelScheduleResult(Intent data) {
        if(null != data){
            int position = data.getIntExtra(EXTRA_DATA_SCHEDULE_INFO_POSITION, -1);
            if(position != -1){//移除指定的日程信息
                mScheduleInfos.remove(position);
                mSceneModeScheduleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A position of -1 means the extra was missing, and the result is ignored. With both info and
     * position, the row at that index is replaced. With a position but no info, the row is
     * removed; for example, position 2 removes the third row and shifts later rows up. The
     * position must be inside the list, since set and remove throw otherwise.
     */
    private void handleSetScheduleResult(Intent data) {
        if(null != data){
            ScheduleInfo info = data.getParcelableExtra(EXTRA_DATA_SCHEDULE_INFO);
            int position = data.getIntExtra(EXTRA_DATA_SCHEDULE_INFO_POSITION, -1);//修改指定的日程信息
            if(null != info &&  position != -1){
                mScheduleInfos.set(position, info);
                mSceneModeScheduleAdapter.notifyDataSetChanged();
            }else if(position != -1){//移除指定的日程信息
                mScheduleInfos.remove(position);
                mSceneModeScheduleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Appends to the end without checking for duplicates; a null info or intent leaves the list
     * untouched.
     */
    private void handleAddScheduleResult(Intent data) {
        if(null != data){
            ScheduleInfo info = data.getParcelableExtra(EXTRA_DATA_SCHEDULE_INFO);
            if(null != info){
                mScheduleInfos.add(info);
                mSceneModeScheduleAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the row index along so the edit result can address the same row; this holds only
        // if the list does not change while the child fragment is open.
        startFragmentForResult(SceneScheduleSetFragment.getInstance(mScheduleInfos.get(position), position), REQUEST_CODE_SET_SCHEDULE);
    }

    /**
     * Reads mScheduleInfos directly, so every change to that list must be followed by
     * notifyDataSetChanged, as each handler here does.
     */
    private class SceneModeScheduleAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mScheduleInfos != null ? mScheduleInfos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mScheduleInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift when an earlier row is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoler holder;
            // New row views are inflated once and given a holder; recycled views reuse the holder
            // from their tag, avoiding findViewById on every bind.
            if(null == convertView){
                holder = new ViewHoler();
                convertView = View.inflate(getActivity(), R.layout.item_scene_mode_schedule, null);
                holder.tvDays = convertView.findViewById(R.id.tv_days);
                holder.tvTimeAndMode = convertView.findViewById(R.id.tv_time_and_mode);
                convertView.setTag(holder);
            }else{
                holder = (ViewHoler)convertView.getTag();
            }
            ScheduleInfo info = mScheduleInfos.get(position);
            holder.tvDays.setText(info.getDaysString());
            holder.tvTimeAndMode.setText(info.getTimeAndMode(R.string.txt_scene_mode_schedule_switch_to, R.color.color_accent));

            return convertView;
        }
        class ViewHoler{
            TextView tvDays;
            TextView tvTimeAndMode;
        }
    }

    /**
     * Chains the guide steps. The dismissed showcase's index tells which step ended: 5 opens step
     * 2, 6 opens step 3, and 7 opens the home-mode settings (mode 1).
     */
    private IShowcaseListener showcaseListener = new IShowcaseListener(){

        @Override
        public void onShowcaseDisplayed(int type, int index, MaterialShowcaseView showCaseView) {
        }

        @Override
        public void onShowcaseDismissed(int type, int index, MaterialShowcaseView showCaseView) {
            showCaseView.hide();

            // After onDetach clears needGoToNextGuide, a late dismissal only hides the showcase
            // and starts neither a new step nor a fragment transaction.
            if (!needGoToNextGuide) return;
            // index is the showcase view index passed to the builder
            switch (index) {
                case 5:
                    showGuideView(GUIDE_VIEW_INDEX_SECOND);
                    break;

                case 6:
                    showGuideView(GUIDE_VIEW_INDEX_THIRD);
                    break;

                case 7:
                    gotoSceneSettingFragment(1);
                    break;
            }
        }
    };

    private View mItemHome = null;
    private View mItemAway = null;
    private View mItemSleep = null;
    private View mItemCustom = null;
    private View mBtnAddSchedule = null;
    private boolean needGoToNextGuide = true;
    // 显示新手引导
    private void showGuideView(int guideIndex) {
        // Recorded before the switch, so onClick computes the next step from the last requested
        // index.
        mCurrentGuideIndex = guideIndex;

        switch (guideIndex) {
            case GUIDE_VIEW_INDEX_FIRST:

                new MaterialShowcaseView.Builder(getActivity(), 3, 5)
                        .setTarget(mScheduleContainer)
                        .setListener(showcaseListener)
                        .setDismissOnTouch(true)
                        .setContentText(R.string.schedule_guide_first)
                        .withRectangleShape()
                        .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                        .show();
                break;

            case GUIDE_VIEW_INDEX_SECOND:

                new MaterialShowcaseView.Builder(getActivity(), 3, 6)
                        .setTarget(mModeContainer)
                        .setListener(showcaseListener)
                        .setDismissOnTouch(true)
                        .setContentText(R.string.schedule_guide_second)
                        .withRectangleShape()
                        .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                        .show();
                break;

            case GUIDE_VIEW_INDEX_THIRD:
                // The preference is cleared when step 3 is shown, not when it is dismissed, so
                // from then on mode taps navigate and onResume no longer starts the guide.
                Profile.writeBool("key_first_time_to_show_guide_schedule", false);

                new MaterialShowcaseView.Builder(getActivity(), 3, 7)
                        .setTarget(mItemHome)
                        .setListener(showcaseListener)
                        .setDismissOnTouch(true)
                        .setContentText(R.string.schedule_guide_third)
                        .withRectangleShape()
                        .setFingerPointerImage(getResources().getDrawable(R.drawable.finger_point_up))
                        .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                        .show();
                break;
        }
    }


}
