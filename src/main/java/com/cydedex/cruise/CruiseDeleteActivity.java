package com.cydedex.cruise;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cydedex.AppResources;

import org.json.JSONObject;

import java.util.ArrayList;

import app.api.DeviceApi;
import app.cache.PageCache;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.model.response.PlaceListResponse;

/**
 * Deletes chosen favourite points of a camera. Extras "physical_id" and "should_refresh" (load
 * the list from the server again rather than from PageCache).
 */
public class CruiseDeleteActivity extends CruiseFavouriteActivity implements View.OnClickListener {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        super.initViewsAndEvents(savedInstanceState);
        View deleteButton = findViewById(AppResources.id.btn_delete);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected void loadPoints() {
        if (!getIntent().getBooleanExtra("should_refresh", false) && PageCache.isLoaded() && PageCache.entries != null) {
            items.clear();
            items.addAll(PageCache.entries);
            listView.getAdapter().notifyDataSetChanged();
        } else {
            super.loadPoints();
        }
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    public void onClick(View v) {
        final ArrayList<String> ids = new ArrayList<>();
        for (PlaceListResponse.PlaceItem item : items) {
            if (item.isSelect) ids.add(item.pp_id);
        }
        if (ids.isEmpty()) return;
        DeviceApi.deletePresetPositions(physicalId, TextUtils.join(",", ids), new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject data) {
                if (ErrorCodes.isSuccess(code)) {
                    PageCache.removeByIds(ids);
                    finish();
                } else {
                    Toast.makeText(CruiseDeleteActivity.this, ErrorCodes.getErrorMessage(code), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
