/*
 * Shows a live view of one device and lets the user create, rename or delete a preset bound to one
 * trigger device picked from a grid. onCreate reads the device and the add/edit flag from the
 * arguments, while setPresetInfo must supply the edited preset before initView runs in edit mode,
 * because initView reads its name. initFragment loads the trigger list over HTTP into
 * AccessAdaper, and onSaveBtnPressed sends a JSON request through a separate PresetPlayEngine. The
 * engine's events come back through onCmdResult, where success sets RESULT_OK and finishes.
 * Touches on the PTZ arrows post direction commands to the playback engine.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.PresetItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.ScrollableGridView;
import com.cydedex.support.widget.YuvPlayView;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.media.DevicePlayFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PresetEditFragment extends DevicePlayFragment implements View.OnClickListener {
	/**
	 * Argument key for add versus edit mode; the "device_item" key is written inline in both
	 * getInstance and onCreate, so those two must change together.
	 */
	private static final String EXTRA_IS_ADD = "isAdd";

	protected AccessAdaper mGridAdaper;
	protected EditText mEditName;
	protected ScrollableGridView mGridView;
	protected ProgressBar mLoadingBar;
	protected View mTvEmptyTip;

	/**
	 * Preset being edited, set only through setPresetInfo; initView, delete and modify dereference
	 * it whenever mIsAdd is false.
	 */
	protected PresetItem mPresetItem;
	protected DeviceItem mDeviceItem;

	protected boolean mIsAdd;
	protected List<PresetItem> mPresetList;

	// add/modify
	protected PresetPlayEngine mSettingEngine = null;
	/**
	 * Loading dialog shown while an add or modify request is pending; releaseEngine dismisses it.
	 */
	private Dialog mLoadingDlg = null;

	protected View mPtzLeft;
	protected View mPtzRight;

	protected View mBtnDelete;

	/**
	 * Only the device and the mode travel in the arguments bundle; the preset list and edited item
	 * are kept in plain fields set by setPresetInfo.
	 */
	public static PresetEditFragment getInstance(DeviceItem item, boolean isAdd) {
		PresetEditFragment fragment = new PresetEditFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		bundle.putBoolean(EXTRA_IS_ADD, isAdd);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Stores the caller's list reference as given; call this before the view is created when
	 * editing.
	 */
	public void setPresetInfo(List<PresetItem> lst, PresetItem editItem) {
		mPresetList = lst;
		mPresetItem = editItem;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
		mIsAdd = booleanFromArguments(EXTRA_IS_ADD, false);
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		setAutoOrientation(false);
		return inflater.inflate(R.layout.fragment_preset_edit, null);
	}

	@Override
	protected YuvPlayView onGetPlayView(View container) {
		YuvPlayView playerView = (YuvPlayView) container.findViewById(R.id.yuv_player_view);
		return playerView;
	}

	@Override
	protected VideoPlayer createVideoPlayer(Bundle savedState) {
		// Play type 0 is used for the on-screen stream, unlike the one-argument constructor used
		// for save requests, which passes 3.
		DevicePlayer playEngine = new PresetPlayEngine(mDeviceItem, 0);
		return playEngine;
	}

	@Override
	protected void initView(View root, Bundle savedInstanceState) {
		mEditName = (EditText) root.findViewById(R.id.et_preset_name);
		mGridView = (ScrollableGridView) root.findViewById(R.id.access_conatiner);
		mTvEmptyTip = root.findViewById(R.id.tv_access_empty);

		mBtnDelete = root.findViewById(R.id.tv_preset_delete);

		View video = root.findViewById(R.id.video_container);
		mLoadingBar = (ProgressBar) video.findViewById(R.id.player_loading);
		mPtzLeft = video.findViewById(R.id.iv_ptz_left);
		mPtzRight = video.findViewById(R.id.iv_ptz_right);

		mPtzLeft.setOnClickListener(this);
		mPtzRight.setOnClickListener(this);
		// One shared listener instance, so its mCurrCmd tracks both arrows together.
		View.OnTouchListener listener = new OnPtzCtrlListener();
		mPtzLeft.setOnTouchListener(listener);
		mPtzRight.setOnTouchListener(listener);

		// Starts with no data; setTriggerList fills it once the HTTP reply arrives.
		mGridAdaper = new AccessAdaper(mContext, null);
		mGridView.setAdapter(mGridAdaper);

		mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mEditName.setOnEditorActionListener(new UIHelper.HideSoftInputAction());
		mEditName.addTextChangedListener(textWatcher);
		// Add mode hides delete; edit mode pre-fills the current name and enables delete.
		if (mIsAdd) {
			mBtnDelete.setVisibility(View.GONE);

		} else {
			mEditName.setText(mPresetItem.preset_name);

			mBtnDelete.setOnClickListener(this);
			mBtnDelete.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		// The empty tip stays visible until a non-empty trigger list arrives.
		mGridView.setVisibility(View.GONE);
		mTvEmptyTip.setVisibility(View.VISIBLE);

		final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
		DeviceRequest.getTriggers(mDeviceItem, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
            	// The dialog is dismissed before the validity check so it never outlives a
            	// destroyed fragment.
            	dlg.dismiss();
            	if (isFragmentValid()) {
            		if (NetUtil.IsSuccess(result)) {
            			List<TriggerItem> data = null;
            			try {
            				// A missing "data" array throws before data is assigned, so the
            				// finally block passes null; a bad element is skipped alone by the
            				// inner catch, and elements lacking hub_id or device_type come back
            				// null and are dropped.
            				JSONArray jsonArr = jsonObj.getJSONArray("data");
            				data = new ArrayList<TriggerItem>();
            				for (int i = 0; i < jsonArr.length(); i++) {
            					try {
	            					JSONObject obj = jsonArr.getJSONObject(i);
	            					TriggerItem item = TriggerItem.createFromJson(obj);
	            					if (item != null) {
	            						data.add(item);
	            					}
	            				} catch (Exception e) {
	            					e.printStackTrace();
	            				}
            				}

            			} catch (Exception e) {
            				e.printStackTrace();

            			} finally {
            				setTriggerList(data);
            			}
            			
            		} else {
            			// On a failed request the grid stays hidden and only a toast explains why.
            			UIHelper.showToast(mContext, NetUtil.errorDetail(result));
            		}
            	}
            }
        });
	}

	@Override
	public void onStart() {
		super.onStart();
		// Playback restarts on every onStart; onStop stops it and clears timers so the 800 ms
		// retry cannot fire while stopped.
		startPaly();
	}
	
	@Override
	public void onStop() {
		if (getPlayer() != null) {
			getPlayer().stopPlay();
		}
		clearTimer();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases any pending save engine so its callback cannot reach a destroyed fragment.
		releaseEngine();
		super.onDestroy();
	}

	private void startPaly() {
		// Arrows stay disabled and the spinner visible until onCmdResult receives code 1 with ok
		// true.
		DevicePlayer playEngine = (DevicePlayer) getPlayer();
		if (playEngine != null) {
			mPtzLeft.setEnabled(false);
			mPtzRight.setEnabled(false);
			mLoadingBar.setVisibility(View.VISIBLE);

			playEngine.startRealplay(0);
		}
	}

	/**
	 * Non-empty lists replace the adapter data and the grid height is set to fit all rows;
	 * otherwise the empty tip replaces the grid.
	 */
	protected void setTriggerList(List<TriggerItem> lst) {
		if (!Utils.isEmpty(lst)) {
			mGridAdaper.setList(lst);
			mGridAdaper.notifyDataSetChanged();

			mTvEmptyTip.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);

			// mGridView高度
			ViewGroup.LayoutParams layoutParams = mGridView.getLayoutParams();
			layoutParams.height = calcGridViewHeight(lst.size(), mGridView.getNumColumns());
			mGridView.setLayoutParams(layoutParams);

		} else {
			mGridView.setVisibility(View.GONE);
			mTvEmptyTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rows are rounded up: 7 items in 3 columns gives (7+2)/3 = 3 rows, so height = 3 × item
	 * height + 3 × one_dip for the gaps. A non-positive column count, possible before layout,
	 * falls back to 3.
	 */
	private int calcGridViewHeight(int size, int numColumns) {
		int h = 0;
		float dp = 0;
		if (numColumns <= 0){
			numColumns = 3;
		}
		int rows = (size + numColumns - 1) / numColumns;
		
		dp = getDimension(R.dimen.setting_item_height_preset) * rows;
		h = (int) (getDimension(R.dimen.one_dip) * rows + dp);
		return h;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_preset_delete :
			final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
			// Deletes by the stored preset name; success returns RESULT_OK so the caller can
			// refresh, failure shows the network error.
			DeviceRequest.deletePreset(mDeviceItem, mPresetItem.preset_name, new HttpResult.OnCommonListener() {
	            @Override
	            public void onResult(int result) {
	            	dlg.dismiss();
	            	if (!isFragmentValid()) {
	            		return;
	            	}
	            	if (NetUtil.IsSuccess(result)) {
	            		setResult(Activity.RESULT_OK);
	        			finish();

	            	} else {
	        			UIHelper.showToast(mContext, NetUtil.errorDetail(result));
	            	}
	            }
	        });
			break;
			
		default :
			break;
		}
	}

	@Override
	public void onCmdResult(int code, boolean ok, String content) {
		if (isFragmentValid()) {
			switch (code) {
			// Code 1 reports the playback start: on success the arrows are enabled and the spinner
			// hidden; on failure the spinner stays and mPlayTimer retries startPaly after 800 ms,
			// repeating until success or onStop clears the timer.
			case 1 :
				mPtzLeft.setEnabled(ok);
				mPtzRight.setEnabled(ok);
				mLoadingBar.setVisibility(ok ? View.INVISIBLE : View.VISIBLE);
				if (ok) {
					mLoadingBar.setVisibility(View.INVISIBLE);

				} else {
					mLoadingBar.setVisibility(View.VISIBLE);
					postTimer(mPlayTimer, 800L);
				}
				break;

			// Both save results release the save engine first, which also dismisses its loading
			// dialog, before finishing or showing a toast.
			case PresetPlayEngine.CMD_ADD_PRESET :
			case PresetPlayEngine.CMD_MODIFY_PRESET :
				releaseEngine();
				if (ok) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					UIHelper.showToast(mContext, R.string.errcode_default_tip);
				}
				break;

			default :
				break;
			}
		} // isFragmentValid
	}

	/**
	 * Returns true only when a request was actually sent: false for a blank trimmed name, no
	 * selected trigger, edit mode without a preset, or an engine without a play handle.
	 */
	public boolean onSaveBtnPressed() {
		boolean ret = false;
		String name = mEditName.getText().toString().trim();
		TriggerItem item = mGridAdaper.getSelectItem();
		if (!TextUtils.isEmpty(name) && item != null) {
			if (mIsAdd) {
				ret = addNewPreset(name, item);

			} else {
				if (mPresetItem != null) {
					ret = modifyPreset(name, item);
				}
			}
		}
		return ret;
	}

	protected void releaseEngine() {
		if (mSettingEngine != null) {
			mSettingEngine.Uninit();
			mSettingEngine = null;
		}

		if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}

	/**
	 * Each save uses a fresh engine; releasing first leaves at most one request pending. The name
	 * is escaped with JSONObject.quote while trigger_id is inserted between literal quotes, e.g.
	 * name Door and id 3 give {"name":"Door", "bindDevice":"3"}.
	 */
	private boolean addNewPreset(String name, TriggerItem item) {
		releaseEngine();
		mSettingEngine = new PresetPlayEngine(mDeviceItem);
		if (mSettingEngine != null) {
			mSettingEngine.Init(this);
			String json = String.format("{\"name\":%s, \"bindDevice\":\"%s\"}", JSONObject.quote(name), item.trigger_id);
			// On true the reply arrives later through onEventCallback as CMD_ADD_PRESET; on false
			// no dialog is shown and the method reports failure.
			if (mSettingEngine.addPreset(json)) {
				mLoadingDlg = DlgHelper.showLoadingDlg(mContext);
				return true;
			}
		}
		return false;
	}

	private boolean modifyPreset(String name, TriggerItem item) {
		releaseEngine();
		mSettingEngine = new PresetPlayEngine(mDeviceItem);
		if (mSettingEngine != null) {
			mSettingEngine.Init(this);
			// The old name goes in "name" and the edited one in "new_name", so renaming and
			// rebinding happen in one request.
			String json = String.format("{\"name\":%s, \"new_name\":%s, \"bindDevice\":\"%s\"}", 
														JSONObject.quote(mPresetItem.preset_name), JSONObject.quote(name), item.trigger_id);
			if (mSettingEngine.modifyPreset(json)) {
				mLoadingDlg = DlgHelper.showLoadingDlg(mContext);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the command 10 ms later through postTimer; a missing or non-DevicePlayer player throws
	 * inside the try and only prints the stack trace.
	 */
	protected void postDirectionCmd(final int cmd) {
		postTimer(new IntervalTimer.OnTimerListener() {
            @Override
            public void onTimer(int times) {
                try {
                    DevicePlayer playEngine = (DevicePlayer) getPlayer();
                    playEngine.PtzConfig(cmd, 0, 0, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10L);
	}

	/**
	 * Remembers the last command so a held finger sends it once instead of on every move event;
	 * returning true consumes every touch on the arrow.
	 */
	class OnPtzCtrlListener implements View.OnTouchListener {
		private int mCurrCmd = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN :
					int cmd = getCmd(v.getId());
					if (mCurrCmd != cmd) {
						mCurrCmd = cmd;
						postDirectionCmd(cmd);
					}
					v.setPressed(true);
					break;

				case MotionEvent.ACTION_MOVE :
					cmd = getCmd(v.getId());
					if (mCurrCmd != cmd) {
						mCurrCmd = cmd;
						postDirectionCmd(cmd);
					}
					break;

				// Releasing or cancelling resets the state and sends command 0.
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_CANCEL :
					mCurrCmd = 0;
					postDirectionCmd(0);
					v.setPressed(false);
					break;
				}

			} catch (Exception e) {
			}
			return true;
		}
	}

	final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mIsAdd) {
                String name = s.toString().trim();
                TriggerItem item = mGridAdaper.getSelectItem();
            }
        }
    };

    protected void checkSaveBtnEnable(TriggerItem selItem) {
        if (mIsAdd) {
            String name = mEditName.getText().toString().trim();
        }
    }

    // 方向按钮对应的云台命令
    private static int getCmd(int vId) {
		// Unmapped ids return 0, the same value sent when a press ends.
		switch (vId) {
		case R.id.iv_ptz_left :
			return 1;
		case R.id.iv_ptz_right :
			return 2;
		case R.id.iv_ptz_top :
			return 3;
		case R.id.iv_ptz_bottom :
			return 4;
		default :
			return 0;
		}
	}

	/**
	 * A single listener instance reused for every playback retry.
	 */
	final IntervalTimer.OnTimerListener mPlayTimer = new IntervalTimer.OnTimerListener() {
        @Override
        public void onTimer(int timers) {
            startPaly();
        }
    };

	/**
	 * Serves both as the live-view player and as the short-lived save engine; it turns the four
	 * preset ZEventCodes into onCmdResult calls with CMD_ADD_PRESET or CMD_MODIFY_PRESET and
	 * passes every other event to DevicePlayer.
	 */
	static class PresetPlayEngine extends DevicePlayer {
		/**
		 * These values must differ from code 1, which onCmdResult handles as the playback start.
		 */
		public static final int CMD_ADD_PRESET = 43;
		public static final int CMD_MODIFY_PRESET = 44;

		protected static final int CMD_ENGINE_END = 54;

		public PresetPlayEngine(DeviceItem item) {
			this(item, 3);
		}

		public PresetPlayEngine(DeviceItem item, int play_type) {
			super(item, play_type, 0);
		}

		// 添加预置点
		public boolean addPreset(String preset_point) {
			// A handle of -1 means no session, so nothing is sent and false is returned.
			if (mPlayHandle != -1 && mDeviceItem != null) {
				ClientCore.AddPresetPoint(mPlayHandle, preset_point);
				return true;
			}
			return false;
		}

		// 修改预置点
		public boolean modifyPreset(String preset_point) {
			if (mPlayHandle != -1 && mDeviceItem != null) {
				// { "bindDevice":"3","name":"aa","new_name":"bb"}
				ClientCore.ModifyPresetPoint(mPlayHandle, preset_point);
				return true;
			}
			return false;
		}

		@Override
		protected void onEventCallback(ZEventCode code, String content) {
			switch (code) {

			case Z_ADD_PRESET_POINT_OK:
				if (mPlayListener != null) {
					// The "reason" field is forwarded as content on both outcomes; onCmdResult in
					// this fragment does not read it.
					String err = JsonUtils.parseKeyValue(content, "reason");
					mPlayListener.onCmdResult(CMD_ADD_PRESET, true, err);
				}
				break;

			case Z_ADD_PRESET_POINT_FAILED:
				if (mPlayListener != null) {
					String err = JsonUtils.parseKeyValue(content, "reason");
					mPlayListener.onCmdResult(CMD_ADD_PRESET, false, err);
				}
				break;

			case Z_MODIFY_PRESET_POINT_OK:
				if (mPlayListener != null) {
					String err = JsonUtils.parseKeyValue(content, "reason");
					mPlayListener.onCmdResult(CMD_MODIFY_PRESET, true, err);
				}
				break;

			case Z_MODIFY_PRESET_POINT_FAILED:
				if (mPlayListener != null) {
					String err = JsonUtils.parseKeyValue(content, "reason");
					mPlayListener.onCmdResult(CMD_MODIFY_PRESET, false, err);
				}
				break;

			default:
				super.onEventCallback(code, content);
				break;
			}
		}
	}

	/**
	 * Single-choice grid: free triggers can be selected, and used ones only when they are the
	 * trigger already bound to the edited preset.
	 */
	class AccessAdaper extends CommonAdapter<TriggerItem> {
		private TriggerItem mSelectItem = null;
		private ImageLoader mImageLoader = null;

		public AccessAdaper(Context context, List<TriggerItem> lst) {
			super(context, lst, R.layout.item_pivot_preset_access);
			mImageLoader = new ImageLoader();
		}

		public TriggerItem getSelectItem() {
			return mSelectItem;
		}

		@Override
		public void setList(List<TriggerItem> list) {
			super.setList(list);
			// In add mode a lone free trigger is preselected so the user can save without tapping
			// it.
			if (mIsAdd && getCount() == 1) {
				TriggerItem item = (TriggerItem) getItem(0);
				if (mSelectItem == null && !item.isUsed()) {
					mSelectItem = item;
				}
			}
		}

		@Override
		public void bindView(ViewHolder holder, TriggerItem item, TriggerItem prevItem) {
			holder.setText(R.id.tv_access_name, item.device_name);
			mImageLoader.setViewNetImage(NetDef.Url.GetDeviveIcon(item.device_type), (ImageView) holder.getView(R.id.iv_access_icon));

			// Used triggers are shaded unless bound to the edited preset, matching the click rules
			// below.
			if (!item.isUsed()) {
				holder.setVisibility(R.id.item_shading, View.GONE);

			} else {
				if (mPresetItem != null && mPresetItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
					holder.setVisibility(R.id.item_shading, View.GONE);

				} else {
					holder.setVisibility(R.id.item_shading, View.VISIBLE);
				}
			}

			// In edit mode the current binding becomes the selection when its cell is first bound;
			// until then getSelectItem returns null and saving does nothing.
			if (mSelectItem == null) {
				if (mPresetItem == null) {
					holder.setVisibility(R.id.iv_select, View.INVISIBLE);

				} else { 
					if (mPresetItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
						mSelectItem = item;
						holder.setVisibility(R.id.iv_select, View.VISIBLE);
					} else {
						holder.setVisibility(R.id.iv_select, View.INVISIBLE);
					}
				}

			} else {
				if (mSelectItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
					holder.setVisibility(R.id.iv_select, View.VISIBLE);
				} else {
					holder.setVisibility(R.id.iv_select, View.INVISIBLE);
				}
			}

			// The tag carries the row's item to the shared click listener.
			holder.setEnabled(R.id.item_container, true);
			holder.setTag(R.id.item_container, item);
			holder.setOnClickListener(R.id.item_container, onClickListener);
		}

		// 点击选择要绑定的设备
		final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	TriggerItem item = (TriggerItem) v.getTag();
            	// Compares by reference, so tapping the already selected item does nothing; a
            	// successful selection redraws the grid to move the check mark.
            	if (mSelectItem != item) {
            		if (!item.isUsed()) {
            			mSelectItem = item;
	            		checkSaveBtnEnable(mSelectItem);
	        			AccessAdaper.this.notifyDataSetChanged();

            		} else if (mPresetItem != null && 
            					mPresetItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
                			mSelectItem = item;
		            		checkSaveBtnEnable(mSelectItem);
		        			AccessAdaper.this.notifyDataSetChanged();
            		}
            	}
            }
        };

	}

	/**
	 * One bindable device parsed from an element of the "data" array.
	 */
	static class TriggerItem implements Serializable {
		private static final long serialVersionUID = 1L;

		public static final int STATE_OFF = 0;
		public static final int STATE_ON  = 1;

		public final String hub_id; // hub id
		public final int device_type; // 设备类型

		public String device_name; // 设备名称
		public String trigger_id;  // 此设备的trigger id
		/**
		 * Defaults to 0, so an element without "free" counts as used.
		 */
		public int free = 0; 		// 为0表示已被使用

		public TriggerItem(String hub_id, int device_type) {
			this.hub_id = hub_id;
			this.device_type = device_type;
		}

		public boolean isUsed() {
			return free == 0;
		}

		/**
		 * hub_id and device_type are required: if either fails, null is returned. A failure on an
		 * optional field after construction returns a partial item, e.g. "free":"x" makes getInt
		 * throw and leaves free at 0.
		 */
		public static TriggerItem createFromJson(JSONObject jsonObj) {
			TriggerItem item = null;
			try {
				String hub_id = jsonObj.getString("hub_id");
				int device_type = jsonObj.getInt("device_type");
				item = new TriggerItem(hub_id, device_type);

				if (jsonObj.has("device_name")) {
					item.device_name = jsonObj.getString("device_name");
				}

				if (jsonObj.has("trigger_id")) {
					item.trigger_id = jsonObj.getString("trigger_id");
				}

				if (jsonObj.has("free")) {
					item.free = jsonObj.getInt("free");
				}

			} catch (JSONException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return item;
		}
	}
}
