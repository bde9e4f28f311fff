/*
 * Assembles a Fresco image pipeline configuration from an Android context and a debug flag.
 * getInstance lazily creates one shared instance, and build pulls in the helper methods for
 * request listeners, memory-trim handling, bitmap memory cache parameters and two disk caches.
 * Both disk caches sit in a "fresco" folder chosen by getBaseDir, under the subfolders "image" and
 * "small_image".
 */
package com.facebook.fresco.helper.config;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultBitmapMemoryCacheParamsSupplier;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class PinelineConfig {
    private Context mContext ;
    private boolean isDebug = false;
    /**
     * Shared instance; once set it is never replaced, so the context and debug flag of the first
     * getInstance call stay in effect for every later caller.
     */
    private static PinelineConfig sPinelineConfig;
    public PinelineConfig(Context context ,boolean isDebug) {
        this.mContext = context;
        this.isDebug = isDebug;
    }
    /**
     * Double-checked locking: the outer null check skips the lock after creation, and the inner
     * one stops two threads that both saw null from each making an instance. Arguments passed
     * after the first call are ignored.
     */
    public static PinelineConfig getInstance(Context context ,boolean isDebug){
        if(sPinelineConfig == null){
            synchronized (PinelineConfig.class) {
                if(sPinelineConfig == null)
                    sPinelineConfig = new PinelineConfig(context,isDebug);
            }
        }
        return sPinelineConfig;
    }

    private Set<RequestListener> getRequestListeners() {
        Set<RequestListener> requestListeners = new HashSet<>();
        requestListeners.add(new RequestLoggingListener());
        return requestListeners;
    }
    /**
     * Each call makes a new configuration with ARGB_8888 bitmaps and downsampling on. Outside
     * debug mode null is passed as the listener set, so the logging listener is added only in
     * debug. Bitmap memory cache limits come from a supplier given the system ActivityManager.
     */
    public ImagePipelineConfig build() {
        return ImagePipelineConfig.newBuilder(mContext)
                .setBitmapsConfig(Bitmap.Config.ARGB_8888)
                //设置缩小后使用原始jpegs，修补位图，以减少内存使用。
                .setDownsampleEnabled(true)
                //Set ImagePipeline request listeners.
                .setRequestListeners(isDebug ? getRequestListeners() : null)
                // 内存变化回调
                .setMemoryTrimmableRegistry(getMemoryTrimmableRegistry())
                //设置原始图片内存缓存
                .setBitmapMemoryCacheParamsSupplier(new DefaultBitmapMemoryCacheParamsSupplier(((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))))
                //设置主图片文件缓存
                .setMainDiskCacheConfig(getMainDiskCacheConfig())
                //设置缩略图文件缓存
                .setSmallImageDiskCacheConfig(getSmallImageDiskCacheConfig())
                .build();
    }
    /**
     * Uses the external cache directory when external storage reports mounted, else the internal
     * cache directory, and appends "fresco". If the chosen directory is null it returns null
     * without trying the other one, and the folder is not created here.
     */
    public File getBaseDir(){
        File baseDirectory = null ;
        File file =null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            //检查SDCard是否存在
             file = mContext.getExternalCacheDir();
            if(file == null){
                return null;
            }
            baseDirectory = new File(file.getPath(),"fresco");
        }else{
            file = mContext.getCacheDir();
            if (file == null) {
                return null;
            }
            baseDirectory = new File(file.getPath(),"fresco");
        }
        return baseDirectory;
    }

    /**
     * 获取主文件缓存配置
     */

    public DiskCacheConfig getMainDiskCacheConfig(){
        File baseDir = getBaseDir();
        return DiskCacheConfig.newBuilder(mContext)
                .setBaseDirectoryPath(baseDir)
                .setBaseDirectoryName("image")
                .build();
    }
    /**
     * 内存变化时回调
     */
    public MemoryTrimmableRegistry getMemoryTrimmableRegistry(){
        MemoryTrimmableRegistry registry = NoOpMemoryTrimmableRegistry.getInstance();
        registry.registerMemoryTrimmable(new MemoryTrimmable(){

            @Override
            public void trim(MemoryTrimType trimType) {

                final double suggestedTrimRatio = trimType.getSuggestedTrimRatio();

                // Matches by suggested trim ratio. When it equals that of the near-heap-limit type
                // or either system-low-memory type, the pipeline's memory caches are cleared;
                // other trim types leave them intact. The pipeline is fetched through Fresco at
                // trim time, so Fresco must already be initialized then.
                if (MemoryTrimType.OnCloseToDalvikHeapLimit.getSuggestedTrimRatio() == suggestedTrimRatio
                        || MemoryTrimType.OnSystemLowMemoryWhileAppInBackground.getSuggestedTrimRatio()
                        == suggestedTrimRatio
                        || MemoryTrimType.OnSystemLowMemoryWhileAppInForeground.getSuggestedTrimRatio()
                        == suggestedTrimRatio
                        ) {

                    //清空内存缓存
                    Fresco.getImagePipeline().clearMemoryCaches();
                }

            }
        }) ;
        return registry;
    }
    /**
     * 小文件磁盘缓存配置
     */
    public DiskCacheConfig getSmallImageDiskCacheConfig(){
        // Same base folder as the main cache but its own "small_image" subfolder, capped at 10 MB
        // and at 5 MB when disk space is low; the main cache keeps the builder's default limits.
        File baseDir = getBaseDir();
        return DiskCacheConfig.newBuilder(mContext)
                .setBaseDirectoryPath(baseDir)
                .setBaseDirectoryName("small_image")
                .setMaxCacheSize(10*ByteConstants.MB)
                .setMaxCacheSizeOnLowDiskSpace(5*ByteConstants.MB)
                .build();
    }
}
