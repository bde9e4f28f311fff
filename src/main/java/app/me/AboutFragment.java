package app.me;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.WebLauncher;

import java.util.Calendar;

import app.util2.ToastUtils;
import testsettings.TestSettingFragment;

/**
 * 更多关于
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {
    private TextView versionText;
    private TextView copyrightText;
    private TextTextItemView rateItem;
    private TextTextItemView featuresItem;
    private TextTextItemView serviceItem;
    private TextTextItemView privacyItem;
    // 隐藏功能
    private int clickCount = 0;
    private boolean releaseBuild = false;

    @Override
    protected void initData(Bundle saveInstanceState) {
        setTitle(AppResources.string.txt_more_about);

        String prefix = getResources().getString(AppResources.string.app_name) + " ";
        String postfix = CydedexApp.getVersionName();
        versionText.setText(prefix + postfix);
    }

    @Override
    protected void initView() {
        versionText = (TextView) findView(AppResources.id.tv_about_version);
        copyrightText = (TextView) findView(AppResources.id.tv_copy_right);
        rateItem = (TextTextItemView) findView(AppResources.id.item_rate);
        featuresItem = (TextTextItemView) findView(AppResources.id.item_features);
        serviceItem = (TextTextItemView) findView(AppResources.id.item_service);
        privacyItem = (TextTextItemView) findView(AppResources.id.item_privacy_policy);

        String strCopyRightInfo = getResources().getString(AppResources.string.txt_about_rights);
        TextView tvCopyRight = (TextView) findView(AppResources.id.tv_copy_right);
        Calendar cal = Calendar.getInstance();
        // The localized format string is filled with the current calendar year.
        tvCopyRight.setText(String.format(strCopyRightInfo, cal.get(Calendar.YEAR)));

        // The features row is hidden, and its branch in onClick does nothing.
        featuresItem.setVisibility(View.GONE);

        String[] arry = CydedexApp.getVersionName().split("\\.");
        if (arry != null && arry.length > 0) {
            int length = arry[arry.length - 1].length();
            // A last version segment of exactly five characters marks a non-release build. For
            // example, "1.2.3" ends in "3", of length 1, so releaseBuild is true, while
            // "1.2.12345" gives false. A name with no dot is one segment.
            releaseBuild = (length != 5);
            Logger.logDebugMessage("isReleaseOnLine = " + releaseBuild);
        }
        bindClickListeners();
    }

    private void bindClickListeners() {
        rateItem.setOnClickListener(this);
        featuresItem.setOnClickListener(this);
        serviceItem.setOnClickListener(this);
        privacyItem.setOnClickListener(this);
        copyrightText.setOnClickListener(this);
    }

    private void openMarket() {
        // The store URI is built from this app's package name, so it opens this app's own listing.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The market page opens in its own task. If no app handles the market scheme, nothing
        // opens and the ActivityNotFoundException is only logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logDebugMessage("no market app: " + e.getMessage());
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without a parent, so its root's layout attributes are not
        // resolved against container.
        return inflater.inflate(AppResources.layout.fragment_about, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.item_rate) {
            openMarket();
        } else if (id == AppResources.id.item_features) {
        } else if (id == AppResources.id.item_service) {
            WebLauncher.openAboutService(context);
        } else if (id == AppResources.id.item_privacy_policy) {
            WebLauncher.openPrivacyPolicy(context);
        } else if (id == AppResources.id.tv_copy_right) {
            // Every tap is counted, even on a release build. On a non-release build, a toast shows
            // the count from the 7th tap on, and on the 10th tap the test settings open and the
            // count resets to 0.
            clickCount++;
            if (clickCount >= 7 && !releaseBuild) {
                ToastUtils.showShortToast("按压次数：" + clickCount);
                if (clickCount >= 10) {
                    startFragment(TestSettingFragment.class);
                    clickCount = 0;
                }
            }
        }
    }
}
