/*
 * Shows a device's live video full screen and lets the user view and edit its detection area,
 * either as a rectangle or as an eight-point polygon. onStart posts message 1 to start the live
 * stream. When the player reports success for event type 16, the handler asks the settings engine
 * for the stored area. The engine's callback posts the returned JSON back to the handler, which
 * parses it and shows the matching editor. Saving sends the edited shape, as fractions of the
 * picture, through the same engine, and its success reply closes the fragment. Handler message
 * codes carry the screen state: 5 and 6 pick the editor, 4 marks a failed load, and 7 a finished
 * save.
 */
package app.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.cropper.CropImageView;
import com.cydedex.support.widget.cropper.CropImageViewEx;
import com.cydedex.support.widget.cropper.CropTouchStatus;
import com.cydedex.support.widget.cropper.Node;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import account.ImageCache;

import app.playback2.PlayerFragment;
import app.util2.AppUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;

public class DetectionAreaFragment extends PlayerFragment implements View.OnClickListener {
    private CropImageView cropImageView;
    private CropImageViewEx cropImageViewEx;
    private YuvImgView playImageView;
    private ImageButton backButton;
    private TextView cancelButton;
    private TextView saveButton;
    private ProgressBar loadingBar;
    private Dialog loadingDialog;

    private DeviceAccSetEngine accSetEngine;
    private DeviceItem targetDevice;
    /**
     * True while the rectangle editor is shown and false for the polygon editor. Messages 5 and 6
     * set it, and onClick reads it to choose which shape Save submits.
     */
    private boolean cropMode = true;
    /**
     * When true, a successful save (message 7) closes the fragment; otherwise message 4 is posted
     * instead. onClick sets it to true before each save.
     */
    private boolean closeOnDone = true;


    /**
     * Stores the device under "device_item"; onCreate reads it back by the same key, so the two
     * keys must match.
     */
    public static DetectionAreaFragment newInstance(DeviceItem item) {
        DetectionAreaFragment fragment = new DetectionAreaFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. Callbacks that post here have their view changes run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:  // 加载视频
                    updateStreamMode();
                    cropImageView.setVisibility(View.INVISIBLE);
                    cropImageViewEx.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    break;
                case 2:// 获取点坐标
                    // Only requests the area. The reply comes back through accSetCallback as type
                    // 28, which posts message 3 with the JSON.
                    accSetEngine.getDetectionArea(0, targetDevice.physical_id);
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    break;
                case 3:   // 绘制侦测区域
                    // The raw JSON string taken from the engine's type 28 reply.
                    String data = (String) msg.obj;
                    handleContent(data);
                    break;
                case 4:    // 数据加载失败
                    cropImageView.setVisibility(View.INVISIBLE);
                    cropImageViewEx.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    break;
                case 5:   // 绘制矩形
                    cropImageView.setVisibility(View.VISIBLE);
                    cropImageViewEx.setVisibility(View.GONE);
                    cropMode = true;
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    break;
                case 6: // 绘制动态不规则图形
                    cropImageView.setVisibility(View.GONE);
                    cropImageViewEx.setVisibility(View.VISIBLE);
                    cropMode = false;
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    break;
                case 7:  // 设置成功
                    if (closeOnDone) {
                        closeFragment();
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                    break;
                case 8: // 隐藏取消和保存按钮
                    cancelButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    break;
                case 9: // 显示取消和保存按钮
                    cancelButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Restarts the stream. onPlayEvent registers it with an 800 ms delay after a failed play
     * event.
     */
    final CountdownTimer.TimerCallback timerListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int key) {
            updateStreamMode();
        }
    };

    @Override
    protected YuvPlayView createPlayView(View rootView) {
        // playImageView holds a still device image, set in initEngine, which is hidden once live
        // playback succeeds.
        YuvPlayView view = rootView.findViewById(R.id.yuv_player_view);
        playImageView = rootView.findViewById(R.id.yuv_play_image);
        return view;
    }

