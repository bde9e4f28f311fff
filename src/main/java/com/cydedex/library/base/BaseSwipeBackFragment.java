package com.cydedex.library.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cydedex.library.R;
import com.cydedex.library.event.EventMsg;
import com.gyf.immersionbar.ImmersionBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.navigation.EventMessage;

/**
 * Root of the app's fragments. onCreateView builds the page in this order:
 * the argument hooks (initArguments...), the content view (createContentView and its other names),
 * the layout's toolbar (R.id.common_toolbar: title, back arrow, hidden when shouldShowToolbar() says
 * so), the view hooks (initViews...; setupViews once the host is created), then the data hooks (initData...). The subclasses of this tree
 * name these hooks in several ways; every name of a stage is called, so a page overrides whichever it
 * uses. Events of the default EventBus arrive on the main thread in onEventComming and its other
 * names (every page is registered: the newer pages override a hook without the isBindEventBusHere flag).
 * A fragment started for a result (setPreviousFragment/setRequestFragment + setRequestCode) records
 * it with setResult and hands it to the requesting fragment's onActivityResult when it finishes.
 */
public abstract class BaseSwipeBackFragment extends Fragment {

    /** Implemented by the activities that stack fragments (BaseStandardActivity). */
    public interface OnAddFragmentListener {
        void startFragment(Fragment fromFragment, Class<? extends Fragment> target, Bundle bundleArgs, int requestCode);

        void startFragment(Fragment fromFragment, Fragment targetFragment, Bundle bundleArgs, int requestCode);
    }

    public static final int NO_REQUEST = -1;

    protected Activity mActivity;

    protected Activity mContext;

    /** The host activity under the other names the pages use. */
    protected Activity activity, context, hostActivity, hostContext;

    protected View mRootView;

    protected Toolbar mToolbar;

    /** The content view and the toolbar under the other names the pages use. */
    protected View rootView;

    protected Toolbar toolbar;

    /**
     * The page's status bar (ImmersionBar bound to this fragment), made with the view; the page
     * sets it up and applies it with init(). statusBarHelper and barHelper are its other names.
     */
    protected ImmersionBar mImmersionBar, statusBarHelper, barHelper;

    private Fragment mRequestFragment;

    private int mRequestCode = NO_REQUEST;

    private boolean mHasResult;

    private int mResultCode = Activity.RESULT_CANCELED;

    private Intent mResultData;

    private CharSequence mPendingTitle;

    private Dialog mLoadingDialog;

    private boolean mLazyLoaded;

