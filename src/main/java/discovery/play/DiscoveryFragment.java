package discovery.play;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.ui.fragment.BrowserFragment;
import com.google.android.material.tabs.TabLayout;

import app.http.UrlConfig;

/**
 * The Discovery tab of the main screen: the vendor's discovery page (the store page for the store
 * brand), its activities page and its deals page, each a main-tab web page (BrowserFragment type 5),
 * one shown at a time under a row of page tabs. MainActivity picks the page (setSelectedPage) and
 * may hand campaign parameters for the next page it opens (setUtmQuery).
 */
public class DiscoveryFragment extends Fragment {

    private static final int[] PAGE_TITLES = {AppResources.string.title_home_discovery,
            AppResources.string.title_home_activities, AppResources.string.title_home_deals};

    private final BrowserFragment[] pages = new BrowserFragment[PAGE_TITLES.length];
    private TabLayout tabLayout;
    private int selectedPage;
    private String utmQuery;

    private String pageUrl(int page) {
        switch (page) {
            case 1:
                return UrlConfig.propagandaUrl();
            case 2:
                return UrlConfig.dealsUrl();
            default:
                return BrandConfig.isStoreBrand() ? BrandConfig.storeUrl : UrlConfig.discoveryUrl();
        }
    }

    /** Shows the page at index (0 discovery, 1 activities, 2 deals), now or once the tab is shown. */
    public void setSelectedPage(int index) {
        if (index < 0 || index >= pages.length) {
            index = 0;
        }
        selectedPage = index;
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null && !tab.isSelected()) {
                tab.select();
            } else {
                showPage(index);
            }
        }
    }

    /** With enabled, the next page opened by setSelectedPage loads with these campaign parameters. */
    public void setUtmQuery(boolean enabled, String query) {
        utmQuery = enabled ? query : null;
    }

    private void showPage(int index) {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null) {
                pages[i] = (BrowserFragment) manager.findFragmentByTag("discovery_page_" + i);
            }
        }
        if (utmQuery != null && utmQuery.length() > 0) {
            // The page is built again so that it loads the url with the campaign parameters.
            if (pages[index] != null) {
                transaction.remove(pages[index]);
                pages[index] = null;
            }
            String url = pageUrl(index);
            url += (url.contains("?") ? "&" : "?") + utmQuery;
            pages[index] = BrowserFragment.newInstance(getString(PAGE_TITLES[index]), url, 5);
            utmQuery = null;
            transaction.add(AppResources.id.fl_discovery_content, pages[index], "discovery_page_" + index);
        } else if (pages[index] == null) {
            pages[index] = BrowserFragment.newInstance(getString(PAGE_TITLES[index]), pageUrl(index), 5);
            transaction.add(AppResources.id.fl_discovery_content, pages[index], "discovery_page_" + index);
        }
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null) {
                continue;
            }
            if (i == index) {
                transaction.show(pages[i]);
            } else {
                transaction.hide(pages[i]);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.layout.fragment_discovery_tabs, container, false);
        tabLayout = root.findViewById(AppResources.id.tl_discovery);
        for (int title : PAGE_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedPage = tab.getPosition();
                showPage(selectedPage);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabLayout.Tab tab = tabLayout.getTabAt(selectedPage);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout = null;
    }
}
