/*
 * Tracks the GPS provider through LocationManager and turns each location update into a GpsInfos
 * carrying the current fix flag and satellite count. onResumeGps checks that GPS is enabled, then
 * registers a location listener and, where the platform allows, a GpsStatus listener; otherwise it
 * reports through onGpsUnabledEvent. In passive mode (isNegative true) each new result is pushed
 * to GpsEvent; in active mode it is only stored for getGpsInfos to return. The listeners share
 * gpsFixed, starsCount and gpsInfos, and onPauseGps unregisters them and resets the fix and count.
 */
package com.synovex.locationlibrary.controler;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.synovex.locationlibrary.entity.GpsInfos;

import java.util.Iterator;

/** GPS类
 * 该类主要是监控GPS信息的变化，并通过内部类GpsEvent接口来将处理过的数据传输给外面activity
 */
public class XGpsManager {
    private static final String TAG = "XGpsManager";
    public final static int GET_DATA_NEGATIVE = 0;
    public final static int GET_DATA_POSITIVE = 1;
    private LocationManager locationManager = null;//位置管理类
    private boolean isNegative = true;// 标记是主动获取数据还是被动获取数据,true表明被动获取GPS
    /**
     * Passed as the minimum time between updates to requestLocationUpdates. It is read only there,
     * so a new value applies at the next onResumeGps.
     */
    private int sampleFrequency = 500;//采样频率
    private boolean gpsFixed = false; // 标记卫星是否已经锁定
    private int starsCount = 0; // 卫星个数
    private GpsEvent gpsEvent = null; // 回调地址
    private GpsInfos gpsInfos;//结果
    private Activity activity;

    public final static int DEFAULT_SAMPLE_FREQUENCY = 500;
    /**
     * Fallback used by setSampleFrequency for non-positive input and by setNegative(false).
     */
    public final static int MIN_SAMPLE_FREQUENCY = 5;

