/*
 * Holds this build's brand selection as constant flag methods and derives the brand-specific
 * values below from them: links, product and variant ids, a brand code, a client prefix and
 * broadcast action names. Each getter is an if-else chain over the flags in which the first true
 * flag wins, and a build that matches no branch falls back to the primary brand's value. Only
 * isPrimaryBrand returns true, so every chain resolves on its first branch. The public static
 * final fields are computed once, in textual order, during class initialization, so a flag change
 * reaches them only in a new build. shouldShowAppGuide is the member that reads stored state at
 * call time.
 */
package com.cydedex;

import app.prefs.DecodePrefs;

public abstract class BrandConfig {
    /**
     * Computed by the private getter further down during class initialization; the getter reads
     * only the constant flags, so the value does not depend on where this field sits relative to
     * the others.
     */
    public static final String termsUrl = getTermsUrl();
    public static final String privacyUrl = getPrivacyUrl();
    public static final String downloadUrl = getDownloadUrl();
    public static final String supportUrl = getSupportUrl();
    public static final String videoSupportUrl = getSupportVideoUrl();
    public static final String storeUrl = getStoreUrl();

    /**
     * productId and variantId are separate numbering schemes: the primary brand gets productId 2
     * and variantId 1, while the secondary brand gets 1 and 2.
     */
    public static final int productId = getProductId();
    /**
     * Starts at 0 and is reassigned only by the static block at the end of the class. Static
     * initializers run in textual order, so this assignment runs first and the block's value
     * survives; moving the block above this line would let this 0 overwrite it.
     */
    public static int variantCode = 0;
    public static final int variantId = getVariantId();
    /**
     * Returns a fixed number per brand, and the primary flag makes the first branch return. Brands
     * with no branch here, such as partner 5, get the same number as the primary brand through the
     * final else.
     */
    public static int getBrandCode() {
        if (BrandConfig.isPrimaryBrand()) {
            return 1291888866;
        } else if (BrandConfig.isSecondaryBrand()) {
            return 1306474054;
        } else if (BrandConfig.isPartner3Brand()) {
            return 1292288430;
        } else
            return 1291888866;
    }

    /**
     * Each action string is the package prefix plus a fixed suffix, so changing getPackagePrefix
     * renames all of the actions below at once. Senders and receivers that compare against these
     * fields rather than literals stay matched.
     */
    public static final String informationActivityAction = getPackagePrefix() + ".INFORMATION_ACTIVITY.ACTION";
    public static final String serviceAction= getPackagePrefix() + ".service.SECONDARYCAM_SERVICE.ACTION";
    public static final String loginSuccessAction = getPackagePrefix() + ".receiver.LOGIN_SUCCESS.ACTION";
    public static final String logoutSuccessAction = getPackagePrefix() + ".receiver.LOGOUT_SUCCESS.ACTION";
    public static final String tokenInvalidAction = getPackagePrefix() + ".receiver.TOKENID_INVALID.ACTION";
    public static final String tokenForceOfflineAction = getPackagePrefix() + ".receiver.TOKENID_FORCE.OFFLINE";

    public static final String shareOperateAction = getPackagePrefix() + ".receiver.SHARE_OPERATE.ACTION";
    public static final String friendsListChangedAction = getPackagePrefix() + ".receiver.FRIENDS_LIST_CHANGED.ACTION";
    public static final String chatNewMsgAction = getPackagePrefix() + ".receiver.CHAT_NEW_MSG.ACTION";

    public static final String refreshDevListAction = getPackagePrefix() + ".receiver.REFRESH_DEVLIST.ACTION";
    public static final String restartAction = getPackagePrefix() + ".action.RESTART";
    public static final String receiveAlertAction = getPackagePrefix() + ".receive.RECEIVE_ALERT.ACTION";
    public static final String receiveCallingAction =getPackagePrefix() +".receive.RECEIVE_CALLING.ACTION";
    /**
     * Holds exactly the same string as receiveCallingAction, so an intent filter on either one
     * matches both.
     */
    public static final String receiveCallingActionCopy =getPackagePrefix() +".receive.RECEIVE_CALLING.ACTION";
    public static final String callingStoppedAction = getPackagePrefix() + ".receive.CALLING_STOPPED.ACTION";

