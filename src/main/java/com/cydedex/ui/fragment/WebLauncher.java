/*
 * Static helpers that each build an explicit Intent for WebActivity or StandardActivity and start
 * it, after putting the fragment class under "extra_fragment" and the page title, URL and, in some
 * cases, business_type or show_title as extras. That is the layout
 * BaseFragmentActivity.initViewsAndEvents unpacks into a fragment and its arguments. URLs come
 * from BrandConfig fields, UrlConfig methods, a fixed string or the caller, joined by
 * concatenation or String.format. openPaymentMethods is the only helper that can launch an
 * implicit view intent with no fragment, openBlankPage is the only one hosting CloudFileFragment,
 * and three helpers also write user preferences through UserPrefs. Being abstract with only static
 * members, the class is used without instances.
 */
package com.cydedex.ui.fragment;

import app.files.CloudFileFragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;

import app.http.UrlConfig;
import app.prefs.UserPrefs;

public abstract class WebLauncher
{
    /**
     * 打开WAP商店
     *
     * @param extra 跳转到商店的指定商品页面
     */
    public static void openShop(Context context, String extra)
    {
        Intent intent = new Intent(context, WebActivity.class);
        // A Class object is Serializable, so this uses the Serializable overload of putExtra, and
        // the receiver reads it back with getSerializable.
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_more_shop));
        intent.putExtra("load_url", BrandConfig.storeUrl + extra);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }

    /**
     * Unlike openShop, extra here is the whole URL, not a suffix.
     */
    public static void openCloudService(Context context, String extra)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        intent.putExtra("load_url", extra);
        context.startActivity(intent);
    }

    /**
     * Sets no business_type extra, so the receiver gets none for this page.
     */
    public static void openActivities(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.txt_activity));
        intent.putExtra("load_url", UrlConfig.propagandaUrl());
        context.startActivity(intent);
    }

    /**
     * Only the fragment class and the URL are passed; there is no title or business_type.
     */
    public static void openUrl(Context context,String url){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", url);

        context.startActivity(intent);
    }


    /**
     * 打开“关于隐私和服务条款”地址
     */
    public static void openAboutService(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.about_service));
        intent.putExtra("load_url", BrandConfig.termsUrl);
        context.startActivity(intent);
    }

    /**
     * Targets StandardActivity rather than WebActivity, with business_type 20.
     */
    public static void openHelpAndSupport(Context context)
    {
        Intent helpAndSupport = new Intent(context, StandardActivity.class);
        helpAndSupport.putExtra("extra_fragment", BrowserFragment.class);
        helpAndSupport.putExtra("load_title", context.getString(AppResources.string.txt_help_and_support));
        helpAndSupport.putExtra("load_url", UrlConfig.liveChatUrl());
        helpAndSupport.putExtra("business_type", 20);
        Logger.logDebugMessage("url:" + UrlConfig.liveChatUrl());
        context.startActivity(helpAndSupport);
    }

    /**
     * 打开tutorial视频
     */
    public static void openTutorialVideo(Context context)
    {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", "Tutorial Video");
        intent.putExtra("load_url", "http://videos.example/1.html");
        intent.putExtra("business_type", 21);
        Logger.logDebugMessage("url:" + UrlConfig.liveChatUrl());
        context.startActivity(intent);
    }

    /**
     * 打开格式化商品页云服务界面
     */
    public static void openFormattedCloudUrl(Context context, String url)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        intent.putExtra("load_url", String.format(UrlConfig.trialUrl(), url));
        context.startActivity(intent);
    }

    /**
     * 打开格式化商品页格式化云服务界面
     */
    public static void openFormattedCloudPlan(Context context, String url)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        intent.putExtra("business_type", 6);
        intent.putExtra("load_url", String.format(UrlConfig.introUrl(), url));
        context.startActivity(intent);
    }

    /**
     * 打开付款界面
     */
    public static void openPaymentManagement(Context context)
    {
        // getResources().getString gives the same text as context.getString here.
        String strTitle = context.getResources().getString(AppResources.string.txt_pay_mana);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", strTitle);
        intent.putExtra("load_url", UrlConfig.paymentManagementUrl());
        intent.putExtra("business_type", 10);
        context.startActivity(intent);
    }

    /**
     * 打开活动界面-带路径参数
     */
    public static void openActivitiesWithPath(Context context, String path)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.txt_activity));
        intent.putExtra("load_url", UrlConfig.propagandaUrl() + path);
        context.startActivity(intent);
    }

    /**
     * The title is an empty string, and the fragment is CloudFileFragment rather than
     * BrowserFragment, pointed at UrlConfig.diskUrl().
     */
    public static void openBlankPage(Context context){
        String strTitle = "";
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", CloudFileFragment.class);
        intent.putExtra("load_title", strTitle);
        intent.putExtra("load_url", UrlConfig.diskUrl());
        context.startActivity(intent);
    }

    public static void openPrivacyPolicy(Context context){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.about_privacy_policy));
        intent.putExtra("load_url", BrandConfig.privacyUrl);
        context.startActivity(intent);
    }

    /**
     * When the brand uses Play billing, this opens an external payment-methods page in whichever
     * app handles the link; otherwise it loads UrlConfig.paymentManageUrl() in the app's own web
     * page.
     */
    public static void openPaymentMethods(Context context){

        if(BrandConfig.usesPlayBilling()){
            // This is an implicit ACTION_VIEW intent with no extras. With no app able to view the
            // link, startActivity throws ActivityNotFoundException.
            Intent paymentIntent = new Intent();
            paymentIntent.setData(Uri.parse("https://play.google.com/store/paymentmethods"));
            paymentIntent.setAction(Intent.ACTION_VIEW);
            context.startActivity(paymentIntent);
        }else {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            intent.putExtra("load_url", UrlConfig.paymentManageUrl());
            context.startActivity(intent);
        }
    }

    public static void openPublicLive(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.txt_public_live));
        intent.putExtra("load_url", UrlConfig.discoveryUrl());
        // show_title is set to true only here and in openVaultPlan.
        intent.putExtra("show_title", true);
        context.startActivity(intent);
    }

    /**
     * region is appended to cloudIndexUrl() for import brands and to cloudUrl() otherwise. For
     * example, region "eu" gives cloudUrl() + "eu", with no separator added.
     */
    public static void openCloudServiceByRegion(Context context, String region)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        intent.putExtra("business_type", 4);

        if (BrandConfig.isImportBrand()) {
            intent.putExtra("load_url", UrlConfig.cloudIndexUrl() + region);
        } else {
            intent.putExtra("load_url", UrlConfig.cloudUrl() + region);
        }

        context.startActivity(intent);
    }

    /**
     * 打开云服务界面
     */
    public static void openCloudServiceRegion(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        intent.putExtra("business_type", 4);

        if (BrandConfig.isImportBrand()) {
            intent.putExtra("load_url", UrlConfig.cloudIndexUrl());
        } else {
            intent.putExtra("load_url", UrlConfig.cloudTrialUrl());
        }

        context.startActivity(intent);
    }

    /**
     * 打开聊天界面
     */
    public static void openLiveChat(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_live_chat));
        intent.putExtra("business_type", 8);
        intent.putExtra("load_url", UrlConfig.userSupportUrl());
        context.startActivity(intent);

        // startActivity only queues the launch, so the unread flag is cleared as soon as this
        // returns, before the chat page is shown.
        UserPrefs.putUserBoolean("has_unread_message", false);
    }

    public static void openServerMaintenance(Context context, String url)
    {
        // The stored key_srv_maint value is overwritten with an empty string before the page is
        // opened.
        UserPrefs.putUserString("key_srv_maint", "");
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    /**
     * 打开商城首页
     */
    public static void openShopHome(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_more_shop));
        intent.putExtra("load_url", BrandConfig.storeUrl);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }

    /**
     * 打开优惠卷页面
     */
    public static void openVouchers(Context context)
    {
        String strTitle = context.getResources().getString(AppResources.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", strTitle);
        intent.putExtra("load_url", UrlConfig.cardsUrl());
        context.startActivity(intent);
    }

    /**
     * 打开优惠卷页面 - 带路径参数
     */
    public static void openVouchersWithPath(Context context, String requestCode)
    {
        String strTitle = context.getResources().getString(AppResources.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", strTitle);
        intent.putExtra("load_url", UrlConfig.cardsUrl() + requestCode);
        context.startActivity(intent);
    }

    /**
     * 打开帮助与支持页面 - 带路径参数
     */
    public static void openHelpWithPath(Context context, String requestCode)
    {
        Intent helpAndSupport = new Intent(context, StandardActivity.class);
        helpAndSupport.putExtra("extra_fragment", BrowserFragment.class);
        helpAndSupport.putExtra("load_title", context.getString(AppResources.string.txt_help_and_support));
        // The suffix is appended directly to liveChatUrl(); title and business_type match
        // openHelpAndSupport.
        helpAndSupport.putExtra("load_url", UrlConfig.liveChatUrl() + requestCode);
        helpAndSupport.putExtra("business_type", 20);
        Logger.logDebugMessage("url:" + UrlConfig.liveChatUrl());
        context.startActivity(helpAndSupport);
    }

    /**
     * 打开云服务界面-使用默认URL
     */
    public static void openCloudServiceAlt(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        intent.putExtra("business_type", 4);

        // Import brands load cloudIndexUrl() and all others cloudUrl(), with no suffix in either
        // case.
        if (BrandConfig.isImportBrand())
            intent.putExtra("load_url", UrlConfig.cloudIndexUrl());
        else
            intent.putExtra("load_url", UrlConfig.cloudUrl());

        context.startActivity(intent);
    }

    /**
     * Same title and business_type 20 as openHelpAndSupport, but it loads UrlConfig.supportUrl().
     */
    public static void openHelpWithoutLogin(Context context){
        Intent helpAndSupport = new Intent(context, StandardActivity.class);
        helpAndSupport.putExtra("extra_fragment", BrowserFragment.class);
        helpAndSupport.putExtra("load_title", context.getString(AppResources.string.txt_help_and_support));
        helpAndSupport.putExtra("load_url", UrlConfig.supportUrl());
        helpAndSupport.putExtra("business_type", 20);
        Logger.logDebugMessage("url:" + UrlConfig.liveChatUrl());
        context.startActivity(helpAndSupport);
    }

    public static void openCloudDashboard(Context context, String requestCode)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.txt_cloud));
        intent.putExtra("business_type", 123456);
        // A null or empty requestCode loads cloudUrl() unchanged; "abc" gives cloudUrl() +
        // "&physical_id=abc".
        intent.putExtra("load_url", UrlConfig.cloudUrl() + (requestCode == null || requestCode.isEmpty() ? "" : "&physical_id=" + requestCode));
        context.startActivity(intent);
    }

    /**
     * Uses business_type 3 and no title; the caller's URL is loaded as given.
     */
    public static void openExternalUrl(Context context, String url){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("business_type", 3);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    /**
     * Same as openLiveChat but loads liveChatUrl() instead of userSupportUrl(), and it clears the
     * same unread flag.
     */
    public static void openLiveChatDirect(Context context)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_live_chat));
        intent.putExtra("business_type", 8);
        intent.putExtra("load_url", UrlConfig.liveChatUrl());
        context.startActivity(intent);

        UserPrefs.putUserBoolean("has_unread_message", false);
    }

    public static void openVaultPlan(Context context){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        // The fixed query text begins with "&" and is appended directly to cloudUrl().
        intent.putExtra("load_url", UrlConfig.cloudUrl() +"&pf_plan_type=vault&utm_campaign=&utm_source=top_banner&utm_medium=Referral");
        intent.putExtra("business_type", 23);
        intent.putExtra("show_title", true);
        context.startActivity(intent);
    }

    public static void openPrefixedUrl(Context context, String requestCode){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(AppResources.string.title_cloud_service));
        intent.putExtra("business_type", 3);
        // requestCode is substituted into the deviceDetailUrl() pattern by String.format; an
        // argument the pattern never references is ignored.
        String executedUrl = String.format(UrlConfig.deviceDetailUrl(), requestCode);
        Logger.logErrorTagged("eee", "aaa   -----------   " + UrlConfig.deviceDetailUrl());
        intent.putExtra("load_url", executedUrl);
        context.startActivity(intent);
    }
}
