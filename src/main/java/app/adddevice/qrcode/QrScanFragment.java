/*
 * Runs the camera scanner screen for adding a device. When the preview surface is created, the
 * code positions the viewfinder, opens the shared CameraManager and builds a CaptureHandler, which
 * decodes frames and calls back into this class through the DecodeCallback methods. A decoded code
 * triggers a beep and a vibration and is then handed to the superclass. onResume and onPause open
 * and close the camera around each visible period, and reuse the saved preview offsets when the
 * surface survives a pause. A two-page tips pager with indicators, plus a link to troubleshooting
 * or silent-mode steps, fills the rest of the screen.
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
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import devadd.AddDeviceBaseFragment.AddDeviceStatus;

import app.util2.DisplayUtil;

import camera.CameraManager;
import decoding.CaptureHandler;
import decoding.DecodeCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class QrScanFragment extends BaseAddDeviceFragment implements DecodeCallback {

    private SurfaceView surfaceView;
    private LinearLayout tipsLayout;

    private ViewPager viewPager;
    /**
     * Holds the two prebuilt tip views. The pager adapter reads its pages from this list by
     * position.
     */
    private ArrayList tipViews;
    private ImageView indicatorLeft;
    private ImageView indicatorRight;

    private TextView cannotFindQrcodeView;
    private ViewfinderView viewfinderView;
    /**
     * Both are cleared on every resume and are given no other value in this class, so each new
     * CaptureHandler receives null for both.
     */
    private Vector decodeFormats;
    private String characterSet;
    /**
     * True while the preview surface exists. onResume uses it to choose between opening the camera
     * at once and waiting for surfaceCreated.
     */
    private boolean hasSurface;
    private boolean playBeep;
    private MediaPlayer beepPlayer;
    private boolean vibrate;
    private CaptureHandler captureHandler;
    /**
     * Computed in surfaceCreated and reused by onResume when the surface survived a pause, so the
     * viewfinder keeps its place.
     */
    private int previewLeft;
    private int previewTop;

    public static QrScanFragment newInstance(AddDeviceStatus status) {
        QrScanFragment fragment = new QrScanFragment();

        Bundle argument = new Bundle();
        argument.putSerializable("status_info", status);
        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int i, int i1, int i2) {
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // The guard keeps a repeated surfaceCreated from reopening the camera while a surface
            // is already tracked.
            if (!hasSurface) {
                int[] location = new int[2];
                tipsLayout.getLocationOnScreen(location);
                Logger.logDebugMessage(location[0] + ", " + location[1]);

                int[] toolbarLocation = new int[2];
                mToolbar.getLocationOnScreen(toolbarLocation);
                Logger.logDebugMessage(toolbarLocation[0] + ", " + toolbarLocation[1]);

                // Both sides come from the screen width. On a 1080 px wide screen the viewfinder
                // is 1080*11/16 = 742 px wide and 1080*8/16 = 540 px tall.
                int vfw = DisplayUtil.getScreenWidth(activity) * 11 / 16;
                int vfh = DisplayUtil.getScreenWidth(activity) * 8 / 16;

                // center the preview horizontally and between the scan container and the tips
                previewLeft = (DisplayUtil.getScreenWidth(activity) - vfw) / 2;
                // In the 1080 px example, previewLeft = (1080 - 742) / 2 = 169. With a 150 px
                // toolbar and the tips starting at screen y 1200, previewTop = 150 + (1200 - 150 -
                // 540) / 2 = 405.
                previewTop = mToolbar.getHeight() + (location[1] - mToolbar.getHeight() - vfh) / 2;

                hasSurface = true;
                initCamera(holder, previewLeft, previewTop);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag makes the next onResume install the callback again and wait for a
            // new surface.
            hasSurface = false;
        }
    };

    /**
     * Builds the beep player at most once, and only while beeping is allowed. On an IOException
     * the player is released and left null, so playBeepAndVibrate then skips the sound. The
     * finally block closes the raw resource descriptor whether or not preparing succeeded.
     */
    private void playBeepSound() {
        if (playBeep && beepPlayer == null) {
            // Lets the hardware volume keys adjust the music stream that the beep plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);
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
    }

    /**
     * The beep needs both the flag and a prepared player. vibrate is set true on each resume, so
     * the 200 ms vibration runs on every scan.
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

    /**
     * A barcode has been decoded: beep and vibrate, then pass the result on.
     *
     * @param rawResult The decoded barcode.
     * @param barcode   The bitmap of the camera data which was decoded.
     */
    @Override
    public void onBarcodeScanned(Result rawResult, Bitmap barcode) {
        playBeepAndVibrate();
        // Feedback comes first, and then the base fragment receives the decoded result and its
        // bitmap.
        super.onBarcodeScanned(rawResult, barcode);
    }

    /**
     * Null until the camera has opened, and null again after onPause or onDestroyView quits the
     * handler.
     */
    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Camera open failures, including runtime ones, are logged and shown to the user. No handler is created then, so
     * no decoding runs. An existing handler is kept, but onPause always clears it, so each resume
     * builds a fresh one.
     */
    private void initCamera(SurfaceHolder surfaceHolder, int previewLeft, int previewTop) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder, previewLeft, previewTop);
        } catch (IOException ioe) {
            onCameraOpenFailed(ioe);
            return;
        } catch (RuntimeException e) {
            onCameraOpenFailed(e);
            return;
        }

        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * The failure is always logged. The toast is skipped when the fragment has no activity.
     */
    private void onCameraOpenFailed(Exception e) {
        Logger.logDebugMessage("Camera open failed: " + e);
        if (activity != null) {
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onViewReady(Bundle arg) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Quits decoding before the camera driver is closed, the same order onPause uses.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }

        // The beep player survives pauses and is freed only here.
        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }

        CameraManager.getInstance().closeDriver();
    }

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

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore surfaceCreated() won't be called, so init the camera
            // here.
            initCamera(surfaceHolder, previewLeft, previewTop);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep off for this resume. Vibration stays on.
        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }

        // Must follow the ringer check, because playBeepSound builds the player only while
        // playBeep is true. Once built, the player is kept until onDestroyView.
        playBeepSound();
        vibrate = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.add_product);

        tipsLayout = (LinearLayout) findView(AppResources.id.ll_tips);
        surfaceView = (SurfaceView) findView(AppResources.id.scanner_view);
        cannotFindQrcodeView = (TextView) findView(AppResources.id.tv_cannot_find_qrcode);
        cannotFindQrcodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Main, native and alternate brands all open FindTroubleFragment. Any other brand
                // resets add_mode, is_support_5G and product_url in the shared status and goes to
                // TurnOffSilentFragment instead.
                if (BrandConfig.isMainBrand() || BrandConfig.isNativeBrand()) {
                    startFragment(FindTroubleFragment.newInstance(statusInfo), true);
                } else if (BrandConfig.isAlternateBrand()) {
                    startFragment(FindTroubleFragment.newInstance(statusInfo), true);
                } else {
                    statusInfo.add_mode = 1;
                    statusInfo.is_support_5G = 0;
                    statusInfo.product_url = "";
                    startFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
                }
            }
        });

        // Both tip pages are inflated up front and kept, so the pager reuses the same view objects
        // instead of inflating them on demand.
        tipViews = new ArrayList();
        View qr_code_tips_0 = LayoutInflater.from(activity).inflate(AppResources.layout.devadd_view_qrcode_v2_tips_0, null);
        tipViews.add(qr_code_tips_0);
        View qr_code_tips_1 = LayoutInflater.from(activity).inflate(AppResources.layout.devadd_view_qrcode_v2_tips_1, null);
        tipViews.add(qr_code_tips_1);

        indicatorLeft = (ImageView) findView(AppResources.id.iv_indicator_0);
        indicatorRight = (ImageView) findView(AppResources.id.iv_indicator_1);
        indicatorLeft.setSelected(true);
        indicatorRight.setSelected(false);

        viewPager = (ViewPager) findView(AppResources.id.view_pager);
        ScanPagerAdapter pagerAdapter = new ScanPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 highlights the left dot, and any other page highlights the right one.
                if (position == 0) {
                    indicatorLeft.setSelected(true);
                    indicatorRight.setSelected(false);
                } else {
                    indicatorLeft.setSelected(false);
                    indicatorRight.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // init camera
        CameraManager.init(CydedexApp.getContext());

        viewfinderView = (ViewfinderView) findView(AppResources.id.viewfinder_content);

        // Starts false so that the first onResume installs the surface callback.
        hasSurface = false;
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_qr_code_v2_fragment_scan,null);
    }


    /**
     * Each page object is the tip view itself, so isViewFromObject is an identity check.
     */
    private class ScanPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tipViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Detaches the view from the pager but keeps it in tipViews for the next instantiateItem.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) tipViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView((View) tipViews.get(position));
            return tipViews.get(position);
        }

    }
}
