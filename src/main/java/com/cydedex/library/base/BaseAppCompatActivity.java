package com.cydedex.library.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydedex.library.R;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.Message2;
import com.cydedex.library.widget.statusbar.StatusBarHelper;
import com.gyf.immersionbar.ImmersionBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;

import app.navigation.EventMessage;

/**
 * Root of the app's activities. onCreate reads the intent extras (getBundleExtras), registers on the
 * default EventBus when isBindEventBusHere() says so, sets up the immersion bar and then hands over to
 * initViewsAndEvents. Events arrive on the main thread in onEventComming. setContentView binds the
 * layout's toolbar (R.id.common_toolbar) as the action bar, with Up finishing the activity.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    /** Animation played when the activity enters and leaves. */
    public enum TransitionMode {
        LEFT, RIGHT, TOP, BOTTOM, SCALE, FADE
    }

    public static final String EXTRA_DEVICE_ID = "extra_device_id";

    protected static String TAG_LOG = null;

    protected Context mContext = null;

    protected Toolbar mToolbar;

    protected ImmersionBar mImmersionBar;

    protected StatusBarHelper mStatusBarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (toggleOverridePendingTransition()) {
            overrideTransition(getOverridePendingTransitionMode());
        }
        super.onCreate(savedInstanceState);
        // a page's title is its own: the activity's label (the app's name) is never written into its bar
        super.setTitle(null);
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            getBundleExtras(extras);
        }
        if (isBindEventBusHere() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mContext = this;
        TAG_LOG = getClass().getSimpleName();
        ActivityStack.getInstance().pushActivity(this);
        if (isImmersionBarEnabled()) {
            initImmersionBar();
        }
        initViewsAndEvents(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindToolbar();
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        bindToolbar();
    }

    private void bindToolbar() {
        mToolbar = findViewById(R.id.common_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityStack.getInstance().removeActivity(this);
        if (toggleOverridePendingTransition()) {
            overrideTransition(getOverridePendingTransitionMode());
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** Sets up mImmersionBar with the default look; subclasses change it and call init() again. */
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    /** Plays the mode's animation (the platform's and appcompat's own animations). */
    private void overrideTransition(TransitionMode mode) {
        if (mode == null) return;
        switch (mode) {
            case LEFT:
            case RIGHT: overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right); break;
            case TOP: overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top); break;
            case BOTTOM: overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom); break;
            case SCALE: overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.abc_shrink_fade_out_from_bottom); break;
            case FADE: overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); break;
        }
    }

    /** Delivers an event posted on the default EventBus to the onEventComming hook of its type. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        if (event == null) return;
        if (event instanceof EventMsg) {
            onEventComming((EventMsg) event);
        } else if (event instanceof Message2) {
            onEventComming((Message2) event);
        } else {
            onEventComming(event);
        }
    }

    protected void onEventComming(EventMessage event) {
    }

    protected void onEventComming(EventMsg event) {
        onEventComming((EventMessage) event);
    }

    protected void onEventComming(Message2 event) {
        onEventComming((EventMessage) event);
    }

    /** The intent's extras, when it has any, before initViewsAndEvents. */
    protected void getBundleExtras(Bundle extras) {
    }

    protected abstract void initViewsAndEvents(Bundle savedInstanceState);

    protected boolean isBindEventBusHere() {
        return false;
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    protected boolean toggleOverridePendingTransition() {
        return getOverridePendingTransitionMode() != null;
    }

    protected TransitionMode getOverridePendingTransitionMode() {
        return null;
    }

    // ---- intent extras ----

    /** The device id the screen was opened for: extra "extra_device_id", else "device_id". */
    protected String getIntentExtraId() {
        String id = getStringFromExtra(EXTRA_DEVICE_ID);
        return id != null ? id : getStringFromExtra("device_id");
    }

    protected Serializable getSerializeFromExtra(String key) {
        Intent intent = getIntent();
        return intent == null ? null : intent.getSerializableExtra(key);
    }

    protected Parcelable getParcelableFromExtra(String key) {
        Intent intent = getIntent();
        return intent == null ? null : intent.getParcelableExtra(key);
    }

    protected String getStringFromExtra(String key) {
        Intent intent = getIntent();
        return intent == null ? null : intent.getStringExtra(key);
    }

    protected int getIntFromExtra(String key, int defValue) {
        Intent intent = getIntent();
        return intent == null ? defValue : intent.getIntExtra(key, defValue);
    }

    protected long getLongFromExtra(String key, long defValue) {
        Intent intent = getIntent();
        return intent == null ? defValue : intent.getLongExtra(key, defValue);
    }

    protected boolean getBooleanFromExtra(String key, boolean defValue) {
        Intent intent = getIntent();
        return intent == null ? defValue : intent.getBooleanExtra(key, defValue);
    }

    // ---- navigation ----

    protected void readyGo(Class<?> clazz) {
        readyGo(clazz, null);
    }

    protected void readyGo(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
    }

    protected void readyGoThenKill(Class<?> clazz) {
        readyGoThenKill(clazz, null);
    }

    protected void readyGoThenKill(Class<?> clazz, Bundle bundle) {
        readyGo(clazz, bundle);
        finish();
    }

    protected void readyGoForResult(Class<?> clazz, int requestCode) {
        readyGoForResult(clazz, requestCode, null);
    }

    protected void readyGoForResult(Class<?> clazz, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    protected void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }
}
