/*
 * Keeps one shared helper holding a Context and a LocationManager. It reports whether GPS or
 * network location is switched on and detaches its listener from the manager. stopLocationUpdates
 * also drops the shared instance, so the next getInstance call builds a new helper with the
 * context given then.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class LocationHelper {


    private static volatile LocationHelper instance;
    private Context context;
    private LocationManager locationManager;

    private LocationHelper(Context context){
        this.context = context;
    }
    /**
     * 此处用单例模式
     */
    public static LocationHelper getInstance(Context context){
        // Double-checked locking on the volatile field creates one instance; the context passed on
        // the first call is kept and later contexts are ignored.
        if(instance ==null){
            synchronized (LocationHelper.class){
                if(instance==null){
                    instance = new LocationHelper(context);
                }
            }
        }
        return instance;
    }


    public interface LocationCallback {
    }

    /**
     * 位置变化监听器
     */
    LocationListener listener = new LocationListener() {

        /**
         * 当地理位置信息改变的时候回调此方法
         */
        @Override
        public void onLocationChanged(Location location) {
            location.getAccuracy();
            // 结果回调从未被设置，此处会抛出空指针异常
            throw new NullPointerException();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    public void stopLocationUpdates() {
        //在Android6以上的系统，需要动态权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查应用是否拥有精确的位置或大概位置权限
            // 判断手机权限是否已经授予使用位置
            if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                // It stops here only when neither fine nor coarse permission is granted; holding
                // either one is enough to go on.
                return;
            }
        }
        // Nothing happens while no manager is set; otherwise the shared instance is cleared before
        // the listener is removed.
        if (locationManager != null) {
            instance=null;
            locationManager.removeUpdates(listener); // 停止获取位置
        }
    }

    /*判断是否开启位置*/
    public boolean isLocationEnabled() {

        if (context == null) {
            return false;
        } else {
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // A null context gives false before any system service is looked up; otherwise either
            // provider being on is enough for true.
            boolean isGPSProviderEnable = lm
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProviderEnable = lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSProviderEnable || isNetworkProviderEnable) {
                return true;
            } else {
                return false;
            }
        }

    }

}
