/*
 * Background task that fetches the app's public Play Store page in English, finds the "Current
 * Version" label and takes the text of the sibling elements as the latest version. If it finds a
 * version, it hands that version to NavigationHelper.openPlayer in an EventMessage with code 420.
 * The task always returns null, so the result reaches callers only through that message.
 */
package app.util2;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import com.cydedex.BrandConfig;
import com.cydedex.support.util.Logger;

import java.io.IOException;

public class GoogleVersionChecker extends AsyncTask{
    private String latestVersion;
    @Override
    protected Object doInBackground(Object[] params) {
        // This runs on the AsyncTask worker thread. The params are not used by the version
        // check.
        return checkLatestVersion();
    }

    protected String checkLatestVersion(String... strings) {
            try {
                Logger.logDebugMessage("--google--version--check-"+ BrandConfig.getPackagePrefix());
                // Blocking network call with a 30-second timeout, which is why it runs off the
                // main thread. An IOException is printed and leaves the version unset.
                org.jsoup.nodes.Document doc = org.jsoup.Jsoup.connect("https://play.google.com/store/apps/details?id=" + BrandConfig.getPackagePrefix()+"&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("https://www.google.com").get();
                if(doc != null){
                    for (org.jsoup.nodes.Element mElement : doc.getElementsContainingOwnText("Current Version")) {
                        if(mElement.siblingElements()!=null){
                            for (Object elc : mElement.siblingElements()) {
                                // Each sibling overwrites the field, so the last sibling's text is
                                // the one kept.
                                latestVersion = ((org.jsoup.nodes.Element) elc).text();
                                Logger.logDebugMessage("--google--version--check-"+latestVersion);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.logDebugMessage("--getversion:--" + latestVersion);
            // No message is sent when nothing was found, so callers get no signal on failure.
            if (!TextUtils.isEmpty(latestVersion)) {
                NavigationHelper.openPlayer(new EventMessage(420, latestVersion));
            }
            return null;
    }
}