    public static final String invalidPasswordAction = getPackagePrefix() + ".receiver.INVALID_PASSWORD";

    public static final String notificationClickAction = getPackagePrefix() + ".receiver.NOTIFICATION_CLICK.ACTION";
    public static final String notificationLiveAction = getPackagePrefix() + ".receiver.NOTIFICATION_LIVE.ACTION";

    //舊版
    public static final String legacyServiceAction= getPackagePrefix() + ".old.service.SECONDARYCAM_SERVICE.ACTION";
    /**
     * The legacy actions insert ".old" right after the prefix, which keeps them distinct from the
     * current actions with the same suffix above.
     */
    public static final String legacyLoginSuccessAction = getPackagePrefix() + ".old.receiver.LOGIN_SUCCESS.ACTION";
    public static final String legacyLogoutSuccessAction = getPackagePrefix() + ".old.receiver.LOGOUT_SUCCESS.ACTION";
    public static final String legacyTokenInvalidAction = getPackagePrefix() + ".old.receiver.TOKENID_INVALID.ACTION";
    public static final String legacyTokenForceOfflineAction = getPackagePrefix() + ".old.receiver.TOKENID_FORCE.OFFLINE";
    /**
     * Uses the same first-match order as the other chains but adds a partner 5 branch; a build
     * that matches no branch gets the primary prefix.
     */
    public static final String getClientPrefix() {
        if (isPrimaryBrand()) {
            return "Primarycam_Android_";
        }else if(isSecondaryBrand()){
            return "Secondarycam_Android_";
        }else if(isPartner3Brand()){
            return "Partner3_Android_";
        }else if(isPartner5Brand()){
            return "Partner5_Android_";
        }
        return "Primarycam_Android_";
    }

    // Brand flags are fixed in this build: only the primary brand is enabled.
    public static final boolean isPrimaryBrand(){
        return true;
    }
    public static final boolean isSecondaryBrand(){
        return false;
    }

    /**
     * Checked only by the privacy and terms chains, where it shares the secondary brand's links,
     * and by getProductId, where it maps to product 1; getVariantId has no branch for it.
     */
    public static final boolean isNativeBrand(){
        return false;
    }

    public static final boolean isPartner3Brand() {
        return false;
    }

    public static final boolean isSuperBrand(){
        return false;
    }

    public static final boolean isPartner5Brand(){
        return false;
    }

    public static final boolean isPartner16Brand(){
        return false;
    }

    public static final boolean isPartner1510Brand(){
        return false;
    }
    public static final boolean isPartner1520Brand(){
        return false;
    }
    public static final boolean isImportBrand(){
        return false;
    }
    public static final boolean isPartner21Brand(){
        return false;
    }