    private boolean mSwipeFinishing;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        mContext = mActivity;
        activity = this.context = hostActivity = hostContext = mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /** setupViews runs once the host is created: a player page makes its player and play view first. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mRootView != null) {
            setupViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initArguments(savedInstanceState);
        readArguments(savedInstanceState);
        initExtra(savedInstanceState);
        mRootView = createContentView(inflater, container);
        rootView = mRootView;
        if (mRootView == null) {
            return null;
        }
        initToolbar();
        mImmersionBar = statusBarHelper = barHelper = ImmersionBar.with(this);
        initViews();
        initView();
        initViewsAndEvents();
        bindViews();
        onInitViews();
        onInitView();
        setupView();
        onSetupViews();
        findViews();
        initViewsAndListeners();
        initialize();
        initContent();
        setupWebView();
        initPageAndData();
        loadData();

        onDataStage(savedInstanceState);
        return mRootView;
    }

    /** The data hooks, in order; a page whose data needs more than its views runs them later (BasePlayFragment). */
    protected void onDataStage(Bundle savedInstanceState) {
        initData(savedInstanceState);
        onInitData(savedInstanceState);
        initTitle(savedInstanceState);
        onInitTitle(savedInstanceState);
        setupTitle(savedInstanceState);
        onInitPage(savedInstanceState);
        initViewsAndEvents(savedInstanceState);
        initViewState(savedInstanceState);
        initLogic(savedInstanceState);
        onPrepare(savedInstanceState);
        onInit(savedInstanceState);
        initPlayers(savedInstanceState);
        initFirstShow(savedInstanceState);
        loadData(savedInstanceState);
        loadShareInfo(savedInstanceState);
        loadConnectedDevices(savedInstanceState);
        loadAccessList(savedInstanceState);
        initEngine(savedInstanceState);
        onViewReady(savedInstanceState);
        if (!isLazyLoad()) {
            mLazyLoaded = true;
            onLazyInit(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mLazyLoaded) {
            mLazyLoaded = true;
            onLazyInit(null);
        }
    }

    @Override
    public void onDestroyView() {
        release();
        toggleShowLoading(false, null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    protected void initToolbar() {
        mToolbar = mRootView.findViewById(R.id.common_toolbar);
        // a CustomToolbarActivity's bar carries the page's Cancel and Save: the page's own bar gives way to it
        if (mToolbar != null && getParentFragment() == null && getActivity() instanceof CustomToolbarActivity) {
            mToolbar.setVisibility(View.GONE);
            mToolbar = null;
        }
        toolbar = mToolbar;
        showBar();
        if (mToolbar == null) {
            if (mPendingTitle != null) setTitle(mPendingTitle);
            return;
        }
        mToolbar.setVisibility(toolbarShown() ? View.VISIBLE : View.GONE);
        if (isBackVisible() && showsBackButton() && isNavigationEnabled() && showBackButton() && isCanBack()) {
            setBackEnabled(true);
        }
        if (mPendingTitle != null) setTitle(mPendingTitle);
    }

    /**
     * A host's bar (StandardActivity's) shows only for a page that has none of its own. The bar that shows is
     * the host's action bar, which carries the page's menu: a page's own bar takes that place from the host's,
     * and the host's takes it back (with the activity's title) from a page that had taken it. A host's bar the
     * activity hid itself (no page took its place: a full-screen player) stays hidden.
     */
    private void showBar() {
        Toolbar hostBar = getParentFragment() != null || !(getActivity() instanceof BaseAppCompatActivity) ? null
                : ((BaseAppCompatActivity) getActivity()).mToolbar;
        if (hostBar == null || mToolbar == null && (hostBar.getVisibility() == View.VISIBLE
                || hostBar.getTag(R.id.common_toolbar) == null)) return;
        hostBar.setVisibility(mToolbar == null ? View.VISIBLE : View.GONE);
        hostBar.setTag(R.id.common_toolbar, mToolbar == null ? null : Boolean.TRUE);
        if (mToolbar == null) hostBar.setTitle(null);
        // a title already set keeps AppCompat from writing the activity's title into the page's own bar
        else if (mToolbar.getTitle() == null) mToolbar.setTitle("");
        ((BaseAppCompatActivity) getActivity()).setSupportActionBar(mToolbar != null ? mToolbar : hostBar);
        if (mToolbar == null) return;
        // a page stacked on this one may have hidden the action bar, this page's own; its back arrow stays the page's
        mToolbar.setVisibility(toolbarShown() ? View.VISIBLE : View.GONE);
        if (mToolbar.getNavigationIcon() != null) mToolbar.setNavigationOnClickListener(v -> goBack());
    }

    private boolean toolbarShown() {
        return shouldShowToolbar() && showTitleBar() && showsTitleBar() && needsTitleBar() && isTitleVisible()
                && showToolbar() && isTitleBarEnabled() && isToolbarEnabled() && hasToolbar() && shouldShowTitle() && hasTitleBar();
    }

    /** Shown again (the page stacked on it has gone): its bar is the action bar again, with its title and back. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden || mRootView == null) return;
        showBar();
        if (mPendingTitle != null) setTitle(mPendingTitle);
    }

    // ---- the content view: the first of these names that gives a view ----

    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return createView(inflater, container);
    }

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return onCreateContentView(inflater, container);
    }

    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return onCreateView(inflater, container);
    }

    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(inflater, container);
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflateView(inflater, container);
    }

    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    // ---- argument hooks (before the view) ----

    protected void initArguments(Bundle savedInstanceState) {
    }

    protected void readArguments(Bundle savedInstanceState) {
    }

    protected void initExtra(Bundle savedInstanceState) {
    }

    // ---- view hooks ----

    protected void initViews() {
    }

    protected void initView() {
    }

    protected void initViewsAndEvents() {
    }

    protected void bindViews() {
    }

    protected void onInitViews() {
    }

    protected void onInitView() {
    }

    protected void setupViews() {
    }

    protected void setupView() {
    }

    protected void onSetupViews() {
    }

    protected void findViews() {
    }

    protected void initViewsAndListeners() {
    }

    protected void initialize() {
    }

    protected void initContent() {
    }

    protected void setupWebView() {
    }

    protected void initPageAndData() {
    }

    protected void loadData() {
    }

    // ---- data hooks (after the views) ----

    protected void initData(Bundle savedInstanceState) {
    }

    protected void onInitData(Bundle savedInstanceState) {
    }

    protected void initTitle(Bundle savedInstanceState) {
    }

    protected void onInitTitle(Bundle savedInstanceState) {
    }

    protected void setupTitle(Bundle savedInstanceState) {
    }

    protected void onInitPage(Bundle savedInstanceState) {
    }

    protected void initViewsAndEvents(Bundle savedInstanceState) {
    }

    protected void initViewState(Bundle savedInstanceState) {
    }

    protected void initLogic(Bundle savedInstanceState) {
    }

    protected void onPrepare(Bundle savedInstanceState) {
    }

    protected void onInit(Bundle savedInstanceState) {
    }

    protected void initPlayers(Bundle savedInstanceState) {
    }

    protected void initFirstShow(Bundle savedInstanceState) {
    }

    protected void loadData(Bundle savedInstanceState) {
    }

    protected void loadShareInfo(Bundle savedInstanceState) {
    }

    protected void loadConnectedDevices(Bundle savedInstanceState) {
    }

    protected void loadAccessList(Bundle savedInstanceState) {
    }

    protected void initEngine(Bundle savedInstanceState) {
    }

    protected void onViewReady(Bundle savedInstanceState) {
    }

    /** With isLazyLoad() it runs when the page first resumes, else with the data hooks. */
    protected void onLazyInit(Bundle savedInstanceState) {
    }

    protected boolean isLazyLoad() {
        return false;
    }

    /** Runs when the view is destroyed. */
    protected void release() {
    }

    // ---- toolbar switches (all must allow it) ----

    protected boolean shouldShowToolbar() { return true; }

    protected boolean showTitleBar() { return true; }

    protected boolean showsTitleBar() { return true; }

    protected boolean needsTitleBar() { return true; }

    protected boolean isTitleVisible() { return true; }

    protected boolean showToolbar() { return true; }

    protected boolean isTitleBarEnabled() { return true; }

    protected boolean isToolbarEnabled() { return true; }

    protected boolean hasToolbar() { return true; }

    protected boolean shouldShowTitle() { return true; }

    protected boolean hasTitleBar() { return true; }

    protected boolean isBackVisible() { return true; }

    protected boolean showsBackButton() { return true; }

    protected boolean isNavigationEnabled() { return true; }

    protected boolean showBackButton() { return true; }

    protected boolean isCanBack() { return true; }

    // ---- events ----

    protected boolean isBindEventBusHere() { return false; }

    protected boolean handlesEvents() { return false; }

    protected boolean useEventBus() { return false; }

    /** Delivers an event of the default EventBus to every event hook of this page. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        if (event == null) return;
        if (event instanceof EventMsg) {
            onEventComming((EventMsg) event);
        }
        onEventComming(event);
        onEvent(event);
        onEventMessage(event);
        handleEvent(event);
        onDeviceUpdated(event);
        onMessageEvent(event);
        onEventComing(event);
        onMessage(event);
        onMessageReceived(event);
        onEventReceived(event);
        handleMessage(event);
    }

    protected void onEventComming(EventMsg event) {
    }

    protected void onEventComming(EventMessage event) {
    }

    protected void onEvent(EventMessage event) {
    }

    protected void onEventMessage(EventMessage event) {
    }

    protected void handleEvent(EventMessage event) {
    }

    protected void onDeviceUpdated(EventMessage event) {
    }

    protected void onMessageEvent(EventMessage event) {
    }

    protected void onEventComing(EventMessage event) {
    }

    protected void onMessage(EventMessage event) {
    }

    protected void onMessageReceived(EventMessage event) {
    }

    protected void onEventReceived(EventMessage event) {
    }

    protected void handleMessage(EventMessage event) {
    }

    // ---- page helpers ----

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return mRootView == null ? null : (T) mRootView.findViewById(id);
    }

    public <T extends View> T findViewById(int id) {
        return findView(id);
    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void setTitleRes(int resId) {
        setTitle(resId);
    }

    public void setPageTitle(int resId) {
        setTitle(resId);
    }

    public void setTitleText(int resId) {
        setTitle(resId);
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /** Shows (true) or removes (false) the toolbar's back arrow. */
    public void setBackEnabled(boolean enabled) {
        if (mToolbar == null) return;
        if (enabled) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            mToolbar.setNavigationOnClickListener(v -> goBack());
        } else {
            mToolbar.setNavigationIcon(null);
            mToolbar.setNavigationOnClickListener(null);
        }
    }

    public <T extends View> T view(int id) {
        return findView(id);
    }

    public void runOnUi(Runnable runnable) {
        if (getActivity() != null) getActivity().runOnUiThread(runnable);
    }

    /** Shows the title in the page's toolbar, or in the activity's when the page has none. */
    public void setTitle(CharSequence title) {
        mPendingTitle = title;
        if (mRootView == null) return;
        if (mToolbar != null) {
            TextView titleView = mToolbar.findViewById(R.id.common_toolbar_title);
            if (titleView != null) {
                titleView.setText(title);
                mToolbar.setTitle("");
            } else {
                mToolbar.setTitle(title);
            }
        } else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /** Leaves the page: the same as finishFragment(), under the other names the pages use. */
    public void goBack() {
        finishFragment();
    }

    public void finish() {
        finishFragment();
    }

    public void close() {
        finishFragment();
    }

    public void closeFragment() {
        finishFragment();
    }

    public void popFragment() {
        finishFragment();
    }

    public void popPage() {
        finishFragment();
    }

    public void finishPage() {
        finishFragment();
    }

    public void navigateBack() {
        finishFragment();
    }

    public void popBackStack() {
        finishFragment();
    }

    public void finishActivity() {
        if (getActivity() != null) getActivity().finish();
    }

    /** Back pressed in the host: true when the page handled it (handleBack under its other name). */
    public boolean onBackPressed() {
        return handleBack();
    }

    public boolean handleBack() {
        return false;
    }

    protected void showToast(String msg) {
        if (getActivity() != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected void toggleShowLoading(boolean toggle, String msg) {
        if (toggle) {
            if (mLoadingDialog == null && getActivity() != null) {
                android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
                dialog.setMessage(msg);
                dialog.show();
                mLoadingDialog = dialog;
            }
        } else if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    protected void toggleShowError(boolean toggle, String msg, View.OnClickListener onClickListener) {
        toggleShowLoading(false, null);
        if (toggle) showToast(msg);
    }

    protected void toggleNetworkError(boolean toggle, View.OnClickListener onClickListener) {
        toggleShowLoading(false, null);
        if (toggle && getActivity() != null) showToast(getString(R.string.tip_network_unavailable));
    }

    /** Set by SwipeBackLayout while it pops a page that the user already swiped away. */
    public void setSwipeFinishing(boolean finishing) {
        mSwipeFinishing = finishing;
    }

    @Override
    public android.view.animation.Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (mSwipeFinishing) {
            // The page has slid away already: no second animation.
            android.view.animation.Animation none = new android.view.animation.AlphaAnimation(1f, 1f);
            none.setDuration(0);
            return none;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // ---- stacking pages in the host ----

    public void startFragment(Class<? extends Fragment> target) {
        startFragmentForResult(target, null, NO_REQUEST);
    }

    public void startFragment(Class<? extends Fragment> target, Bundle args) {
        startFragmentForResult(target, args, NO_REQUEST);
    }

    public void startFragment(Fragment target) {
        startFragmentForResult(target, NO_REQUEST);
    }

    public void openFragment(Fragment target) {
        startFragment(target);
    }

    public void openPage(Class<? extends Fragment> target) {
        startFragment(target);
    }

    /** Stacks a new page of the class on this one through the host activity. */
    public void startFragmentForResult(Class<? extends Fragment> target, Bundle args, int requestCode) {
        Activity host = getActivity();
        if (host instanceof OnAddFragmentListener) {
            ((OnAddFragmentListener) host).startFragment(this, target, args, requestCode);
        } else if (host instanceof FragmentNavigator) {
            ((FragmentNavigator) host).startFragmentForResult(this, target, args, requestCode);
        }
    }

    public void startFragmentForResult(Fragment target, int requestCode) {
        Activity host = getActivity();
        if (host instanceof OnAddFragmentListener) {
            ((OnAddFragmentListener) host).startFragment(this, target, null, requestCode);
        } else if (host instanceof FragmentNavigator) {
            ((FragmentNavigator) host).setTargetFragment(this, target, requestCode);
        }
    }

    // ---- results between stacked fragments ----

    public void setPreviousFragment(Fragment fragment) {
        mRequestFragment = fragment;
    }

    public void setRequestFragment(Fragment fragment) {
        mRequestFragment = fragment;
    }

    public Fragment getRequestFragment() {
        return mRequestFragment;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Intent data) {
        mHasResult = true;
        mResultCode = resultCode;
        mResultData = data;
    }

    /**
     * Hands the recorded result to the requesting fragment's onActivityResult, once; nothing when the
     * page was not started for a result or recorded none.
     */
    public void setRequestFragmentResult() {
        if (mHasResult && mRequestFragment != null && mRequestCode != NO_REQUEST) {
            mHasResult = false;
            mRequestFragment.onActivityResult(mRequestCode, mResultCode, mResultData);
        }
    }

    /** Hands on the result, then leaves the page (pops it, or finishes the activity at the bottom). */
    public void finishFragment() {
        setRequestFragmentResult();
        if (!isAdded()) return;
        if (getParentFragmentManager().getBackStackEntryCount() > 1) {
            getParentFragmentManager().popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
