/*
 * A profile-page fragment whose one active control is a logout item. setupWebView, a BaseFragment
 * hook, finds that item and registers this fragment as its click listener. onClick reacts only to
 * the item_logout id: it opens StartActivity and then finishes the hosting activity. The
 * shared-preference callback and initData do nothing.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.login.StartActivity;

public class MeBusinessFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    private TextTextItemView logoutItem;
    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    @Override
    public void onClick(View v)
    {

        // Clicks from any other view are ignored.
        if (v.getId() == AppResources.id.item_logout)
        {
            Log.d("jdoe" , "in on click logout");
            // StartActivity is started before finishActivity runs, so back from it does not return
            // to this activity.
            startActivity(new Intent(getContext(), StartActivity.class));
            finishActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            Log.d("jdoe" , "here");
        }
    }

    @Override
    protected void setupWebView()
    {
        // Uses the fragment's BaseFragment findViewById, so the layout from onCreateView must
        // already be inflated when this hook runs.
        logoutItem = findViewById(AppResources.id.item_logout);
        logoutItem.setOnClickListener(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(AppResources.layout.fragment_home_me_business, container, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

    }
}