    // The other brands' flags and their brand-only features, as the callers name them: off in
    // this build, which is the primary brand.
    public static final boolean cancelsStorageOnResume() { return false; }
    public static final boolean hasBusinessLogin() { return false; }
    public static final boolean hasInfoTipsLink() { return false; }
    public static final boolean hasRememberPasswordOption() { return false; }
    public static final boolean hidesCustomService() { return false; }
    public static final boolean hidesSplashCopyright() { return false; }
    public static final boolean isAlphaBrand() { return false; }
    public static final boolean isAlternateBrand() { return false; }
    public static final boolean isAppBrand() { return false; }
    public static final boolean isBeamBrand() { return false; }
    public static final boolean isBeamPartnerBrand() { return false; }
    public static final boolean isBetaBrand() { return false; }
    public static final boolean isBlueBrand() { return false; }
    public static final boolean isBlueThemeBrand() { return false; }
    public static final boolean isBrightviewBrand() { return false; }
    public static final boolean isCamnetBrand() { return false; }
    public static final boolean isCartuBrand() { return false; }
    public static final boolean isCleverhomeBrand() { return false; }
    public static final boolean isCloudStatusCheckEnabled() { return false; }
    public static final boolean isCustomBrand() { return false; }
    public static final boolean isCydedexBrand() { return false; }
    public static final boolean isDarkBlueBrand() { return false; }
    public static final boolean isDashboardBrand() { return false; }
    public static final boolean isDefaultBrand() { return false; }
    public static final boolean isDeltaBrand() { return false; }
    public static final boolean isDirectLoginBrand() { return false; }
    public static final boolean isDistributorBrand() { return false; }
    public static final boolean isEmailLoginBrand() { return false; }
    public static final boolean isEpsilonBrand() { return false; }
    public static final boolean isEtaBrand() { return false; }
    public static final boolean isExtendedBrand() { return false; }
    public static final boolean isFeatureBrand() { return false; }
    public static final boolean isFifthBrand() { return false; }
    public static final boolean isFirstBrand() { return false; }
    public static final boolean isFourthBrand() { return false; }
    public static final boolean isFunluxBrand() { return false; }
    public static final boolean isGammaBrand() { return false; }
    public static final boolean isGuideSkipped() { return false; }
    public static final boolean isHomeguardBrand() { return false; }
    public static final boolean isLeftriceBrand() { return false; }
    public static final boolean isLimitedBrand() { return false; }
    public static final boolean isLiteBrand() { return false; }
    public static final boolean isLookoutBrand() { return false; }
    public static final boolean isMainBrand() { return false; }
    public static final boolean isNoAutoAddBrand() { return false; }
    public static final boolean isNoCvrNoticeBrand() { return false; }
    public static final boolean isNorthwireBrand() { return false; }
    public static final boolean isOemBrand() { return false; }
    public static final boolean isOrangeBrand() { return false; }
    public static final boolean isOrangeThemeBrand() { return false; }
    public static final boolean isPartnerBrand() { return false; }
    public static final boolean isQuickLoginBrand() { return false; }
    public static final boolean isRedBrand() { return false; }
    public static final boolean isRedThemeBrand() { return false; }
    public static final boolean isRegionalBrand() { return false; }
    public static final boolean isResellerBrand() { return false; }
    public static final boolean isRestrictedBrand() { return false; }
    public static final boolean isRetailBrand() { return false; }
    public static final boolean isRoadeyeBrand() { return false; }
    public static final boolean isRoundclockBrand() { return false; }
    public static final boolean isSecondBrand() { return false; }
    public static final boolean isSecurityBrand() { return false; }
    public static final boolean isSggBrand() { return false; }
    public static final boolean isSimpleLoginLayout() { return false; }
    public static final boolean isSingleWelcomeBrand() { return false; }
    public static final boolean isSixthBrand() { return false; }
    public static final boolean isSkyBlueBrand() { return false; }
    public static final boolean isSmartzBrand() { return false; }
    public static final boolean isSoundLimitedBrand() { return false; }
    public static final boolean isStandardBrand() { return false; }
    public static final boolean isStaticWelcomeBrand() { return false; }
    public static final boolean isStoreBrand() { return false; }
    public static final boolean isSubscriptionBrand() { return false; }
    public static final boolean isTealBrand() { return false; }
    public static final boolean isTealThemeBrand() { return false; }
    public static final boolean isThetaBrand() { return false; }
    public static final boolean isThirdBrand() { return false; }
    public static final boolean isUploadBrand() { return false; }
    public static final boolean isVaultcamBrand() { return false; }
    public static final boolean isVendorBrand() { return false; }
    public static final boolean isWestgrainBrand() { return false; }
    public static final boolean isWhiteLabel() { return false; }
    public static final boolean isWhiteLabelBrand() { return false; }
    public static final boolean isZetaBrand() { return false; }
    public static final boolean shouldKeepScreenOn() { return false; }
    public static final boolean showAgreementLinks() { return false; }
    public static final boolean showsBrandCopyright() { return false; }
    public static final boolean showsCustomTagline() { return false; }
    public static final boolean showsPartnerCopyright() { return false; }
    public static final boolean showsTutorial() { return false; }
    public static final boolean skipsAppGuide() { return false; }
    public static final boolean skipsCloudServicePage() { return false; }
    public static final boolean supportsFeatureList() { return false; }
    public static final boolean supportsQrSetup() { return false; }
    public static final boolean syncsCloudStatus() { return false; }
    public static final boolean usesAlternateSplash() { return false; }
    public static final boolean usesDirectLiveChat() { return false; }
    public static final boolean usesPlayBilling() { return false; }

    /**
     * Shows the guide when the running version code is greater than the one stored under the guide
     * key, which reads as 0 when nothing is stored. For example, stored 0 with version 5 gives
     * true, stored 5 with version 5 gives false, and a later version 6 gives true again.
     */
    public static final boolean shouldShowAppGuide() {
        int version = DecodePrefs.getDecodeInt("key_show_app_guide_by_version_code", 0);

        return CydedexApp.getVersionCode() > version;
    }