    /*
     *  播放成功后获取点的坐标，失败时重新设置码流
     */
    @Override
    public void onPlayEvent(int type, boolean bSuccess, String szMsg) {
        // Events that arrive while nothing is playing are ignored.
        if (!isPlaying()) return;

        switch (type) {
            case 1:
                // A failure of event type 1 or 16 keeps the spinner visible and runs
                // updateStreamMode again after 800 ms, so each failure schedules another start.
                if (!bSuccess) {
                    loadingBar.setVisibility(View.VISIBLE);
                    addOneShotListener(timerListener, 800);
                }
                break;
            case 16:
                if (bSuccess) {
                    // Success of type 16 swaps the still image for the live picture and moves on
                    // to step 2, fetching the saved area.
                    playImageView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.INVISIBLE);
                    Logger.logDebugMessage("Step 2: 获取点的坐标信息");
                    handler.sendEmptyMessage(2); // 发送获取点坐标的指令
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    addOneShotListener(timerListener, 800);
                }
                break;
        }
    }

    @Override
    protected void initEngine(Bundle args) {
        ImageCache.showDeviceImage(playImageView, targetDevice, 0);
        accSetEngine = new DeviceAccSetEngine(targetDevice.physical_id);
        // 根据设备扩展功能选择回调方式
        if (targetDevice.isExtendValid(24, false)) {
            accSetEngine.setCallbackForType(accSetCallback, 1);
        } else {
            accSetEngine.setCallback(accSetCallback);
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle args) {
        return new DevicePlayer(targetDevice, 0);
    }

    @Override
    public void onDeviceReady() {

    }

    private DeviceAccSetEngine.SetResultCallback accSetCallback = new DeviceAccSetEngine.SetResultCallback() {
        @Override
        public void onSetResult(int type, boolean bSuccess, String szMsg) {
            // Type 28 answers getDetectionArea. Type 27 follows a save: it dismisses the dialog
            // the submit methods open, and its success posts message 7.
            switch (type) {
                case 28:  // 获取坐标
                    if (bSuccess) {
                        Logger.logDebugMessage("Step 3：绘制侦测区域");
                        Message message = new Message();
                        message.what = 3;
                        message.obj = szMsg;
                        handler.sendMessage(message);
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                        handler.sendEmptyMessage(4);
                    }
                    break;
                case 27:
                    // The dialog closes on either outcome. On failure the editor stays open, so
                    // the user can press Save again.
                    if (loadingDialog != null) loadingDialog.dismiss();
                    if (bSuccess) {
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                        handler.sendEmptyMessage(7);
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                    break;
            }
        }
    };

    /*
     * 解析node节点数据
     */
    private Node parseNode(JSONObject pointJson) throws Exception {
        // Values outside 0..1 throw. One bad point therefore fails the whole polygon load, through
        // the catch in applyPolygonPoints.
        float x = Float.parseFloat(pointJson.getString("x"));
        float y = Float.parseFloat(pointJson.getString("y"));
        boolean isLegalData = isInUnitRange(x) && isInUnitRange(y);
        if (!isLegalData) {
            throw new Exception("数据异常");
        }
        return new Node(x, y);
    }

    /**
     * An inclusive check used for positions: both 0 and 1 pass.
     */
    private boolean isInUnitRange(float num) {
        return num >= 0 && num <= 1;
    }

    /**
     * Width and height must be strictly positive: 0 fails and 1 passes, so an empty rectangle is
     * rejected.
     */
    private boolean isPositiveUnitRange(float num) {
        return num > 0 && num <= 1;
    }

    private void applyDetectionArea(JSONObject type0) {
        try {
            // All four values are fractions of the picture size, the same scale that
            // submitCropRect sends.
            float x = Float.parseFloat(type0.getString("x"));
            float y = Float.parseFloat(type0.getString("y"));
            float width = Float.parseFloat(type0.getString("width"));
            float height = Float.parseFloat(type0.getString("height"));
            if (x < 0) {
                x = 0;
            }
            if (x < 0) {
                handler.sendEmptyMessage(4);
                return;
            }
            // Example: x=0.1, y=0.2, width=0.5, height=0. The height fails isPositiveUnitRange, so
            // the stored rectangle is not applied, yet message 5 still opens the rectangle editor
            // with its current rectangle.
            boolean isInRange = isInUnitRange(x) && isInUnitRange(y) && isPositiveUnitRange(width) && isPositiveUnitRange(height);
            if (isInRange) {
                cropImageView.setDetectionAera(x, y, width, height);
            }
            handler.sendEmptyMessage(5);
        } catch (Exception e) {
            // A missing key or non-numeric text ends up here and shows the failed-load state.
            e.printStackTrace();
            handler.sendEmptyMessage(4);
        }
    }

    private void applyPolygonPoints(JSONObject type1) {
        try {
            // Exactly eight points, point0 to point7, are read. A missing key throws JSONException
            // and a bad value throws from parseNode; both end in message 4.
            final int pointCount = 8;
            List<Node> nodes = new ArrayList<>(pointCount);
            for (int i = 0; i < pointCount; i++) {
                Node node = parseNode(type1.getJSONObject("point" + i));
                nodes.add(node);
            }

            if (nodes.get(0).x < 0) {
                handler.sendEmptyMessage(4);
                return;
            }

            // The nodes are handed to the polygon editor before message 6 makes it visible.
            cropImageViewEx.updateDatas(nodes);
            handler.sendEmptyMessage(6);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(4);
        }
    }

    /*
     * 处理点的坐标
     */
    private void handleContent(String content) {
        Logger.logDebugMessage("content = " + content);
        try {
            // Only data_type 1 selects the polygon. A missing field or any other value falls
            // through to the rectangle. For example, {"data_type":1,"point0":...} goes to
            // applyPolygonPoints, while {"x":"0.1",...} goes to applyDetectionArea.
            JSONObject rootObj = new JSONObject(content);
            if (rootObj.has("data_type")) {
                int dataType = rootObj.getInt("data_type");
                if (dataType == 1) {
                    applyPolygonPoints(rootObj);
                    return;
                }
            }
            applyDetectionArea(rootObj);
        } catch (JSONException e) {
            // Malformed JSON is only logged. No message is posted, so the views stay as message 2
            // left them.
            e.printStackTrace();
        }
    }

    /**
     * Shared by both editors, so buttons hide and return the same way in either mode.
     */
    private CropTouchStatus touchStatus = new CropTouchStatus() {
        @Override
        public void onTouchDown() {
            // Cancel and Save are hidden while the user drags a shape.
            handler.sendEmptyMessage(8);// 隐藏设置按钮
        }

        @Override
        public void onTouchUp() {
            // Removing any pending message 9 first means each release restarts the wait, so the
            // buttons return 2 seconds after the last touch ends.
            handler.removeMessages(9);
            handler.sendEmptyMessageDelayed(9, 2000);// 显示设置按钮
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initEngine and createPlayer both depend on the targetDevice set here from newInstance's
        // arguments.
        targetDevice = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        setAutoRotate(false);
        return inflater.inflate(R.layout.fragment_zong_detection_live, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebugMessage("Step 1：加载视频");
        // Every start, including a return from the background, begins again at step 1, because
        // onStop stops playback.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onStop() {
        // The player is stopped and the session released before the superclass stop runs.
        if (getPlayer() != null) getPlayer().stopPlay();
        releaseSession();
        super.onStop();
    }

    @Override
    protected void bindViews() {
        backButton = (ImageButton) findView(R.id.button_back);
        cancelButton = (TextView) findView(R.id.tv_cancel);
        saveButton = (TextView) findView(R.id.tv_save);
        loadingBar = (ProgressBar) findView(R.id.player_loading);
        cropImageView = (CropImageView) findView(R.id.crop_image_view);
        cropImageViewEx = (CropImageViewEx) findView(R.id.crop_image_view_ex);
        // Both editors get full-screen mode and the same touch callback, since either can become
        // the visible one.
        cropImageView.setFullScreen(true);
        cropImageViewEx.setFullScreen(true);
        cropImageView.setTouchStatus(touchStatus);
        cropImageViewEx.setTouchStatus(touchStatus);
        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // Back and Cancel both close without saving.
        if (i == R.id.button_back || i == R.id.tv_cancel) {
            closeFragment();
        } else if (i == R.id.tv_save) {
            closeOnDone = true;
            if (cropMode) {
                submitCropRect();
            } else {
                submitPoints();
            }

        }
    }

    /*
     * 提交矩形数据
     */
    private void submitCropRect() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext()); //等待提示
        // The crop comes back in picture pixels and is divided by the picture size. Example:
        // pos={100,50,400,300} and getPicSize={800,600} give x=0.125, y≈0.083, width=0.5 and
        // height=0.5.
        float[] pos = cropImageView.getCroppedImageScale();
        if (null != pos) {
            Logger.logDebugMessage("sacel x = " + pos[0] + ", y = " + pos[1] + ", w = " + pos[2] + ", h = " + pos[3]);
            int[] maxSizes = cropImageView.getPicSize();
            float x = pos[0] / maxSizes[0];
            float y = pos[1] / maxSizes[1];
            float width = pos[2] / maxSizes[0];
            float height = pos[3] / maxSizes[1];
            Logger.logDebugMessage("x = " + x + ", y = " + y + ", width = " + width + ", height = " + height);
            accSetEngine.setDetectionArea(x, y, width, height, 0, "");
        } else {
            // No engine request was sent, so no reply will dismiss the dialog; it is closed here
            // instead.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            AppUtils.showShortToastRes(R.string.operate_failed);
        }
    }

    private void submitPoints() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext()); //等待提示
        // The JSON built below mirrors what applyPolygonPoints reads: data_type 1 plus point0 to
        // pointN, each with x and y, where N comes from the node count.
        List<Node> nodes = cropImageViewEx.getNodes();
        if (nodes != null) {
            JSONObject rootObject = new JSONObject();
            try {
                rootObject.put("data_type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                JSONObject object = new JSONObject();
                try {
                    object.put("x", node.x);
                    object.put("y", node.y);
                    rootObject.put("point" + i, object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The loading dialog opened above stays up until accSetCallback dismisses it.
            accSetEngine.sendRawOperation(rootObject.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The engine is destroyed and cleared once, so a repeated destroy skips it.
        if (this.accSetEngine != null) {
            accSetEngine.destroy();
            this.accSetEngine = null;
        }
        if (this.loadingDialog != null && loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
        if (this.handler != null) {
            // Dropping pending messages, such as a delayed 9, keeps them from running against
            // views that no longer exist.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    @Override
    public boolean handleBack() {
        // Returning true after closing marks the back press as handled here.
        closeFragment();
        return true;
    }

    private void updateStreamMode() {
        // Does nothing before a player exists. Otherwise it starts live on stream 2 or 1,
        // according to extension flag 24.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            // 根据设备扩展功能选择码流
            if (targetDevice.isExtendValid(24, false)) {
                player.startLive(2);
            } else {
                player.startLive(1);
            }
        }
    }
}
