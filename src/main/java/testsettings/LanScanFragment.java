/*
 * Lists devices found by a LAN search and lets a tester probe one of them over TCP. initView wires
 * the refresh button and the list, then starts a scan. startScan reuses one LanDeviceSearch, and
 * each result replaces the contents of devices and refreshes LanDevAdapter, which reads its rows
 * from that same list. Tapping a row passes its AddDevInfo to probeDevice, which opens a socket in
 * a background AsyncTask, writes a fixed request and logs each line the device sends back until
 * the stream ends.
 */
package testsettings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.util2.LanDeviceSearch;

public class LanScanFragment extends BaseFragment {

	private ListView listView;
	private LanDevAdapter adapter;
	private TextView refreshView;
	private LanDeviceSearch scanner;
	/**
	 * Shared by the scan callback, the adapter and the click handler; it is created once in
	 * initView and afterwards only cleared and refilled, so the adapter keeps reading the same
	 * list.
	 */
	private ArrayList<AddDevInfo> devices;

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	/**
	 * Runs off the UI thread; the result string reaches onPostExecute, which only passes it on to
	 * the base implementation through finishProbe.
	 */
	private void probeDevice(final AddDevInfo devInfo) {
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return probe(params);
			}

			protected String probe(String... params) {
				Socket socket = null;
				try {
					Logger.logDebug();
					// Connects to the IP and port that the scan reported for this device.
					socket = new Socket(devInfo.ip, devInfo.port);
					DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
					// The request is these fixed values, written in this order and sent with a
					// single flush.
					outStream.write(0xAAAA5555);
					outStream.write(0x00);
					outStream.writeByte(0x00);
					outStream.writeByte(0x01);
					outStream.writeChar(0x9636);
					outStream.flush();
					Logger.logDebugMessage("write over");
					
					final InputStream inStream = socket.getInputStream();
					final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
					String content;
					// Keeps reading until the device closes its side or an I/O error occurs; each
					// line is only logged.
					while ((content = bufferedReader.readLine()) != null) {
						Logger.logDebugMessage("socket_content = " + content);
					}
					Logger.logDebugMessage("end -- socket_content = " + content);
					bufferedReader.close();
					inStream.close();
					outStream.close();
					return content;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			protected void finishProbe(String result) {
				super.onPostExecute(result);
			}

			@Override
			protected void onPostExecute(String result) {
				finishProbe(result);
			};

		};

		task.execute();
	}

	@Override
	protected void initView() {
		setTitle("局域网扫描");
		refreshView = (TextView) findView(AppResources.id.tv_refresh);

		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});

		listView = (ListView) findView(AppResources.id.list_view);
		setRefreshView(listView);
		// Must exist before the adapter is set, since getCount reads its size.
		devices = new ArrayList<AddDevInfo>();
		adapter = new LanDevAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Logger.logDebug();
				// The position indexes devices directly, which holds because the adapter's rows
				// come from the same list in the same order.
				AddDevInfo devInfo = devices.get(position);
				probeDevice(devInfo);

			}
		});

		// Scanning starts as soon as the views are ready, without waiting for a refresh tap.
		startScan();
	}

	private void startScan() {
		// Created on the first scan and reused by every later refresh.
		if (scanner == null) {
			scanner = new LanDeviceSearch();
		}
		showLoading();
		scanner.startSearch(new ServerEngine.ScanCallback() {

			@Override
			public void onScanResult(List scanResult, String jsonContent) {
				// Results that arrive after the page is gone are dropped, so no views are touched.
				if (!isActive()) {
					return;// 页面不存活
				}
				Logger.logDebugMessage("content = " + jsonContent);

				// Clearing before adding replaces the old results instead of appending, so devices
				// from earlier scans do not carry over.
				devices.clear();
				devices.addAll(scanResult);

				adapter.notifyDataSetChanged();
				// An empty result shows the empty view; one or more devices hide it.
				if (scanResult != null && scanResult.size() > 0) {
					showEmptyView(false);
				} else {
					showEmptyView(true);
				}
			}
		});

	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.layout.test_fragment_setting_lan_scan, null);
	}

	private class LanDevAdapter extends BaseAdapter {

		@Override
		public AddDevInfo getItem(int position) {
			return devices.get(position);
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LanDevViewHolder viewHolder = null;
			// View holder pattern: the child views are looked up once when a row is inflated and
			// kept in its tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(context, AppResources.layout.test_item_lan_scan, null);
				viewHolder = new LanDevViewHolder();
				viewHolder.deviceIdText = convertView.findViewById(AppResources.id.tv_physical_id);
				viewHolder.ipText = convertView.findViewById(AppResources.id.tv_ip);
				viewHolder.portText = convertView.findViewById(AppResources.id.tv_port);
				viewHolder.skuText = convertView.findViewById(AppResources.id.tv_sku);
				viewHolder.channelCountText = convertView.findViewById(AppResources.id.tv_channel_count);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (LanDevViewHolder) convertView.getTag();
			}
			AddDevInfo devInfo = getItem(position);

			viewHolder.deviceIdText.setText(devInfo.device_id);
			viewHolder.ipText.setText(devInfo.ip);
			// Port and channel count are ints, so they go through String.valueOf; an int passed to
			// setText would be taken as a string resource id.
			viewHolder.portText.setText(String.valueOf(devInfo.port));
			viewHolder.skuText.setText(devInfo.devModel);
			viewHolder.channelCountText.setText(String.valueOf(devInfo.channel_count));

			return convertView;
		}
	}

	private class LanDevViewHolder {
		TextView deviceIdText;
		TextView ipText;
		TextView portText;
		TextView skuText;
		TextView channelCountText;
	}
}
