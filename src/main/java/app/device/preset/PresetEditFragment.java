/*
 * Lets the user add or edit a named preset for a device and bind it to one accessory, while a live
 * stream and direction pads that send ptzControl calls are shown. onCreate reads the device, the
 * mode and the preset from the arguments. initViews wires the views and the adapter,
 * loadAccessList fetches the accessory list into the grid through showAccessList, and onStart
 * starts live play. Saving calls addPreset or updatePreset, which create one of two engines; the
 * engine callback then releases the engines, posts an event through NavigationHelper and goes
 * back. Deleting goes through DeviceApi instead, and mDialog holds the loading dialog shared by
 * these flows.
 */
package app.device.preset;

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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.widget.ScrollableGridView;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.view.CameraPlayView;

import account.ImageCache;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.playback2.PlayerFragment;
import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides PlayerFragment hooks for the player, the views and the list loading; onClick serves
 * the delete, cancel and save buttons.
 */
public class PresetEditFragment extends PlayerFragment implements View.OnClickListener
{
	/**
	 * Loading dialog of the request in flight. releaseEngines dismisses it and clears it, while
	 * the delete result only dismisses it.
	 */
	private Dialog mDialog;
	private TextView title;
	private TextView mCancelView;
	private TextView mSaveView;
	private EditText mPresetEdit;
	private ImageView mLeftView;// 相机活动方向按钮
	private ImageView mTopView;// 相机活动方向按钮
	private ImageView mRightView;// 相机活动方向按钮
	private ImageView mBottomView;// 相机活动方向按钮
	private ScrollableGridView grid_access;
	private View tv_empty;
	private View tv_delete;
	private ProgressBar mLoadingBar;// 加载进度条

	/**
	 * At most one of the two engines exists at a time, because addPreset and updatePreset call
	 * releaseEngines before creating one.
	 */
	private DeviceLanSetEngine mPresetEngine = null;
	private DeviceAccSetEngine mPivotEngine = null;

	private DeviceItem mDeviceItem;
	/**
	 * In edit mode mPresetItem must be non-null, since initViews reads its preset_name.
	 */
	private boolean isAddMode;
	private PresetItem mPresetItem;

	/**
	 * Still image shown until a successful stream event hides it; loadAccessList fills it with the
	 * device image.
	 */
	private YuvImgView mYuvImageView = null;// 预览显示/关闭状态下显示的图片
	private AccessAdapter mAdapter;

	/**
	 * Receives results from the LAN engine created by addPreset or updatePreset.
	 */
	private DeviceLanSetEngine.LanSetResultCallback mPresetlistener = new DeviceLanSetEngine.LanSetResultCallback()
	{
		@Override
		public void onLanSetResult(int seq, boolean res, String dev)
		{
			if (!isFragmentAlive())
				return;
			// Results with other sequence numbers are ignored, so they neither close the dialog
			// nor leave the page.
			if (seq != 22 && seq != 23)
				return;

			// 销毁引擎
			releaseEngines();

			if (res)
			{
				// On success, EventMessage 210 goes to the player before this page closes; on
				// failure the page stays open and the user can retry.
				NavigationHelper.openPlayer(new EventMessage(210));

				goBack();
			}
			else
			{
				AppUtils.showShortToastRes(R.string.errcode_default_tip);
			}
		}

	};

	/**
	 * Same flow as mPresetlistener for the accessory engine, but it accepts only sequence numbers
	 * 24 and 25.
	 */
	private DeviceAccSetEngine.SetResultCallback mPivotListener = new DeviceAccSetEngine.SetResultCallback()
	{
		@Override
		public void onSetResult(int seq, boolean res, String dev)
		{
			if (!isFragmentAlive())
				return;
			if (seq != 24 && seq != 25)
				return;

			// 销毁引擎
			releaseEngines();

			if (res)
			{
				NavigationHelper.openPlayer(new EventMessage(210));

				goBack();
			}
			else
			{
				AppUtils.showShortToastRes(R.string.errcode_default_tip);
			}
		}
	};