    /**
     * For the primary brand this returns the store page tagged with Android campaign parameters,
     * and the else branch repeats the same link for a build that matches no branch.
     */
    private static final String getStoreUrl() {
        if(BrandConfig.isPrimaryBrand()){
            return "https://www.primarycam.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit";
        }else if(BrandConfig.isSecondaryBrand()){
            return "https://www.secondarycam.example/";
        }else if (BrandConfig.isPartner3Brand()) {
            return "https://user.partner3.example/app/shop";
        }else if (BrandConfig.isPartner5Brand()) {
            return "https://www.partner5.example/";
        }else {
            return "https://www.primarycam.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit";
        }
    }
    /**
     * Here the fallback is not the primary brand's link: the primary branch returns a video file,
     * while a build that matches no branch gets an HTML page on another host.
     */
    private static final String getSupportVideoUrl() {
        if(BrandConfig.isPrimaryBrand()){
            return "https://user.primarycam.example/primarycam/application/video/support/1080P%20Outdoor%20Cam%20Pro-QR%20Code%20Cut.mp4";
        }else if(BrandConfig.isSecondaryBrand()){
            return "https://user.secondarycam.example/secondarycam/application/video/support.html";
        }else if(BrandConfig.isPartner5Brand()){
            return "https://user.partner5.example/partner5/application/video/support.html";
        }else if(BrandConfig.isPartner3Brand()){
            return "https://user.partner3.example/partner3/application/video/support.html";
        }else if(BrandConfig.isPartner21Brand()){
            return "https://11-web.secondarycam.example/partner21/application/video/support/Partner21-QR%20Code.mp4";
        }else {
            return "https://user-primarycam.secondarycam.example/primarycam/application/video/support.html";
        }
    }
    /**
     * Partner 16 and partner 21 share one host and are told apart only by the pf query parameter.
     */
    private static final String getSupportUrl() {
        if(BrandConfig.isPrimaryBrand()){
            return "https://user.primarycam.example/app/support";
        }else if(BrandConfig.isSecondaryBrand()){
            return "https://user.secondarycam.example/app/support";
        }else if(BrandConfig.isPartner3Brand()){
            return "https://user.partner3.example/app/support";
        }else if(BrandConfig.isPartner5Brand()){
            return "https://user.partner5.example/app/support";
        }else if(BrandConfig.isPartner16Brand()){
            return "https://11-web.secondarycam.example/app/support?pf=partner16";
        }else if(BrandConfig.isPartner21Brand()){
            return "https://11-web.secondarycam.example/app/support?pf=partner21";
        }else{
            return "https://user.primarycam.example/app/support";
        }
    }
    private static final String getDownloadUrl() {
        if(BrandConfig.isPrimaryBrand()){
            return "https://www.primarycam.example/getprimarycam";
        }else if(BrandConfig.isSecondaryBrand()){
            return "https://www.secondarycam.example/getsecondarycam";
        }else if (BrandConfig.isPartner3Brand()) {
            return "https://www.partner3.example/getpartner3";
        }else if(BrandConfig.isPartner5Brand()){
            return "https://www.partner5.example/getpartner5";
        }else{
            return "https://www.primarycam.example/getprimarycam";
        }
    }
    /**
     * The secondary and native brands share one privacy link. Partner 16 and 21 have branches here
     * but none in getStoreUrl or getDownloadUrl, where they fall back to the primary brand's
     * links.
     */
    private static final String getPrivacyUrl() {
        if(BrandConfig.isPrimaryBrand()){
            return "https://www.primarycam.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit";
        }else if (BrandConfig.isSecondaryBrand()||BrandConfig.isNativeBrand()) {
            return "https://www.secondarycam.example/privacy-notice";
        } else if (BrandConfig.isPartner3Brand()) {
            return "https://www.partner3.example/privacy-policy/";
        }else if(BrandConfig.isPartner5Brand()){
            return "https://www.partner5.example/privacy-policy";
        }else if(BrandConfig.isPartner16Brand()){
            return "http://www.partner16.example/index.php?c=wap&id=66";
        } else if (BrandConfig.isPartner1510Brand()) {
            return "https://www.partner1510.example/Services/112144.html";
        } else if (BrandConfig.isPartner1520Brand()) {
            return "https://www.partner1520.example/index.php/2023/04/12/privacy-policy/";
        } else if (BrandConfig.isPartner21Brand()) {
            return "https://www.partner21.example/privacy-policy.html";
        }else{
            return "https://www.primarycam.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit";
        }
    }
    /**
     * Has the same branches in the same order as getPrivacyUrl, so the terms link and the privacy
     * link always come from the same brand.
     */
    private static final String getTermsUrl() {
        if(BrandConfig.isPrimaryBrand()){
            return "https://www.primarycam.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit";
        }else if (BrandConfig.isSecondaryBrand()||BrandConfig.isNativeBrand()) {
            return "https://www.secondarycam.example/terms-of-services/";
        }else if (BrandConfig.isPartner3Brand()) {
            return "https://www.partner3.example/terms-of-services";
        }else if(BrandConfig.isPartner5Brand()){
            return "https://www.partner5.example/terms-of-services";
        }else if(BrandConfig.isPartner16Brand()){
            return "http://www.partner16.example/index.php?c=wap&id=67";
        } else if (BrandConfig.isPartner1510Brand()) {
            return "https://www.partner1510.example/Services/112145.html";
        }else if (BrandConfig.isPartner1520Brand()) {
            return "https://www.partner1520.example/index.php/2023/04/12/terms-of-service/";
        }else if (BrandConfig.isPartner21Brand()) {
            return "https://www.partner21.example/terms-of-services.html";
        }else{
            return "https://www.primarycam.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit";
        }
    }

