/*
 * Camera scanner screen that feeds decoded codes into the add-device flow of its base class.
 * initViews sets up the title, the tips pager, the manual-input button and CameraManager. onResume
 * opens the camera at once when the surface already exists; otherwise it registers
 * surfaceCallback, whose first surfaceCreated works out the viewfinder offset and opens the camera
 * then. Opening the camera creates a CaptureHandler, which calls back into onBarcodeScanned; that
 * plays a beep and a vibration before the base class handles the text. onPause and onDestroyView
 * quit the handler and close the camera, and the base class's dialogs call onPause and onResume to
 * stop and restart scanning.
 */
package app.adddevice.qrcode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;
import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;
import app.util2.DisplayUtil;
import camera.CameraManager;
import decoding.CaptureHandler;
import decoding.DecodeCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class ScanFragment extends BaseAddDeviceFragment implements DecodeCallback {

    /**
     * Stores statusInfo in the fragment arguments under the status_info key.
     */
    public static ScanFragment newInstance(AddDeviceStatus statusInfo) {
        ScanFragment fragment = new ScanFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Created by initCamera only after the camera opens, and set back to null on pause and
     * destroy. getHandler returns it, so it is null while the camera is closed.
     */
    private CaptureHandler captureHandler;

    /**
     * Decided afresh on every resume from the ringer mode.
     */
    private boolean playBeep;
    private MediaPlayer beepPlayer;

    private boolean vibrate;

    private SurfaceView scannerView;
    private TextView manualInputButton;

    private ViewPager viewPager;
    private ImageView indicatorLeft, indicatorRight;
    private ArrayList pageViews;
    private ViewfinderView viewfinderView;

    /**
     * True between surfaceCreated and surfaceDestroyed. It lets onResume open the camera directly
     * instead of waiting for a new surface.
     */
    private boolean surfaceReady;

    private LinearLayout tipsLayout;

    /**
     * Screen offset of the viewfinder, computed on the first surfaceCreated and reused by later
     * resumes.
     */
    private int previewX;
    private int previewY;

    private Vector formats;
    private String characterSet;

    /**
     * Rewinds the beep after each play so the next start plays it from the beginning.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.seekTo(0);
        }
    };

    @Override
    protected void initArguments(Bundle bundle) {
    }

    /**
     * Feedback comes first; then the base class parses the text and routes.
     */
    @Override
    public void onBarcodeScanned(Result result, Bitmap scaledBitmap) {
        playBeepAndVibrate();
        super.onBarcodeScanned(result, scaledBitmap);
    }

    /**
     * Creates the beep player once, and does nothing when beeping is off or a player already
     * exists. If the raw beep fails to load, the player is released and left null, so later scans
     * stay silent. The asset descriptor is closed either way.
     */
    private void initBeep() {
        if (!playBeep || beepPlayer != null) {
            return;
        }
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        beepPlayer = new MediaPlayer();
        beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        beepPlayer.setOnCompletionListener(completionListener);
        AssetFileDescriptor file = getResources().openRawResourceFd(AppResources.raw.beep);
        try {
            beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            beepPlayer.setVolume(0.80f, 0.80f);
            beepPlayer.prepare();
        } catch (IOException e) {
            beepPlayer.release();
            beepPlayer = null;
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * If the camera cannot be opened, the failure is logged and shown to the user, and this returns
     * without creating a handler, so no decoding happens until the next successful open.
     */
    private void initCamera(SurfaceHolder holder, int x, int y) {
        try {
            CameraManager.getInstance().openDriver(holder, x, y);
        } catch (IOException ioe) {
            onCameraOpenFailed(ioe);
            return;
        } catch (RuntimeException e) {
            onCameraOpenFailed(e);
            return;
        }
        // An existing handler is kept, so reopening the camera does not create a second one.
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, formats, characterSet);
        }
    }

    private void onCameraOpenFailed(Exception e) {
        Logger.logDebugMessage("Camera open failed: " + e);
        if (activity != null) {
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The beep needs both playBeep and a prepared player; the vibration lasts 200 ms.
     */
    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Here a restart only redraws the viewfinder overlay.
     */
    @Override
    public void restartPreview() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * The base class resets the LAN search first; then the handler stops, the beep player is
     * released and the camera is closed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }

        CameraManager.getInstance().closeDriver();
    }

    /**
     * Quits and drops the handler, then closes the camera. The base class calls this, paired with
     * onResume, around each of its dialogs.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.getInstance().closeDriver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opens the camera only when the surface exists; otherwise surfaceCallback opens it once
        // the surface is created.
        SurfaceHolder surfaceHolder = scannerView.getHolder();
        if (surfaceReady) {
            initCamera(surfaceHolder, previewX, previewY);
        } else {
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        formats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns the beep off for
        // this resume.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.add_product);

        tipsLayout = (LinearLayout) findView(AppResources.id.ll_tips);
        scannerView = (SurfaceView) findView(AppResources.id.scanner_view);

        manualInputButton = (TextView) findView(AppResources.id.tv_manual_input_device_id);
        manualInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(DeviceIdInputFragment.newInstance(statusInfo), true);
            }
        });

        // The two tip pages are inflated once and held here; the adapter adds and removes these
        // same views.
        pageViews = new ArrayList();
        pageViews.add(LayoutInflater.from(activity)
                .inflate(AppResources.layout.devadd_view_qrcode_v2_barcode_tips_0, null));
        pageViews.add(LayoutInflater.from(activity)
                .inflate(AppResources.layout.devadd_view_qrcode_v2_barcode_tips_1, null));

        indicatorLeft = (ImageView) findView(AppResources.id.iv_indicator_0);
        indicatorRight = (ImageView) findView(AppResources.id.iv_indicator_1);
        indicatorLeft.setSelected(true);
        indicatorRight.setSelected(false);

        viewPager = (ViewPager) findView(AppResources.id.view_pager);
        viewPager.setAdapter(new ScanPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // With two pages, any position other than 0 selects the right indicator.
                if (position == 0) {
                    indicatorLeft.setSelected(true);
                    indicatorRight.setSelected(false);
                } else {
                    indicatorLeft.setSelected(false);
                    indicatorRight.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Initialize the camera manager.
        CameraManager.init(CydedexApp.getContext());
        viewfinderView = (ViewfinderView) findView(AppResources.id.viewfinder_content);

        // The surface has not been created for this view yet, so onResume waits for
        // surfaceCallback.
        surfaceReady = false;
    }

    /**
     * Sets up the camera on surfaceCreated only while surfaceReady is false. surfaceDestroyed
     * clears the flag, so the next surface recomputes the offset and reopens the camera.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!surfaceReady) {
                int[] location = new int[2];
                tipsLayout.getLocationOnScreen(location);
                Logger.logDebugMessage(location[0] + ", " + location[1]);

                int[] others = new int[2];
                mToolbar.getLocationOnScreen(others);
                Logger.logDebugMessage(others[0] + ", " + others[1]);

                // The viewfinder is sized from the screen width alone. On a 1080-pixel-wide screen
                // it is 1080*8/16 = 540 high and 1080*11/16 = 742 wide, after integer division.
                int viewfinderHeight = DisplayUtil.getScreenWidth(activity) * 8 / 16;
                int viewfinderWidth = DisplayUtil.getScreenWidth(activity) * 11 / 16;

                // Continuing the example, previewX = (1080 - 742) / 2 = 169. A 160-pixel toolbar
                // with the tips at y = 1400 gives previewY = 160 + (1400 - 160 - 540) / 2 = 510.
                previewX = (DisplayUtil.getScreenWidth(activity) - viewfinderWidth) / 2;
                // Places the viewfinder vertically in the middle of the gap between the bottom of
                // mToolbar and the top of the tips layout.
                previewY = mToolbar.getHeight() + (location[1] - mToolbar.getHeight() - viewfinderHeight) / 2;

                // Set before initCamera, so later resumes on this surface open the camera
                // directly.
                surfaceReady = true;

                initCamera(holder, previewX, previewY);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
        }
    };

    @Override
    protected View createContentView(LayoutInflater inf, ViewGroup container) {
        return inf.inflate(AppResources.layout.devadd_qr_code_v2_fragment_scan_bar_code, null);
    }

    /**
     * Serves the pre-inflated tip views. Each page object is its own view, which isViewFromObject
     * relies on.
     */
    private class ScanPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView((View) pageViews.get(position));
            return pageViews.get(position);
        }
    }
}