	private TextWatcher mPresetEditWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Only add mode reacts. Save needs a non-empty trimmed name and a selected accessory,
			// so a name of three spaces trims to "" and keeps Save disabled.
			if (isAddMode)
			{
				String name = s.toString().trim();
				AccessItem2 accessItem = mAdapter.getSelectedItem();
				mSaveView.setEnabled(!TextUtils.isEmpty(name) && accessItem != null);
			}
		}
	};

	/**
	 * Fired after a failed stream event. It restarts live play, which can fail again and schedule
	 * the timer again, so this forms a retry loop with a delay of 800 until the stream succeeds.
	 */
	final CountdownTimer.TimerCallback streamTimer = new CountdownTimer.TimerCallback()
	{
		@Override
		public void onTimer(int id)
		{
			resetPlayerState();
		}
	};

	/**
	 * One shared instance serves all four direction pads and derives the direction from the
	 * touched view's id.
	 */
	class PresetTouchListener implements View.OnTouchListener
	{

		public PresetTouchListener()
		{
		}

		@Override
		public boolean onTouch(View view, MotionEvent ev)
		{
			try
			{
				// DOWN and every MOVE send the pad's direction, so the command repeats while the
				// finger is down. UP or CANCEL send 0 and clear the pressed look.
				switch (ev.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						sendPtzCommand(directionFromViewId(view.getId()));
						view.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						sendPtzCommand(directionFromViewId(view.getId()));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						sendPtzCommand(0);
						view.setPressed(false);
						break;
				}
			}
			catch (Exception e)
			{
			}
			// Returns true even when a step threw, so the view keeps receiving the rest of the
			// gesture.
			return true;
		}

	}

	@Override
	protected YuvPlayView createPlayView(View rootView)
	{
		// Returns the live view to the parent and keeps the still image view for the device
		// picture and the stream-state toggling.
		YuvPlayView playView = rootView.findViewById(R.id.yuv_player_view);

		mYuvImageView = rootView.findViewById(R.id.yuv_play_image);

		return playView;
	}

	protected void sendPtzCommand(final int dir)
	{

		// The player call is deferred through a one-shot timer with a delay of 10. Any failure
		// inside, such as a null player, is caught and printed.
		addOneShotListener(new CountdownTimer.TimerCallback()
		{

			@Override
			public void onTimer(int id)
			{
				try
				{
					DevicePlayer player = (DevicePlayer) getPlayer();
					player.ptzControl(dir, 0, 0, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 10L);

	}

	/**
	 * 消毁掉所有引擎
	 */
	protected void releaseEngines()
	{
		// 销毁引擎
		if (mPresetEngine != null)
		{
			mPresetEngine.destroy();
			mPresetEngine = null;
		}

		if (mPivotEngine != null)
		{
			mPivotEngine.destroy();
			mPivotEngine = null;
		}

		// Dismissing here is how the engine callbacks end the loading state before they toast or
		// leave.
		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
			mDialog = null;
		}

	}

	public static PresetEditFragment newInstance(DeviceItem item, boolean isAdd, PresetItem presetItem)
	{
		PresetEditFragment fragment = new PresetEditFragment();

		Bundle args = new Bundle();
		// These keys must match the ones read in onCreate; with isAdd false, presetItem must not
		// be null.
		args.putSerializable("device_item", item);
		args.putBoolean("extra_is_add", isAdd);
		args.putSerializable("extra_edit_preset_item", presetItem);

		fragment.setArguments(args);
		return fragment;
	}

	private int calcGridHeight(int count, int nColumn)
	{
		// A non-positive column count falls back to 3.
		if (nColumn <= 0)
			nColumn = 3;

		// Rounds the row count up. For example, 7 items in 3 columns gives (7 + 2) / 3 = 3 rows,
		// so the height is 3 item heights plus 3 one-dip gaps.
		int nRows = (count + nColumn - 1) / nColumn;
		int nHeight = (int) (getDimension(R.dimen.setting_item_height_preset) * nRows + getDimension(R.dimen.one_dip) * nRows);

		return nHeight;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
		isAddMode = booleanFromArguments("extra_is_add", false);
		mPresetItem = (PresetItem) serializeFromArguments("extra_edit_preset_item");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Starts live play each time the page becomes visible; onStop stops it and releases the
		// session.
		resetPlayerState();
	}

	@Override
	public void onStop()
	{
		if (getPlayer() != null)
		{
			getPlayer().stopPlay();
		}
		releaseSession();
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Destroys any pending engine and closes its dialog.
		releaseEngines();
		super.onDestroy();
	}

	/**
	 * Maps left to 1, top to 3, right to 2 and bottom to 4. Any other id gives 0, the same value
	 * the touch listener sends on release.
	 */
	private static int directionFromViewId(int viewId)
	{
		if (viewId == R.id.iv_direction_left)
			return 1;
		if (viewId == R.id.iv_direction_top)
			return 3;
		if (viewId == R.id.iv_direction_right)
			return 2;
		if (viewId == R.id.iv_direction_bottom)
			return 4;
		return 0;
	}

	private void resetPlayerState()
	{

		// Does nothing without a player. Otherwise it disables the left and right pads and shows
		// the loader until onPlayEvent reports the stream state.
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null)
		{
			mLeftView.setEnabled(false);
			mRightView.setEnabled(false);
			mLoadingBar.setVisibility(View.VISIBLE);

			player.startLive(0);
		}
	}

	@Override
	protected void loadAccessList(Bundle savedState)
	{
		// The empty placeholder is shown while the request runs.
		title.setText(R.string.title_devset_pivot_preset_edit);
		grid_access.setVisibility(View.GONE);
		tv_empty.setVisibility(View.VISIBLE);
		Dialog dialog = DialogUtils.showDefaultLoadingDialog(mActivity);
		DeviceApi.getPresetTriggers(mDeviceItem, new HttpRequestManager.OnHttpResultListener()
		{

			@Override
			public void onHttpResult(int result, JSONObject response)
			{
				// The dialog is dismissed before the liveness check, so it closes even when the
				// page is gone.
				dialog.dismiss();
				if (!isFragmentAlive())
					return;
				// On a failed request the function returns without calling showAccessList, so the
				// empty placeholder stays.
				if (!ErrorCodes.isSuccess(result))
				{
					AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
					return;
				}

				List<AccessItem2> items = new ArrayList<AccessItem2>();
				try
				{
					JSONArray array = response.getJSONArray("data");
					final int count = array.length();
					for (int i = 0; i < count; i++)
					{
						// A try around each entry skips one malformed entry instead of losing the
						// whole list; entries that createFromJson returns as null are skipped too.
						try
						{
							JSONObject object = array.getJSONObject(i);
							AccessItem2 item = AccessItem2.createFromJson(object);
							if (item != null)
								items.add(item);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs even if "data" is missing or not an array; the list is then empty and
					// the empty placeholder is shown.
					showAccessList(items);
				}
			}
		});
		ImageCache.showDeviceImage(mYuvImageView, mDeviceItem, getPlayerPackage());
	}

	/**
	 * 显示关联设备列表
	 */
	protected void showAccessList(List<AccessItem2> items)
	{
		if (!CommonUtils.isListEmpty(items))
		{
			mAdapter.setItems(items);
			mAdapter.notifyDataSetChanged();
			tv_empty.setVisibility(View.GONE);
			grid_access.setVisibility(View.VISIBLE);
			// The grid height is set from the row count through calcGridHeight.
			ViewGroup.LayoutParams b = grid_access.getLayoutParams();
			b.height = calcGridHeight(items.size(), grid_access.getNumColumns());
			grid_access.setLayoutParams(b);
		}
		else
		{
			grid_access.setVisibility(View.GONE);
			tv_empty.setVisibility(View.VISIBLE);
		}
		// setItems may have auto-selected the only item, so Save is evaluated again here.
		if (isAddMode)
			mSaveView.setEnabled(!TextUtils.isEmpty(mPresetEdit.getText().toString().trim()) && mAdapter.getSelectedItem() != null);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.tv_preset_delete)
		{
			// The dialog field is shared with the engine flows. The result callback dismisses it
			// without clearing the field.
			mDialog = DialogUtils.showDefaultLoadingDialog(mActivity);
			// 调用接口
			DeviceApi.deletePreset(mDeviceItem, mPresetItem.preset_name, new MomentCallbacks.ResultListener()
			{

				@Override
				public void onResult(int result)
				{
					if (mDialog != null)
						mDialog.dismiss();
					if (ErrorCodes.isSuccess(result))
					{
						// EventMessage 211 with the deleted preset is posted even when the page is
						// no longer alive; only goBack needs a live page.
						NavigationHelper.openPlayer(new EventMessage(211, mPresetItem));

						if (isFragmentAlive())
							goBack();
					}
					else if (isFragmentAlive())
					{
						AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
					}
				}
			});
		}
		else if (v.getId() == R.id.text_left)
		{
			goBack();
		}
		else if (v.getId() == R.id.text_right)
		{
			// Both modes require a trimmed name and a selected accessory; edit mode also needs
			// mPresetItem.
			String name = mPresetEdit.getText().toString().trim();
			AccessItem2 accessItem = mAdapter.getSelectedItem();
			if (TextUtils.isEmpty(name) || accessItem == null)
			{
				return;
			}
			if (isAddMode)
			{
				addPreset(name, accessItem);
			}
			else
			{
				if (mPresetItem != null)
				{
					updatePreset(name, accessItem);
				}
			}
		}

	}

	/**
	 * Called by the adapter when its selection changes; in edit mode it leaves Save untouched.
	 */
	protected void updateSaveButton(AccessItem2 item)
	{
		if (isAddMode)
		{
			String name = mPresetEdit.getText().toString().trim();
			mSaveView.setEnabled(!TextUtils.isEmpty(name) && item != null);
		}

	}

	@Override
	public void onPlayEvent(int event, boolean resultOrState, String msg)
	{
		if (!isFragmentAlive())
			return;

		switch (event)
		{
			// A successful event 1 is ignored. A failed one falls through into the event 16
			// handling with resultOrState false.
			case 1:
				if (resultOrState)
				{
					return;
				}
				// 失败时按下面的方式处理
			case 16:

				// 启用左右方向按钮
				mLeftView.setEnabled(resultOrState);
				mRightView.setEnabled(resultOrState);

				// 控制视频显示区域体现
				if (resultOrState)
				{
					// The stream is up, so the still image and the loader are hidden.
					mYuvImageView.setVisibility(View.GONE);
					mLoadingBar.setVisibility(View.INVISIBLE);
				}
				else
				{
					mLoadingBar.setVisibility(View.VISIBLE);
					// On failure the loader stays visible and streamTimer schedules a restart of
					// live play.
					addOneShotListener(streamTimer, 800L);
				}

				break;
		}
	}

	@Override
	protected VideoPlayer createPlayer(Bundle savedInstanceState)
	{
		return new DevicePlayer(mDeviceItem, 0);
	}

	@Override
	public void onDeviceReady()
	{
	}

	private boolean addPreset(final String presetName, final AccessItem2 accessItem)
	{
		releaseEngines();
		// When isExtendValid(5, true) holds, the accessory engine is used; otherwise the LAN
		// engine gets a JSON request.
		if (mDeviceItem.isExtendValid(5, true))
		{
			mPivotEngine = new DeviceAccSetEngine(mDeviceItem.physical_id);
			mPivotEngine.setCallback(mPivotListener);
			mPivotEngine.addPreset(accessItem.trigger_id, presetName);
			mDialog = DialogUtils.showDefaultLoadingDialog(mActivity);
			return true;
		}
		mPresetEngine = new DeviceLanSetEngine(mDeviceItem.physical_id);
		mPresetEngine.setCallback(mPresetlistener);
		JSONObject item = new JSONObject();
		try
		{
			// For a name "Door" the request is {"name":"Door","bindDevice":trigger_id}.
			item.put("name", presetName);
			item.put("bindDevice", accessItem.trigger_id);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// The dialog is shown only if the engine accepts the request. On false the method returns
		// false with no dialog or message, and the engine stays until the next releaseEngines.
		if (mPresetEngine.addPresetPoint(item.toString()))
		{
			mDialog = DialogUtils.showDefaultLoadingDialog(mActivity);
			return true;
		}

		return false;
	}

	private boolean updatePreset(final String presetName, final AccessItem2 accessItem)
	{
		releaseEngines();
		if (mDeviceItem.isExtendValid(5, true))
		{
			mPivotEngine = new DeviceAccSetEngine(mDeviceItem.physical_id);
			mPivotEngine.setCallback(mPivotListener);
			// 和局域网不一样，第二个参数传旧的名称，第三个参数传新的名称
			mPivotEngine.renamePreset(accessItem.trigger_id, mPresetItem.preset_name, presetName);
			mDialog = DialogUtils.showDefaultLoadingDialog(mActivity);
			return true;
		}
		mPresetEngine = new DeviceLanSetEngine(mDeviceItem.physical_id);
		mPresetEngine.setCallback(mPresetlistener);
		JSONObject item = new JSONObject();
		try
		{
			// The old name comes from mPresetItem. Renaming "Door" to "Gate" sends
			// {"name":"Door","new_name":"Gate","bindDevice":trigger_id}.
			item.put("name", mPresetItem.preset_name);
			item.put("new_name", presetName);
			item.put("bindDevice", accessItem.trigger_id);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (mPresetEngine.modifyPresetPoint(item.toString()))
		{
			mDialog = DialogUtils.showDefaultLoadingDialog(mActivity);
			return true;
		}

		return false;
	}

	private void updateDirectionVisibility()
	{
		// Without ptz support all pads are hidden; the special ptz type shows only left and right;
		// otherwise all four are shown.
		if (CameraPlayView.isSupportPtz(mDeviceItem))
		{
			if (CameraPlayView.isSpecialPtzType(mDeviceItem))
			{
				mLeftView.setVisibility(View.VISIBLE);
				mTopView.setVisibility(View.GONE);
				mRightView.setVisibility(View.VISIBLE);
				mBottomView.setVisibility(View.GONE);
			}
			else
			{
				mLeftView.setVisibility(View.VISIBLE);
				mTopView.setVisibility(View.VISIBLE);
				mRightView.setVisibility(View.VISIBLE);
				mBottomView.setVisibility(View.VISIBLE);

			}
		}
		else
		{
			mLeftView.setVisibility(View.GONE);
			mTopView.setVisibility(View.GONE);
			mRightView.setVisibility(View.GONE);
			mBottomView.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean showsTitleBar()
	{
		return false;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_preset_edit, null);
	}

	@Override
	protected void initViews()
	{
		// the page has its own bar: the host's action bar, which initToolbar has just shown, is hidden
		if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity
				&& ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar() != null)
			((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
		// The direction pads and the loader are looked up inside the video container.
		title = (TextView) findView(R.id.text_title);
		mCancelView = (TextView) findView(R.id.text_left);
		mSaveView = (TextView) findView(R.id.text_right);
		mPresetEdit = (EditText) findView(R.id.et_preset_name);
		grid_access = (ScrollableGridView) findView(R.id.access_conatiner);
		tv_empty = findView(R.id.tv_access_empty);
		tv_delete = findView(R.id.tv_preset_delete);

		View controlContainer = findView(R.id.video_container);
		mLoadingBar = controlContainer.findViewById(R.id.player_loading);

		mLeftView = controlContainer.findViewById(R.id.iv_direction_left);
		mTopView = controlContainer.findViewById(R.id.iv_direction_top);
		mRightView = controlContainer.findViewById(R.id.iv_direction_right);
		mBottomView = controlContainer.findViewById(R.id.iv_direction_bottom);
		// Needs all views found above, since it attaches listeners to each of them.
		bindListeners();

		if (isAddMode)
		{
			tv_delete.setVisibility(View.GONE);
		}
		else
		{
			// In edit mode the current name is prefilled and the delete button is shown.
			mPresetEdit.setText(mPresetItem.preset_name);
			tv_delete.setVisibility(View.VISIBLE);
		}
		updateDirectionVisibility();
		// The adapter starts without items; showAccessList fills it after the request returns.
		mAdapter = new AccessAdapter(mActivity, null);
		grid_access.setAdapter(mAdapter);

		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mPresetEdit.setOnEditorActionListener(new AppUtils.HideKeyboardOnDoneListener());
		// Attached after the prefill, so setting the text here does not run the watcher.
		mPresetEdit.addTextChangedListener(mPresetEditWatcher);
	}

	/**
	 * 绑定监听器
	 */
	private void bindListeners()
	{
		PresetTouchListener listener = new PresetTouchListener();
		// One touch listener handles all pads; click listeners go to onClick.
		mLeftView.setOnTouchListener(listener);
		mTopView.setOnTouchListener(listener);
		mRightView.setOnTouchListener(listener);
		mBottomView.setOnTouchListener(listener);

		mLeftView.setOnClickListener(this);
		mTopView.setOnClickListener(this);
		mRightView.setOnClickListener(this);
		mBottomView.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
		mCancelView.setOnClickListener(this);
		mSaveView.setOnClickListener(this);
	}

	/**
	 * Keeps a single selected accessory for the grid and reports selection changes to
	 * updateSaveButton.
	 */
	private class AccessAdapter extends InflatingListAdapter
	{
		final View.OnClickListener itemClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AccessItem2 accessItem = (AccessItem2) v.getTag();
				if (AccessAdapter.this.selectedItem != accessItem)
				{
					// A free accessory can always be selected; a used one can be selected only if
					// it is the one already bound to the edited preset.
					if (!accessItem.isUsed())
					{
						AccessAdapter.this.selectedItem = accessItem;
						getOuter().updateSaveButton(AccessAdapter.this.selectedItem);
						AccessAdapter.this.notifyDataSetChanged();
						return;
					}

					if (mPresetItem != null)
					{
						if (mPresetItem.trigger_id.equalsIgnoreCase(accessItem.trigger_id))
						{
							AccessAdapter.this.selectedItem = accessItem;
							getOuter().updateSaveButton(AccessAdapter.this.selectedItem);
							AccessAdapter.this.notifyDataSetChanged();
						}
					}
				}
			}
		};
		/**
		 * Stays null until the user picks an item, setItems picks the only free item in add mode,
		 * or renderItem adopts the edited preset's accessory.
		 */
		private AccessItem2 selectedItem = null;

		public AccessAdapter(Context context, List<?> items)
		{
			super(context, items, R.layout.item_pivot_preset_access);
		}

		@Override
		public void setItems(List list)
		{
			super.setItems(list);
			// In add mode a single free accessory is preselected, so the user only has to type a
			// name.
			if (isAddMode && getCount() == 1)
			{
				AccessItem2 accessItem = (AccessItem2) getItem(0);
				if (selectedItem == null && !accessItem.isUsed())
					selectedItem = accessItem;
			}
		}

		@Override
		public void bindView(ViewFinder holder, Object item, Object position)
		{
			renderItem(holder, (AccessItem2) item, (AccessItem2) position);
		}

		public void renderItem(ViewFinder finder, AccessItem2 item, AccessItem2 position)
		{
			finder.setTextAt(R.id.tv_access_name, item.device_name);
			String url = UrlConfig.iconUrlById(item.device_type);
			url = UrlUtils.buildUrlWithToken(url);

			SimpleDraweeView icon = (SimpleDraweeView) finder.findView(R.id.iv_access_icon);
			ImageLoader.setViewImage(url, icon);

			// A shade covers used accessories, except the one bound to the edited preset.
			if (!item.isUsed())
			{
				finder.setVisibilityAt(R.id.item_shading, View.GONE);

			}
			else if (mPresetItem != null && mPresetItem.trigger_id.equalsIgnoreCase(item.trigger_id))
			{
				finder.setVisibilityAt(R.id.item_shading, View.GONE);
			}
			else
			{
				finder.setVisibilityAt(R.id.item_shading, View.VISIBLE);
			}

			// With no selection yet, binding adopts the item whose trigger_id matches the edited
			// preset, so the selection appears once that item is rendered.
			if (selectedItem == null)
			{
				if (mPresetItem == null)
				{
					finder.setVisibilityAt(R.id.iv_select, View.INVISIBLE);
				}
				else if (mPresetItem.trigger_id.equalsIgnoreCase(item.trigger_id))
				{
					selectedItem = item;
					finder.setVisibilityAt(R.id.iv_select, View.VISIBLE);
				}
				else
				{
					finder.setVisibilityAt(R.id.iv_select, View.INVISIBLE);
				}
			}
			else
			{
				if (selectedItem.trigger_id.equalsIgnoreCase(item.trigger_id))
					finder.setVisibilityAt(R.id.iv_select, View.VISIBLE);
				else
					finder.setVisibilityAt(R.id.iv_select, View.INVISIBLE);
			}

			finder.setEnabledAt(R.id.item_container, true);
			// The item is stored as the tag so that itemClickListener can read it back.
			finder.setTagAt(R.id.item_container, item);
			finder.setOnClickListenerAt(R.id.item_container, itemClickListener);
		}

		public AccessItem2 getSelectedItem()
		{
			return selectedItem;
		}

		PresetEditFragment getOuter()
		{
			return PresetEditFragment.this;
		}
	}

	private static class AccessItem2 implements Serializable
	{
		public static final int STATE_OFF = 0;
		public static final int STATE_ON = 1;

		private static final long serialVersionUID = 1L;

		/**
		 * hub的id号
		 */
		public final String hub_id;

		/**
		 * A missing "free" key keeps the default of 0, which isUsed treats as used.
		 */
		public int free = 0;

		/**
		 * device_name : 设备名字
		 */
		public String device_name;

		/**
		 * 关联设备的id号
		 */
		public String trigger_id;

		/**
		 * 设备类型
		 */
		public final int device_type;

		public AccessItem2(String hubid, int type)
		{
			hub_id = hubid;
			device_type = type;
		}

		/**
		 * Returns null when hub_id or device_type is missing. A later failure returns the item
		 * with only the fields read so far.
		 */
		public static AccessItem2 createFromJson(JSONObject object)
		{

			AccessItem2 item = null;
			try
			{
				String hubId = object.getString("hub_id");
				int type = object.getInt("device_type");
				item = new AccessItem2(hubId, type);
				if (object.has("device_name"))
					item.device_name = object.getString("device_name");
				if (object.has("trigger_id"))
					item.trigger_id = object.getString("trigger_id");
				if (object.has("free"))
					item.free = object.getInt("free");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return item;
		}

		public boolean isUsed()
		{
			return free == 0;
		}
	}

}