    /**
     * @param activity 上下文环境
     */
    public XGpsManager(Activity activity, GpsEvent gpsEvent) {
        this.activity = activity;
        this.gpsEvent = gpsEvent;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 返回数据更新方式
     *
     * @return true表明数据是被动更新（通过回调推送），false表明数据为主动获取
     */
    public boolean isNegative() {
        return isNegative;
    }

    /**
     * 设置数据的更新方式
     *
     * @param negative true为被动更新，即位置变化时通过回调推送数据
     *                 false为主动更新，即由调用方通过getGpsInfos()获取数据
     */
    public void setNegative(boolean negative) {
        // Switching to active mode forces the period to 5 and overwrites any earlier
        // setSampleFrequency value. Switching back to passive does not restore it, so set the
        // frequency after calling this.
        isNegative = negative;
        if (!isNegative)
            sampleFrequency = MIN_SAMPLE_FREQUENCY;
    }

    public int getSampleFrequency() {
        return sampleFrequency;
    }

    /** 设置采样频率，单位：毫秒*/
    public void setSampleFrequency(int freq) {
        // Zero or a negative value becomes 5, e.g. -1 becomes 5. Positive values below 5, such as
        // 2, are kept as given.
        if (freq > 0)
            sampleFrequency = freq;
        else
            sampleFrequency = MIN_SAMPLE_FREQUENCY;
    }

    /** 该种方式是用于主动的获取最近的一次位置信息
     * @return  返回最近的一次位置信息
     * */
    public GpsInfos getGpsInfos() {
        // Returns null before the first location arrives. Otherwise it returns the latest object,
        // whose fixed flag is refreshed on each call, so after onPauseGps it reports false.
        if (!isNegative) {
            if (gpsInfos != null) {
                gpsInfos.fixed = gpsFixed;
            }
            return gpsInfos;
        } else {
            return null;
        }
    }

    /** 该方法挂在Activity的onResume()方法内，内部会判断GPS是否已经打开并将管理类元素初始化*/
    public void onResumeGps() {
        // Listeners are registered only when GPS is enabled.
        if (checkGpsEnabled()) {
            initialManager();//GPS初始化
        } else {
            Log.e(TAG, "onResumeGps checkLocateEnabled = false");
            if (gpsEvent != null) {
                gpsEvent.onGpsUnabledEvent("gps unabled");
            }
        }
    }

    /** 检测GPS是否开启
     * @return true表明GPS已开，false表明GPS未开
     * */
    public boolean checkGpsEnabled() {
        // Re-fetches the manager if it was cleared, so this check can be called on its own.
        if(locationManager ==null)
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** 初始化GPS管理类
     * @return  返回是否初始化成功
     * */
    private boolean initialManager() {
        // The best provider is used only to log the last known location, which is not copied into
        // gpsInfos. Updates always come from GPS_PROVIDER below.
        String privider = locationManager.getBestProvider(getCriteria(), true);// 采用默认的标准获取定位提供者
        Location location = locationManager.getLastKnownLocation(privider); //上次定位的结果
        if (location != null) {
            Log.e(TAG, "getLastKnownLocation() = " + location.toString());// 不为空，显示地理位置经纬度
        } else {
            Log.e(TAG, "getLastKnownLocation() = null");
        }
        try {
            locationManager.addGpsStatusListener(gpsStatuslistener);//GPS状态变化监听
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, e.getMessage()); // apps targeting Android 12+ get no GpsStatus: no satellite count
        }
        // A minimum distance of 0 means updates are limited only by time.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, sampleFrequency, 0, locationListener);// 使用GPS获取经纬度
        return true;
    }

    /** 设置标准，用以获取定位提供者（尽可能的高精度）
     * @return  返回Criteria
     * */
    private Criteria getCriteria() {
        // These criteria affect only which provider getBestProvider picks for the last-known
        // lookup.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);// 如果是地图应用，这个一定要设置
        criteria.setAltitudeRequired(true);// 设置是否要求高度
        criteria.setBearingRequired(true);// 设置是否要求方向
        criteria.setSpeedRequired(true);// 设置是否要求速度
        criteria.setCostAllowed(true);// 设置是否允许产生费用
        criteria.setPowerRequirement(Criteria.POWER_LOW);// 设置对电源的需求
        return criteria;
    }

    /**
     * 位置更新监听器
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Among status values, fixed becomes true only on AVAILABLE (a location sets it too, below).
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE://服务区外
                    gpsFixed = false;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE://暂停服务
                    gpsFixed = false;
                    break;
                case LocationProvider.AVAILABLE://服务区内
                    gpsFixed = true;
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling clears the fix; enabling does not set it, so the fix waits for a status
            // change or a location.
            gpsFixed = false;
        }

        @Override
        public void onLocationChanged(Location location) {
            gpsFixed = true; // a GPS location is a fix: Android 10+ never calls onStatusChanged
            dealLocation(location);//位置信息变化(位置，高度，方向，时间，精度，速度)
        }
    };
    /**
     * GPS状态变化监听器
     */
    GpsStatus.Listener gpsStatuslistener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            dealStatus(event);
        }
    };

    /**
     * Builds a new object each time, so a reference held from an earlier call keeps its old
     * values. Fields the location lacks keep the GpsInfos defaults, and latitude and longitude are
     * narrowed from double to float.
     */
    private void dealLocation(android.location.Location location) {
        gpsInfos = new GpsInfos();
        gpsInfos.lontitude = (float) location.getLongitude();
        gpsInfos.latitude = (float) location.getLatitude();
        if (location.hasAltitude()) {
            gpsInfos.height = (float) location.getAltitude();
        }
        if (location.hasSpeed()) {
            gpsInfos.speed = location.getSpeed();
        }
        if (location.hasBearing()) {
            gpsInfos.angle = location.getBearing();
        }
        if (location.hasAccuracy()) {
            gpsInfos.accuracy = location.getAccuracy();
        }
        gpsInfos.fixTime = location.getTime();
        gpsInfos.fixed = gpsFixed;
        gpsInfos.stars = starsCount;
        // In active mode the result is only stored, for getGpsInfos.
        if (gpsEvent != null && isNegative) {
            gpsEvent.onGpsChangedEvent(gpsInfos);
        }
    }

    /**
     * starsCount changes only on satellite-status events. It counts every satellite listed, not
     * only those used in the fix.
     */
    private void dealStatus(int event) {
        int count = 0;
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // 卫星状态改变
                // 获取当前状态
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                // 获取卫星颗数的默认最大值
                int maxSatellites = gpsStatus.getMaxSatellites();
                // 创建一个迭代器保存所有卫星
                Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                count = 0;
                // The loop stops once count exceeds maxSatellites; for example, max 3 with 5
                // listed yields 4.
                while (iters.hasNext() && count <= maxSatellites) {
                    iters.next();
                    count++;
                }
                starsCount = count;
                break;
            // First-fix and any other events are ignored; the fix flag is driven by the location
            // listener instead.
            case GpsStatus.GPS_EVENT_FIRST_FIX://定位数据已经得到并开始有效计算
                break;
            default:
                break;
        }
    }

    /**
     * locationListener is set by its field initializer, so this block always runs. gpsInfos is
     * kept, so active-mode polling still returns the last result after a pause.
     */
    public void onPauseGps() {
        if (locationListener != null) {
            starsCount = 0;
            gpsFixed = false;
            locationManager.removeUpdates(locationListener);
            try {
                locationManager.removeGpsStatusListener(gpsStatuslistener);
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, e.getMessage()); // as in initialManager: never added on Android 12+ targets
            }
        }
    }

    /**
     * 该接口起到的作用是用来定时交外界的所关注的数据
     */
    public interface GpsEvent {
        /**
         * Called from locationListener on the Looper of the thread that ran onResumeGps, and only
         * in passive mode.
         */
        public void onGpsChangedEvent(GpsInfos gpsInfos);

        /**
         * onResumeGps passes the literal text "gps unabled" when the provider is off.
         */
        public void onGpsUnabledEvent(String extra);// 错误事件
    }
}