    /**
     * Partner ids reuse the partner number (16, 21, 1510, 1520) and the import brand maps to 6.
     * The 1520 check comes before 1510 here but after it in getVariantId, which matters only if
     * both flags were true at once.
     */
    private static final int getProductId() {
        if(BrandConfig.isPrimaryBrand()){
            return 2;
        }else if (BrandConfig.isSecondaryBrand()) {
            return 1;
        }else if (BrandConfig.isPartner3Brand()) {
            return 3;
        }else if (BrandConfig.isPartner5Brand()) {
            return 5;
        }else if (BrandConfig.isImportBrand()) {
            return 6;
        }else if (BrandConfig.isNativeBrand()) {
            return 1;
        }else if (BrandConfig.isPartner16Brand()) {
            return 16;
        }  else if (BrandConfig.isPartner1520Brand()) {
            return 1520;
        }else if (BrandConfig.isPartner1510Brand()) {
            return 1510;
        }else if (BrandConfig.isPartner21Brand()) {
            return 21;
        }
        else{
            return 2;
        }
    }

    /**
     * Differs from getProductId for the primary and secondary brands, whose values 1 and 2 are
     * swapped, and has no native branch, so a native build would get the fallback 1.
     */
    private static final int getVariantId() {
        if(BrandConfig.isPrimaryBrand()){
            return 1;
        }else if (BrandConfig.isSecondaryBrand()) {
            return 2;
        }else if (BrandConfig.isPartner3Brand()) {
            return 3;
        }else if (BrandConfig.isPartner5Brand()) {
            return 5;
        }else if (BrandConfig.isImportBrand()) {
            return 6;
        }else if (BrandConfig.isPartner16Brand()) {
            return 16;
        }else if (BrandConfig.isPartner1510Brand()) {
            return 1510;
        }else if (BrandConfig.isPartner21Brand()) {
            return 21;
        }else if (BrandConfig.isPartner1520Brand()) {
            return 1520;
        }
        else{
            return 1;
        }
    }

    public static boolean testMode = false;

    static {
        // Runs after all the field initializers above, including variantCode = 0, so these values
        // stick. For example, a partner 1510 build ends with variantCode 151; when none of these
        // flags is set, as in this build, it stays 0. If more than one flag were set, the last
        // matching line would win.
        if (isPartner1510Brand()) variantCode = 151;
        if (isPartner16Brand()) variantCode = 101;
        if (isPartner1520Brand()) variantCode = 152;
    }

    /**
     * Constant prefix used by every action string above; those fields are computed once at class
     * load, so a different prefix takes effect only in a new build.
     */
    public static String getPackagePrefix() {
        return "com.primarycam";
    }
}
