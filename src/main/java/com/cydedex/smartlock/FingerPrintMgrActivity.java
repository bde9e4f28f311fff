/*
 * Lists the fingerprints registered on a smart lock and leads to the add and edit screens.
 * initViewsAndEvents reads the DeviceItem from the "device_item" extra, attaches an adapter that
 * starts with no list, and calls loadFingerprints. loadFingerprints fetches the list with
 * DeviceApi.getLockFingerList, parses it with Gson into FingerprintResponse, and hands it to the
 * adapter. The add button opens FingerPrintStartFragment and a row tap opens
 * FingerPrintEditFragment, both in StandardActivity with the same device item. Events 411, 412 and
 * 413 trigger a reload; FingerPrintNameFragment posts 411 when it leaves.
 */
package com.cydedex.smartlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.ui.activity.StandardActivity;

import java.util.List;

import org.json.JSONObject;

import app.api.DeviceApi;
import app.fingerprint.FingerprintResponse;
import app.fingerprint.FingerprintResponse.Fingerprint;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.util2.CommonUtils;

public class FingerPrintMgrActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

    private ListView fingerprintList;
    private FingerPrintAdapter adapter;
    private View addButton;
    private DeviceItem deviceItem;
    
    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
    	// deviceItem must be set before loadFingerprints runs at the end of this method, because
    	// that call sends it with the request.
    	deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        setContentView(R.layout.activity_finger_print_mgr);
        setTitle(R.string.smartlock_setting_fingerprintmana);

        fingerprintList = findViewById(R.id.lv_fingerprints);
        // Starts with a null list, so the list shows no rows until the first load completes.
        adapter = new FingerPrintAdapter(this, null);
        fingerprintList.setAdapter(adapter);
        fingerprintList.setOnItemClickListener(this);

        addButton = findViewById(R.id.btn_add_new_fingerprint);
        addButton.setOnClickListener(this);
        
        loadFingerprints();
    }
    
    /**
     * A failed request is ignored and the list already shown stays in place. A successful reply
     * replaces the adapter's list outright rather than merging, so after a reload the rows match
     * the server's reply exactly.
     */
    private void loadFingerprints()
    {
        DeviceApi.getLockFingerList(deviceItem, new HttpRequestManager.OnHttpResultListener() {
			
			@Override
			public void onHttpResult(int requestCode, JSONObject jResult) {
				if (ErrorCodes.isSuccess(requestCode)) {
					List<Fingerprint> dataList = new Gson().fromJson(
							jResult.toString(), FingerprintResponse.class)
							.getData();
					adapter.setFingerprints(dataList);
					adapter.notifyDataSetChanged();
				}
			}
		});
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_new_fingerprint) {
            Intent intent = new Intent(FingerPrintMgrActivity.this,
                    StandardActivity.class);
            intent.putExtra("extra_fragment",
                    FingerPrintStartFragment.class);
            intent.putExtra("device_item", deviceItem);
            
            startActivity(intent);
        }
    }

    @Override
    protected void onEventComming(EventMessage event) {
        // Any of these three ids reloads from the server; every other event is ignored.
        switch (event.what) {
            case 411:
            case 412:
            case 413:
            {
            	loadFingerprints();
            }   break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment",
                FingerPrintEditFragment.class);
        intent.putExtra("device_item", deviceItem);
        
        // getItem returns null only when the list is empty, and then there are no rows to click.
        Fingerprint fingerprint = (Fingerprint) adapter.getItem(position);
        // The Fingerprint object itself goes into the intent under the edit fragment's key, so the
        // edit screen receives the whole entry and not just its id.
        intent.putExtra(FingerPrintEditFragment.EXTRA_FINGERPRINT_ITEM,
        		fingerprint);
        startActivity(intent);
    }

    /**
     * Adapter over a raw List of Fingerprint objects. It keeps the reference given to
     * setFingerprints as is and reports zero rows while that list is empty.
     */
    private class FingerPrintAdapter extends BaseAdapter {

        private Context context;
        private List fingerprints;

        public FingerPrintAdapter(Context context, List fingerprints) {
            this.context = context;
            setFingerprints(fingerprints);
        }

        /**
         * Only the finger name is bound to the row. getItemId returns 0 for every row, so a row is
         * known only by its position.
         */
        private void bindView(FingerPrintViewHolder viewHolder, int pos) {
        	Fingerprint fingerprint = (Fingerprint) getItem(pos);
        	viewHolder.nameText.setText(fingerprint.getFinger_name());
        }

        @Override
        public int getCount() {
            if (!CommonUtils.isListEmpty(fingerprints)) {
                return fingerprints.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int pos) {
            if (!CommonUtils.isListEmpty(fingerprints)) {
                return fingerprints.get(pos);
            }

            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	FingerPrintViewHolder viewHolder = null;

            // View recycling: a new row inflates item_fingerprint and keeps its name TextView in a
            // holder stored as the view's tag, and a recycled row reuses that holder.
            if (null == convertView) {
                viewHolder = new FingerPrintViewHolder();
                convertView = View.inflate(context,
                        R.layout.item_fingerprint, null);

                viewHolder.nameText = (TextView) convertView
                        .findViewById(R.id.tv_finger_name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FingerPrintViewHolder) convertView.getTag();
            }

            bindView(viewHolder, position);
            return convertView;
        }

        /**
         * Does not refresh the list view; callers must call notifyDataSetChanged afterwards, as
         * loadFingerprints does.
         */
        public void setFingerprints(List fingerprints) {
            this.fingerprints = fingerprints;
        }
    }

    class FingerPrintViewHolder {
        TextView nameText;
    }
}
