/*
 * Runs an indoor positioning session on Android in three stages. First, GPS, Wi‑Fi, Bluetooth
 * beacons, cell towers and the barometer fill one FirstLocationBean for a first fix. Next, the
 * server's reply to that fix gives a site and region id. Finally, an IPSManager fed with
 * downloaded and unzipped site and region map files keeps reporting the position. Replies from the
 * HTTP helpers and the upload timer all arrive as messages on networkHandler, which downloads,
 * unzips and loads files and then fetches the remaining regions one at a time. initialManager must
 * run before the other instance methods, and subscriber and the UI handler must be set before any
 * sensor, network or IPS event arrives, since they are called directly.
 */
package com.synovex.locationlibrary.api;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.talbelix.ips.IPSManager;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.controler.XBaseStationManager;
import com.synovex.locationlibrary.controler.XBluetoothManager;
import com.synovex.locationlibrary.controler.XGpsManager;
import com.synovex.locationlibrary.controler.XSensorManager;
import com.synovex.locationlibrary.controler.XWifiManager;
import com.synovex.locationlibrary.entity.BaseStationList;
import com.synovex.locationlibrary.entity.BluetoothList;
import com.synovex.locationlibrary.entity.CurrentLocationBean;
import com.synovex.locationlibrary.entity.FirstLocationBean;
import com.synovex.locationlibrary.entity.GpsInfos;
import com.synovex.locationlibrary.entity.SensorInfos;
import com.synovex.locationlibrary.entity.WifiList;
import com.synovex.locationlibrary.http.LocateServiceHttpRequest;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.model.RegionModel;
import com.synovex.locationlibrary.model.SiteModel;
import com.synovex.locationlibrary.util.FileUtils;
import com.synovex.locationlibrary.util.TimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationApi implements XBaseStationManager.BaseStationEvent, XBluetoothManager.BluetoothEvent, XSensorManager.SensorsEvent, XWifiManager.WifiEvent
        , XGpsManager.GpsEvent, IPSManager.IPositionReport {
    private final static String TAG = "LocationApi";
    /**
     * Any value above zero makes first-fix handling, the IPS start position and the region queue
     * use the fixed values in the DEBUG branches; static, so shared by every instance.
     */
    public static int DEBUG = 0;
    /**
     * Root folder for downloaded zips and logs; chosen once by initialManager on external storage
     * and kept for later instances.
     */
    public static String FILE_DIR = null;

    private Activity activity;
    private XBaseStationManager xBaseStationManager;
    private XBluetoothManager xBluetoothManager;
    private XGpsManager xGpsManager;
    private XSensorManager xSensorManager;
    private XWifiManager xWifiManager;

    //监听者
    public LocationApiEvent subscriber = null;
    //首次定位数据
    private FirstLocationBean firstLocateBean = null;
    /**
     * Counts sensor sources that have stored their part in firstLocateBean; when it reaches
     * exactly 5 the bean goes to the subscriber.
     */
    private int firstLoctionCount = 0;
    /**
     * Milliseconds after startSensors before the one-shot timer reports whatever first-fix data
     * has arrived.
     */
    private int waitForGpsDelay = 3000;
    private Timer firstLocateTimer = null;

    //实时定位数据
    Timer postLocationTimer = null;
    /**
     * Positions gathered since the last count-based upload; reset to 0 when it reaches 10.
     */
    private int currentLocationCount = 0;
    /**
     * true uploads the batch from a 4-second timer, false uploads after every 10 positions.
     */
    private boolean postLocationByTime = false;
    /**
     * Latest position entry; after each timed upload it is put back so the next batch starts from
     * it.
     */
    CurrentLocationBean.Info currentLocationInfo = null;
    private CurrentLocationBean currentLocationBean = null;

    /**
     * Site and region from the first fix; static, and read by file names, download URLs and IPS
     * setup.
     */
    public static int SITE_ID = 0;
    public static int REGION_ID = 0;

    private int siteType = Constant.TYPE_AIRPORT; // 场地类型：1 或 2

    private SiteModel siteModel;
    private RegionModel regionModel;

    /**
     * Region the IPS currently reports through regionChanged; starts as REGION_ID and drives floor
     * lookups.
     */
    private int currentRegionId = 0;

    private String regionPath = null;
    private String sitePath = null;
    /**
     * First-fix map files unzipped so far; the site plus the region make 2, which starts the IPS.
     */
    private int pathCount = 0;

    /**
     * Queue of further regions: regionIdList is built once in DealDataThread, regionIdListIndex
     * points to the next entry and nextRegionId is the one being downloaded.
     */
    private int nextRegionId = 0;
    private int regionIdListIndex = 0;
    private int regionIdListSize = 0;
    private List<Integer> regionIdList = null;

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates LocationApi; every branch is chosen by msg.what.
     */
    private Handler networkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A failed extra-region download just moves on to the next region in the queue; only a
            // failed first-fix download reaches the subscriber.
            if (msg.what == Constant.DOWNLOAD_FAILED_CODE || msg.what == Constant.DOWNLOAD_MORE_FAILED_CODE) {
                //下载文件失败
                if (msg.what == Constant.DOWNLOAD_MORE_FAILED_CODE) {
                    //继续下载其他数据文件
                    downloadMoreRegion();
                } else {
                    subscriber.onNetworkEvent(msg.what, "初定位下载region和site失败");
                }
            } else if (msg.what == Constant.CONNECT_TIEMOUT_CODE) {
                subscriber.onNetworkEvent(msg.what, "连接服务器超时");
            } else if (msg.what == Constant.REGISTER_OK_CODE) {
                //注册应用
                JSONObject jsonObject = null;
                try {
                    // The reply's response field becomes the static session id, and REGISTERED
                    // turns later register calls into no-ops.
                    jsonObject = new JSONObject(msg.getData().getString("result"));
                    RegisterManageHttpRequest.APP_SESSION = jsonObject.getString("response");
                    RegisterManageHttpRequest.REGISTERED = true;
                    Log.e(TAG, "register=" + RegisterManageHttpRequest.REGISTERED);
                    subscriber.onNetworkEvent(msg.what, "注册成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == Constant.UNREGISTER_OK_CODE) {
                RegisterManageHttpRequest.APP_SESSION = null;
                RegisterManageHttpRequest.REGISTERED = false;
                //注销应用
                subscriber.onNetworkEvent(msg.what, "注销");
            } else if (msg.what == Constant.FIRST_LOCATE_OK_CODE) {
                //开始定位
                try {
                    JSONObject resultJson = new JSONObject(msg.getData().getString("result"));
                    // In debug mode the server reply is ignored: a fixed site per site type and
                    // region 1 are used.
                    if (DEBUG > 0) {
                        if (siteType == Constant.TYPE_EXHIBIT) {
                            SITE_ID = Constant.SITE_ID_EXHIBIT;
                        } else {
                            SITE_ID = Constant.SITE_ID_AIRPORT;
                        }
                        REGION_ID = 1;
                        Log.e(TAG, "DEBUG siteID=" + SITE_ID + "  regionID=" + REGION_ID);
                        currentRegionId = REGION_ID;

                        subscriber.finishFirstLocatedEvent(SITE_ID);

                        //下载分区和场地信息
                        downloadRegion(REGION_ID, null, Constant.DOWNLOAD_OK_CODE);
                        downloadSite(null);
                    } else {
                        // Code 404 means no site was found; the subscriber gets -1 and no download
                        // starts.
                        if (resultJson.getInt("code") == 404) {
                            //初定位失败了
                            Log.e(TAG, "初始定位失败");
                            subscriber.finishFirstLocatedEvent(-1);
                        } else {
                            String response = resultJson.getString("response");
                            // The response field holds a JSON object encoded as a string, so it is
                            // parsed a second time to read siteID and regionID.
                            JSONObject responseJson = new JSONObject(response);
                            SITE_ID = responseJson.getInt("siteID");
                            REGION_ID = responseJson.getInt("regionID");
                            Log.e(TAG, "siteID=" + SITE_ID + "  regionID=" + REGION_ID);
                            currentRegionId = REGION_ID;

                            subscriber.finishFirstLocatedEvent(SITE_ID);

                            //下载分区和场地信息
                            downloadRegion(REGION_ID, null, Constant.DOWNLOAD_OK_CODE);
                            // Region and site download in parallel; both replies come back as
                            // DOWNLOAD_OK_CODE and are told apart by file name below.
                            downloadSite(null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == Constant.DOWNLOAD_OK_CODE) {
                //下载分区和场地信息，存到手机内存
                Log.e(TAG, msg.getData().getString("result"));
                // The result is a label, a colon and the saved path; e.g. "ok:/x/0000001201.zip"
                // gives "/x/0000001201.zip".
                String path = msg.getData().getString("result").split(":")[1];

                //解压文件
                if (path.endsWith(getRegionName(REGION_ID, true))) {
                    //样式分区
                    regionPath = unzipFile(REGION_ID, false);
                    // A path ending in the first-fix region zip name, e.g. 0000001201.zip for site
                    // 12 region 1, is the region; any other path is taken as the site zip
                    // 00000012.zip.
                    pathCount++;
                } else {
                    //样式场地
                    sitePath = unzipFile(SITE_ID, true);
                    pathCount++;
                }

                //场地和分区文件都下载成功
                if (pathCount == 2) {
                    // Runs when the second reply arrives, in either order; the IPS then starts and
                    // both files load on a worker thread.
                    Log.e(TAG, "sitePath = " + sitePath + ", regionPath = " + regionPath);
                    //解析binary files
                    startIps();
                    loadData(SITE_ID, REGION_ID);
                    // Reset so a later first fix counts its two files from zero again.
                    pathCount = 0;
                }
            } else if (msg.what == Constant.REAL_LOCATION_OK_CODE) {
                //上传实时位置的回复
                Log.e(TAG, msg.getData().getString("result"));
            } else if (msg.what == Constant.DOWNLOAD_MORE_OK_CODE) {
                //下载指定的分区信息，并进行解析
                Log.e(TAG, msg.getData().getString("result"));
                // The path is only logged; unzipFile rebuilds the zip name from nextRegionId, and
                // site -1 makes DealDataThread load just that region and then request the next
                // one.
                String path = msg.getData().getString("result").split(":")[1];
                Log.e(TAG, "regionPath = " + path);
                unzipFile(nextRegionId, false);
                //解析binary files
                loadData(-1, nextRegionId);
            } else if (msg.what == Constant.TO_POST_LOCATION_CODE) {
                //根据时间间隔，上传实时位置
                postCurrentLocation(currentLocationBean);
                // The uploaded entries are dropped, but the latest position stays as the first
                // entry of the next batch.
                currentLocationBean.getInfos().clear();
                currentLocationBean.getInfos().add(currentLocationInfo);    //保留最近一次位置
            }
        }
    };

    private RegisterManageHttpRequest registerManageHttpRequest = null;
    private LocateServiceHttpRequest locateServiceHttpRequest = null;
    private IPSManager ipsManager = null;
    private Handler uiHandler = null;

    /**
     * Set by destroy and cleared by startIps; DealDataThread checks it before loading and again
     * before chaining the next region download.
     */
    private boolean toDestroy = false;

    /**
     * The activity supplies sensors, telephony, the window and the internal files directory;
     * nothing starts until initialManager.
     */
    public LocationApi(Activity activity) {
        this.activity = activity;
    }

    public void setSiteType(int siteType) {
        this.siteType = siteType;
    }

    public void setWaitForGpsDelay(int waitForGpsDelay) {
        this.waitForGpsDelay = waitForGpsDelay;
    }

    public void setPostLocationByTime(boolean postLocationByTime) {
        this.postLocationByTime = postLocationByTime;
    }

    /**
     * Creates the five sensor managers with one sample frequency, the two models, the file root,
     * the IPS and the HTTP helpers. Call it once before startSensors, startIps or register. The
     * registration helper is created only while the static REGISTERED flag is false.
     */
    public void initialManager(Handler uiHandler, int frequancy) {
        this.uiHandler = uiHandler;
        //传感器
        xBaseStationManager = new XBaseStationManager(activity, this);
        xBaseStationManager.setSampleFrequancy(frequancy);
        xBluetoothManager = new XBluetoothManager(activity, this);
        xBluetoothManager.setSampleFrequancy(frequancy);
        xSensorManager = new XSensorManager(activity, this);
        xSensorManager.registerPressureSensor(frequancy);
        xWifiManager = new XWifiManager(activity, this);
        xWifiManager.setSampleFrequancy(frequancy);
        xGpsManager = new XGpsManager(activity, this);
        xGpsManager.setSampleFrequency(frequancy);

        //实体
        siteModel = new SiteModel();
        regionModel = new RegionModel();

        if (FILE_DIR == null) {
            // Only the first instance picks the folder; mkdir creates just the last path level.
            FILE_DIR = Environment.getExternalStorageDirectory().toString() + File.separator + Constant.APP_FILE_PATH;
            new File(FILE_DIR).mkdir();
        }

        //IPS
        ipsManager = new IPSManager(activity);
        ipsManager.subscriber = this;
        //网络模块
        locateServiceHttpRequest = new LocateServiceHttpRequest(networkHandler);

        if (!RegisterManageHttpRequest.REGISTERED) {
            registerManageHttpRequest = new RegisterManageHttpRequest(networkHandler);
        }
    }

    /**
     * Begins a first fix with a fresh bean carrying the device id and a default longitude and
     * latitude per site type, which a GPS fix later replaces. All five scans then start, and a
     * one-shot timer reports the bean after waitForGpsDelay even if some sources never answered.
     */
    public void startSensors() {
        Log.e(TAG, "startSensors");
        //首次定位数据
        firstLocateBean = new FirstLocationBean();
        firstLocateBean.setImei(getDeviceImei(activity));
        if (siteType == Constant.TYPE_AIRPORT) {
            firstLocateBean.setLng(106.7951);
            firstLocateBean.setLat(26.5470);
        } else if (siteType == Constant.TYPE_EXHIBIT) {
            firstLocateBean.setLng(106.640000);
            firstLocateBean.setLat(26.646000);
        }

        //开始采集最新数据
        xGpsManager.onResumeGps();
        xWifiManager.startWifiActiveScan();
        xSensorManager.startSensors();
        xBluetoothManager.startBeaconScan();
        xBaseStationManager.startBaseStationScan();

        firstLocateTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //等待超时后，上报已采集的首次定位数据
                subscriber.firstLocatedData(firstLocateBean);
            }
        };
        firstLocateTimer.schedule(timerTask, waitForGpsDelay);
    }

    /**
     * Clears the first-fix state and stops every scan; it cancels firstLocateTimer, so it has to
     * follow startSensors.
     */
    public void stopSensors() {
        //首次定位数据
        firstLoctionCount = 0;
        firstLocateBean = null;
        firstLocateTimer.cancel(); // the report was made: no second one with a null bean

        xGpsManager.onPauseGps();
        xWifiManager.stopWifiActiveScan();
        xSensorManager.unregisterSensors();
        xBluetoothManager.stopBeaconScan();
        xBaseStationManager.stopBaseStationScan();
    }

    /**
     * Needs SITE_ID and REGION_ID already set. Starts with a new empty upload batch, logs in the
     * log folder and reads IPS data from the internal files directory, which is where unzipFile
     * writes the .dat files.
     */
    public void startIps() {
        toDestroy = false;

        currentLocationBean = new CurrentLocationBean();
        currentLocationBean.setInfos(new ArrayList<CurrentLocationBean.Info>());

        ipsManager.initialize();
        ipsManager.setLogPath(getChildFileDir(1));
        ipsManager.setEnableLog(false);
        ipsManager.setDataBasepath(getCacheDir());
        ipsManager.setInitialRegion(SITE_ID, REGION_ID);

        ipsManager.usePathProjection = false;
        ipsManager.useBeaconCorrection = true;
        ipsManager.usePathCorrection = false;
        ipsManager.useAreaCorrection = true;
        ipsManager.useMagneticCorrectionI = false;
        ipsManager.useMagneticCorrectionII = true;
        ipsManager.useRegionAutoSwitch = true;

        // The deviation is in radians: 70 degrees for the airport type, π for the exhibit type,
        // and none is set for other types.
        if (siteType == Constant.TYPE_AIRPORT) {
            ipsManager.setAngleDeviation(1.2217304763960306);  //70度
        } else if (siteType == Constant.TYPE_EXHIBIT) {
            ipsManager.setAngleDeviation(Math.PI);
        }

        // Debug mode also seeds a fixed starting position per site type.
        if (DEBUG > 0) {
            if (siteType == Constant.TYPE_AIRPORT) {
                ipsManager.setDebugInitialPosition(SITE_ID, REGION_ID, 70, -49, 0);
            } else {
                ipsManager.setDebugInitialPosition(SITE_ID, REGION_ID, 89, 159, 0);
            }
        }

        ipsManager.start();
    }

    public void stopIps() {
        ipsManager.stop();
    }

    /**
     * Stops the IPS and both timers and clears the region queue; synchronized with
     * downloadMoreRegion, so the queue is not reset while an entry is being taken.
     */
    public synchronized void destroy() {
        toDestroy = true;

        regionIdListIndex = 0;
        regionIdList = null;

        stopIps();

        if (postLocationTimer != null) {
            postLocationTimer.cancel();
            postLocationTimer = null;
        }
        if (firstLocateTimer != null) {
            firstLocateTimer.cancel();
        }
    }

    /**
     * 项目启动的时候调用，注册应用，返回AppSessionId
     */
    public void register(String appId, String mobile) {
        // Skipped once REGISTERED is true, also when another instance registered, since the flag
        // is static.
        if (!RegisterManageHttpRequest.REGISTERED) {
            registerManageHttpRequest.register(appId, mobile);
        }
    }

    /**
     * 项目销毁的时候，取消应用
     */
    public void unregister(String appId, String mobile) {
        if (RegisterManageHttpRequest.REGISTERED) {
            registerManageHttpRequest.unregister(appId, mobile);
        }
    }

    /**
     * 请求定位api，完成应用起步，后面数据收集
     */
    public void postFirstLocation(FirstLocationBean bean) {
        // The server reply comes back as FIRST_LOCATE_OK_CODE on networkHandler.
        locateServiceHttpRequest.postFirstLocation(bean);
    }

    /**
     * 实时位置，传送数据到服务器
     */
    private void postCurrentLocation(CurrentLocationBean bean) {
        // Replies come back as REAL_LOCATION_OK_CODE and are only logged.
        locateServiceHttpRequest.postCurrentLocation(bean);
    }

    /**
     * 请求评价，poiId：商家Id
     */
    public void requestComments(Handler handler, int poiId) {
        // The reply goes to the caller's handler, not networkHandler; SITE_ID must already be
        // known.
        locateServiceHttpRequest.requestComments(handler, SITE_ID, poiId);
    }

    /**
     * 请求Site信息
     */
    private void downloadSite(String filePath) {
        // Saves the zip under the site name in the binary folder, e.g. 00000012.zip for site 12.
        String url = Constant.DOWNLOAD_SITE_URL + SITE_ID;
        String name = getSiteName(SITE_ID, true);
        locateServiceHttpRequest.downloadSite(url, filePath, name, getChildFileDir(0));
    }

    /**
     * 请求Region信息
     */
    private void downloadRegion(int id, String filePath, int msgType) {
        // The URL is the region base plus site and region id; msgType picks the networkHandler
        // branch, first-fix or extra region.
        String url = Constant.DOWNLOAD_REGION_URL + SITE_ID + "/" + id;
        String name = getRegionName(id, true);
        locateServiceHttpRequest.downloadRegion(url, filePath, name, msgType, getChildFileDir(0));
    }

    /**
     * 下载指定Region信息
     */
    private synchronized void downloadMoreRegion() {
        // Takes the next id and skips REGION_ID, which the first fix already loaded. E.g. with
        // [1,2,3] and REGION_ID 1, the first call passes index 0 (id 1) and downloads 2. The next
        // call downloads 3, and the one after finds the index at the size, logs and resets to 0.
        // Each download's success or failure calls back here, so the regions are fetched one at a
        // time.
        if (regionIdList != null && regionIdListIndex < regionIdListSize) {
            Log.e(TAG, "regionIdListIndex = " + regionIdListIndex);
            nextRegionId = regionIdList.get(regionIdListIndex++);
            if (nextRegionId != REGION_ID) {
                downloadRegion(nextRegionId, null, Constant.DOWNLOAD_MORE_OK_CODE);
            } else if (regionIdListIndex < regionIdListSize) {
                nextRegionId = regionIdList.get(regionIdListIndex++);
                downloadRegion(nextRegionId, null, Constant.DOWNLOAD_MORE_OK_CODE);
            }
        } else {
            Log.e(TAG, "have no regionId in list");
            regionIdListIndex = 0;
        }
    }

    /**
     * 解压zip文件，返回解压文件路径
     */
    private String unzipFile(int id, boolean isSite) {
        // Reads the zip from the binary folder and writes the .dat into the internal files
        // directory, e.g. site 12 turns 00000012.zip into 00000012.dat.
        String outOfPath = getChildFileDir(0);
        String zipName = null;
        if (isSite) {
            zipName = getSiteName(id, true);
        } else {
            zipName = getRegionName(id, true);
        }
        String destName = isSite ? getSiteName(id, false) : getRegionName(id, false);
        return decompression(outOfPath, getCacheDir(), zipName, destName);
    }

    /**
     * 加载文件进行解析
     */
    private void loadData(int siteID, int regionID) {
        // Parsing runs on a new thread, not the caller's.
        new DealDataThread(siteID, regionID).start();
    }

    /**
     * Reads either straight from the zip through readWithUnzip or from the extracted file at
     * path/name; the site variant below works the same way.
     */
    private void paraseRegionBinaryFile(String path, String regionName, boolean isUnzip) {
        //执行加载region二进制文件
        if (isUnzip) {
            regionModel.readWithUnzip(path, regionName);
        } else {
            regionModel.read(path + "/" + regionName);
        }
    }

    private void paraseSiteBinaryFile(String path, String siteName, boolean isUnzip) {
        //执行加载site二进制文件
        if (isUnzip) {
            siteModel.readWithUnzip(path, siteName);
        } else {
            siteModel.read(path + "/" + siteName);
        }
    }

    /**
     * 传感器监听事件：基站；蓝牙；气压计；WiFi；GPS；
     */
    @Override
    public void onBaseStationDataChangedEvent(BaseStationList baseStationList) {
        //基站数据转换
        Log.e(TAG, baseStationList.toString());
        // The scan stops at its first report, and entries of type -1 are skipped; type 1 marks the
        // serving cell.
        xBaseStationManager.stopBaseStationScan();

        ArrayList<BaseStationList.BaseStationInfos> baseStationInfoses = baseStationList.getBaseStationInfosArrayList();
        List<FirstLocationBean.Station> tempBaseStations = new ArrayList<>();
        for (BaseStationList.BaseStationInfos baseStationInfos : baseStationInfoses) {
            if (baseStationInfos.getType() != -1) {
                FirstLocationBean.Station station = firstLocateBean.new Station();
                station.setCurcell(baseStationInfos.getType() == 1);
                station.setMcc("" + baseStationInfos.getMcc());
                station.setMnc("" + baseStationInfos.getMnc());
                station.setLac(baseStationInfos.getLac());
                station.setCi(baseStationInfos.getCid());
                station.setBsss(baseStationInfos.getBsss());

                tempBaseStations.add(station);
            }
        }
        firstLocateBean.setStations(tempBaseStations);
        firstLoctionCount++;
        // Whichever source reports fifth hands the bean to the subscriber.
        if (firstLoctionCount == 5) {
            subscriber.firstLocatedData(firstLocateBean);
        }
    }

    @Override
    public void onBluetoothDataChangedEvent(BluetoothList bluetoothList) {
        //蓝牙数据转换
        Log.e(TAG, bluetoothList.toString());
        // When the first entry has type -1 the scan keeps running and nothing is counted.
        if (bluetoothList.getBluetoothInfosArrayList().get(0).getType() != -1) {
            xBluetoothManager.stopBeaconScan();

            ArrayList<BluetoothList.BluetoothInfos> bluetoothInfoses = bluetoothList.getBluetoothInfosArrayList();
            List<String> tempBluetooths = new ArrayList<>();
            for (BluetoothList.BluetoothInfos bluetoothInfos : bluetoothInfoses) {
                if (bluetoothInfos.getType() != -1) {
                    // Each beacon becomes major_minor_uuid, e.g. 10_3_ followed by the proximity
                    // UUID.
                    tempBluetooths.add(bluetoothInfos.getiBeaconMajor() + "_" + bluetoothInfos.getiBeaconMinor() + "_" + bluetoothInfos.getiBeaconProximityUuid());
                }
            }
            firstLocateBean.setBlues(tempBluetooths);
            firstLoctionCount++;
            if (firstLoctionCount == 5) {
                subscriber.firstLocatedData(firstLocateBean);
            }
        }
    }

    @Override
    public void onWifiDataChangedEvent(WifiList wifiList) {
        //WiFi数据转换
        Log.e(TAG, wifiList.toString());
        // Only MAC addresses of entries not typed -1 are sent.
        xWifiManager.stopWifiActiveScan();

        ArrayList<WifiList.WifiInfos> wifiInfoses = wifiList.getWifiInfosArrayList();
        List<String> tempWifis = new ArrayList<>();
        for (WifiList.WifiInfos wifiInfos : wifiInfoses) {
            if (wifiInfos.getType() != -1) {
                tempWifis.add(wifiInfos.getMac());
            }
        }
        firstLocateBean.setWifis(tempWifis);
        firstLoctionCount++;
        if (firstLoctionCount == 5) {
            subscriber.firstLocatedData(firstLocateBean);
        }
    }

    @Override
    public void onPressureSensorEvent(SensorInfos sensorInfos) {
        //气压计数据转换
        Log.e(TAG, sensorInfos.toString());
        // The first pressure reading is kept and the sensors are unregistered.
        xSensorManager.unregisterSensors();
        firstLocateBean.setPressure(sensorInfos.getPressure());
        firstLoctionCount++;
        if (firstLoctionCount == 5) {
            subscriber.firstLocatedData(firstLocateBean);
        }
    }

    @Override
    public void onGpsChangedEvent(GpsInfos gpsInfos) {
        //GPS数据转换
        Log.e(TAG, gpsInfos.toString());
        // Updates without a fix are ignored; a fix's longitude, latitude and height replace the
        // defaults set in startSensors.
        if (gpsInfos.fixed) {
            //已定位，暂停GPS
            xGpsManager.onPauseGps();
            firstLocateBean.setLng(gpsInfos.getLontitude());
            firstLocateBean.setLat(gpsInfos.getLatitude());
            firstLocateBean.setHigh(gpsInfos.getHeight());

            firstLoctionCount++;
            if (firstLoctionCount == 5) {
                subscriber.firstLocatedData(firstLocateBean);
            }
        }
    }

    @Override
    public void onGpsUnabledEvent(String reason) {
        //检测GPS不可用
        Log.e(TAG, "onGpsUnabledEvent reason = " + reason);
    }

    @Override
    public void onSensorError(int code, String message) {

    }

    /**
     * IPS的监听接口
     */
    @Override
    public void positionChanged(int msgType, double xvalue, double yvalue, double angle, int pathId) {
        //实时位置变化
        CurrentLocationBean.Info infoTemp = currentLocationBean.new Info();
        // Each report becomes a timestamped batch entry with the site and the floor of the region
        // the IPS reports now.
        infoTemp.setTime(TimeUtils.getCurrntTimeDateTxt());
        infoTemp.setXvalue(xvalue);
        infoTemp.setYvalue(yvalue);
        infoTemp.setSiteid(SITE_ID);
        int currentFloorId = ipsManager.getCurrentFloor(currentRegionId);
        // A floor id of 2 is sent as 3; other ids pass unchanged, and the same value goes into the
        // UI map.
        if (currentFloorId == 2) {
            currentFloorId++;
        }
        infoTemp.setFloorID(currentFloorId);
        currentLocationBean.getInfos().add(infoTemp);
        currentLocationInfo = infoTemp;

        if (postLocationByTime) {
            // Created on the first report only; it then posts TO_POST_LOCATION_CODE every 4000 ms
            // after a 4000 ms delay, so uploads run on networkHandler.
            if (postLocationTimer == null) {
                postLocationTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = Constant.TO_POST_LOCATION_CODE;
                        networkHandler.sendMessage(msg);
                    }
                };
                postLocationTimer.schedule(timerTask, 4000L, 4000L);
            }
        } else {
            currentLocationCount++;
            // Every tenth report uploads the ten gathered entries and empties the batch.
            if (currentLocationCount == 10) {
                postCurrentLocation(currentLocationBean);
                currentLocationBean.getInfos().clear();
                currentLocationCount = 0;
            }
        }

        // One UI message per report, with what set to the IPS msgType and a string map. x and y
        // are rounded to two decimals with a dot (3.14159 becomes 3.14), heading is the raw angle,
        // and the path, region and floor ids are added.
        Message msg = uiHandler.obtainMessage(msgType);
        Map<String, String> result = new HashMap<>();
        result.put("x", String.format(Locale.US, "%.2f", xvalue));
        result.put("y", String.format(Locale.US, "%.2f", yvalue));
        result.put("heading", String.valueOf(angle));
        result.put("pathId", String.valueOf(pathId));
        result.put("regionId", String.valueOf(currentRegionId));
        result.put("floorId", String.valueOf(currentFloorId));
        msg.obj = result;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void regionChanged(int regionId) {
        Log.e(TAG, " regionChanged = " + regionId);
        // Only the id is stored; floor lookups and UI messages use it from the next position on.
        currentRegionId = regionId;
    }

    public int getCurrentRegionId() {
        return currentRegionId;
    }

    /**
     * Converts radians to degrees: angles in (0, π] map directly, so π/2 gives 90; others count
     * back from 360, so -π/2 gives 270 and 0 gives 360.
     */
    public double getHeadingIndegree(double angle) {
        double headingInDegrees = 0;
        if (0 < angle && Math.PI >= angle) {
            headingInDegrees = (angle / Math.PI) * 180.0;
        } else {
            headingInDegrees = 360.0 - (Math.abs(angle) / Math.PI) * 180.0;
        }
        return headingInDegrees;
    }

    public int getCurrentFloor(int regionId) {
        return ipsManager.getCurrentFloor(regionId);
    }

    public List<Integer> getRegionIdList() {
        return ipsManager.getRegionIdList();
    }

    public void updateCurrentFloor(int currentFloorId) {
        ipsManager.setFloor(currentFloorId);
    }

    public void resetLocation() {
        Log.e(TAG, "resetLocation");
        ipsManager.resetPosition();
    }

    private String getSiteName(int siteId, boolean isZip) {
        // A negative id falls back to SITE_ID; the id is padded to eight digits, e.g. 12 gives
        // 00000012.zip or 00000012.dat.
        return siteId < 0 ? String.format("%08d%s", SITE_ID, isZip ? ".zip" : ".dat") : String.format("%08d%s", siteId, isZip ? ".zip" : ".dat");
    }

    private String getRegionName(int regionId, boolean isZip) {
        // Eight-digit site id plus two-digit region id, e.g. site 12 region 3 gives
        // 0000001203.zip; a negative id uses REGION_ID.
        return regionId < 0 ? String.format("%08d%02d%s", SITE_ID, REGION_ID, isZip ? ".zip" : ".dat") : String.format("%08d%02d%s", SITE_ID, regionId, isZip ? ".zip" : ".dat");
    }

    private String getChildFileDir(int type) {
        // Type 0 is the downloaded-binary folder, 1 the log folder, anything else null.
        return type == 0 ? FILE_DIR + File.separator + Constant.BINARY_FILE_PATH : type == 1 ? FILE_DIR + File.separator + Constant.LOG_FILE_PATH : null;
    }

    private String getCacheDir() {
        // The internal files directory, used both as unzip target and as IPS database path.
        return activity.getFilesDir().getAbsolutePath();
    }

    public void deleteLastMapData() {
        // Removes the downloaded-zip folder; extracted .dat files in the internal files directory
        // are left.
        FileUtils.deleteDir(new File(getChildFileDir(0)));
    }

    public static String getDeviceImei(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the phone-state permission.
        return tm.getDeviceId();
    }

    public static String getPhoneNumber(Activity activity) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }

    /**
     * Must run before the activity's content view is set, as Android requires for
     * requestWindowFeature.
     */
    public static void keepNoTitle(Activity activity) {
        //去掉标题栏
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void keepFullScreen(Activity activity) {
        //去除状态栏，全屏
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void keepScreenOn(Activity activity) {
        //保持屏幕常亮
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void keepSoftInputHidden(Activity activity) {
        //进入界面时隐藏软键盘
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Loads map data on its own thread, where a site or region id of -1 skips that load. On the
     * first run regionIdList is still null, so it tells the UI the data is loaded and builds the
     * queue: [1], plus 2 for the airport type, in debug mode, or the IPS list otherwise. Every run
     * then asks downloadMoreRegion for the next region, whose download brings another run.
     */
    private class DealDataThread extends Thread {
        private int siteId = -1;
        private int regionId = -1;

        public DealDataThread(int siteId, int regionId) {
            this.siteId = siteId;
            this.regionId = regionId;
        }

        @Override
        public void run() {
            if (!toDestroy) {

                if (regionId > -1) {
                    //文件二进制读取
                    ipsManager.loadRegion(regionId);
                }

                if (siteId > -1) {
                    ipsManager.loadSite(siteId);
                    Log.e(TAG, "floorId = " + ipsManager.getCurrentFloor(currentRegionId));
                }

                if (regionIdList == null) {
                    // 通知界面数据已加载
                    Message msg = uiHandler.obtainMessage(Constant.FINISH_LOAD_DATA_CODE);
                    uiHandler.sendMessage(msg);

                    if (DEBUG > 0) {
                        regionIdList = new ArrayList<>();
                        regionIdList.add(1);
                        if (siteType == Constant.TYPE_AIRPORT) {
                            regionIdList.add(2);
                        }
                    } else {
                        regionIdList = ipsManager.getRegionIdList();
                    }
                    regionIdListSize = regionIdList.size();
                    regionIdListIndex = 0;
                    Log.e(TAG, "regionIdList from sdk = " + ipsManager.getRegionIdList() + ", regionIdList = " + regionIdList.toString());
                }

                //加载更多的分区
                if (!toDestroy) {
                    // Checked again because destroy may have run while the IPS was loading.
                    downloadMoreRegion();
                }

                super.run();
            }
        }
    }

    /**
     * Extracts each file entry of zipPath/zipName into destPath, or into zipPath when destPath is
     * null, named destName or the entry's own name. With a fixed destName, later entries overwrite
     * the same file. Returns the last target path, or null when there is no file entry or any step
     * throws.
     */
    public static String decompression(String zipPath, String destPath, String zipName, String destName) {
        String targatPath = null;
        // 打开要解压的文件
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath + "/" + zipName))) {
            BufferedInputStream buff = new BufferedInputStream(zin);
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                // 设置解压目标文件位置
                if (destPath != null) {
                    if (destName != null) {
                        targatPath = destPath + "/" + destName;
                    } else {
                        targatPath = destPath + "/" + entry.getName();
                    }
                } else {
                    if (destName != null) {
                        targatPath = zipPath + "/" + destName;
                    } else {
                        targatPath = zipPath + "/" + entry.getName();
                    }
                }
                File file = new File(targatPath);
                try (FileOutputStream out = new FileOutputStream(file); BufferedOutputStream Bout = new BufferedOutputStream(out)) {
                    int b;
                    // Copies byte by byte until the current entry ends, since the zip stream
                    // returns -1 at the end of each entry.
                    while ((b = buff.read()) != -1) {
                        Bout.write(b);
                    }
                }
                zin.closeEntry();
            }
            zin.close();
        } catch (Exception e) {
            targatPath = null;
            e.printStackTrace();
        }
        return targatPath;
    }

    /**
     * Callbacks the host implements and assigns to subscriber: network outcomes with Constant
     * codes, the first-fix bean ready to post, and the found site id or -1.
     */
    public interface LocationApiEvent {
        //网络状态
        void onNetworkEvent(int what, String message);

        //首次定位
        void firstLocatedData(FirstLocationBean firstLocateBean);

        //首次定位
        void finishFirstLocatedEvent(int siteId);
    }
}
