/*
 * Shows an indoor map in a WebView through ArcgisForJsApi, follows the device position reported by
 * LocationApi, turns a compass pointer from the orientation sensor, and plans walking routes to a
 * chosen shop through MapServiceHttpRequest. onCreate parses the shop list from resources, builds
 * the views and starts LocationApi, and onResume registers the sensor and either registers the
 * device or starts location sensors. A first fix goes back to the server, and only a positive
 * siteId in finishFirstLocatedEvent creates arcgisApi and mapServiceHttpRequest, so both stay null
 * until then. Position, floor and orientation fields are shared between the two Handlers, the map
 * callbacks and the sensor callback, and the static ArcgisForJsApi.LOADED flag gates drawing.
 */
package com.synovex.gyapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synovex.gyapp.R;
import com.synovex.locationlibrary.adapter.CommentAdapter;
import com.synovex.locationlibrary.api.ArcgisForJsApi;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.customview.GifView;
import com.synovex.locationlibrary.entity.CommentListBean;
import com.synovex.locationlibrary.entity.FirstLocationBean;
import com.synovex.locationlibrary.entity.PathResult;
import com.synovex.locationlibrary.entity.SearchResult;
import com.synovex.locationlibrary.http.MapServiceHttpRequest;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.GsonUtils;
import com.synovex.locationlibrary.util.NetUtils;
import com.synovex.locationlibrary.view.DetailView;
import com.synovex.locationlibrary.view.ScaleView;
import com.synovex.locationlibrary.view.SlideView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as listener for clicks, the orientation sensor, SlideView detail events, map events and
 * location events, so every callback arrives here and acts on the same fields.
 */
public class ShopLocationActivty extends Activity implements View.OnClickListener, SensorEventListener, DetailView.DetailViewEvent,
        ArcgisForJsApi.ArcgisForJsApiEvent, LocationApi.LocationApiEvent {
    private static final String TAG = "ShopLocationActivty";
    /**
     * Static and overwritten from the launching intent in onCreate, then copied into
     * LocationApi.DEBUG.
     */
    private static int DEBUG = 1;
    private Activity activity;
    private ImageView backBtn;
    private SensorManager mSensorManager;// 传感器管理器
    private ImageView pointerIv = null;// 指针View层
    private GifView gifView = null;// 动态加载View层
    private WebView mMapView = null;// 地图VIew
    private TextView failLocateTv = null;// 定位失败View
    private ScaleView scaleView = null;// 比例尺View
    private ImageView relocateIv = null;// 重定位View
    private SlideView slideView = null;

    /**
     * Passed to SlideView and, as a string, used as the graphics overlay id in onPageFinished.
     */
    private int siteType = 1;
    /**
     * One-based floor number; floorNameArr and mapUrlArr are read at index currentFloor - 1.
     */
    private int currentFloor = 1;// 当前楼层
    /**
     * Index into searchResultList of the shop whose details, comments and distance are shown; it
     * must be below the list size.
     */
    private int defaultIndex = 0;// 显示商家详情之默认的索引序号

    //当前手机的方向（角度）
    private double currentHead = 0;
    /**
     * Position from the SDK multiplied by 1000, so an SDK x of 12.5 is stored as 12500; these
     * values are kept even before the map loads and are drawn by mapLoaded.
     */
    private double currentX = 0;
    private double currentY = 0;

    LocationApi locationApi = null;// 定位算法API
    /**
     * True until the first fix is drawn on a loaded map, and set again on every floor change;
     * while true, route planning is refused in gotoThereEvent.
     */
    boolean isFirstLocationFromSdk = true;// 是否需要显示当前精确位置
    /**
     * Receives position messages from LocationApi; each message whose what is 1 to 5 must carry
     * string values under x, y, heading and floorId, or the parse calls throw.
     */
    private Handler locationHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what > 0 && msg.what < 6) {
                Map<String, String> param = (Map<String, String>) msg.obj;

                currentX = Double.parseDouble(param.get("x")) * 1000;
                currentY = Double.parseDouble(param.get("y")) * 1000;
                currentHead = locationApi.getHeadingIndegree(Double.parseDouble(param.get("heading")));
                int floor = Integer.parseInt(param.get("floorId"));

                // Before the map loads, only the fields are updated; nothing is drawn.
                if (ArcgisForJsApi.LOADED) {
                    //如果楼层发生变化，需要加载相应的地图

                    if (floor != currentFloor) {
                        // A floor outside 1..mapUrlArr.length is ignored and currentFloor is kept,
                        // so the next message checks the change again.
                        if (floor > 0 && floor <= mapUrlArr.length) {
                            Toast.makeText(activity, "楼层变化，当前楼层:" + floorNameArr[floor - 1], Toast.LENGTH_SHORT).show();
                            // Clearing LOADED makes the zoom, relocate and map-tap handlers ignore
                            // input until mapLoaded runs for the new basemap; the markers removed
                            // belong to the old floor.
                            ArcgisForJsApi.LOADED = false;
                            isFirstLocationFromSdk = true;
                            arcgisApi.removeCircle();
                            arcgisApi.removePicture("icon_tag");
                            arcgisApi.removePicture("destiny_tag_touch");
                            // currentFloor is set before the basemap changes, since mapLoaded
                            // draws the route slice of currentFloor.
                            currentFloor = floor;
                            arcgisApi.updateBasemap(mapUrlArr[floor - 1]);
                        }
                    } else {
                        // Turns the position marker by the rotation since the first sensor
                        // reading, e.g. a first reading of 30 and a current one of 75 give -30 -
                        // (-75) = 45.
                        arcgisApi.changePictureLocation(currentX, currentY, (int) (origionOretation - currentOreitation));
                        // First fix on this floor: centre the view once and work out the
                        // straight-line distance to the shown shop.
                        if (isFirstLocationFromSdk) {
                            arcgisApi.removeCircle();
                            arcgisApi.setViewpointCenterAsync(currentX, currentY);
                            isFirstLocationFromSdk = false;
                            // 计算直线距离
                            calculateDistance();
                        }
                    }
                }
                Log.e(TAG, String.format("type=%s,x=%s,y=%s,head=%s,floor=%s,path=%s", msg.what, currentX, currentY, currentHead, floor, param.get("pathId")));

            } else if (msg.what == Constant.FINISH_LOAD_DATA_CODE) {//定位数据加载结束
                showGIF(false);

                arcgisApi.removeCircle();

                Log.e(TAG, "LOAD DATA OVER");
            }
        }
    };

    //点击一家门店
    SearchResult.Result searchResult = null;
    //离店评论
    CommentAdapter commentAdapter = null;

    MapServiceHttpRequest mapServiceHttpRequest = null;
    /**
     * Handles route-plan replies from MapServiceHttpRequest and the comment list asked for in
     * onCreate.
     */
    private Handler netHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MapServiceHttpRequest.TimeoutTag) {
                showGIF(false);
                Toast.makeText(activity, "网络连接超时。", Toast.LENGTH_SHORT).show();
            } else if (msg.what == MapServiceHttpRequest.PlanTag) {//成功获取
                showGIF(false);
                slideView.setGotoBtnEnabled(true);
                slideView.setGotoBtnText("停止导航");
                String result = msg.getData().getString("result");
                // Failure is found by substring match on the raw JSON, for a null reply or a code
                // of 201 or 400 in either spacing.
                if (result == null || result.contains("\"code\":201") || result.contains("\"code\": 400")) {
                    Toast.makeText(activity, "没有找到直达路径。", Toast.LENGTH_SHORT).show();
                    slideView.recoverGotoBtn();
                    slideView.showCancleIv(false);
                    // Without a planned path, a straight line from the user to the shop is drawn,
                    // but only when the shop is on the floor shown.
                    if (searchResult != null && currentFloor == searchResult.getFloor()) {
                        arcgisApi.addBoatTrip(pathToString(mapServiceHttpRequest.creatLinkedPath(currentX, currentY, searchResult.getX(), searchResult.getY())));// 停止后直连
                    }
                    searchResult = null;
                } else {
                    mapServiceHttpRequest.dealPathResult(result);
                    Log.e(TAG, mapServiceHttpRequest.getPathResult().toString());
                    slideView.setPathSequanceTv(mapServiceHttpRequest.getPathResult().getPathSequance());
                    // Picks the path slice for the shown floor; pathToString reads that index and
                    // returns an empty string when it is -1 or the slice has no path.
                    mapServiceHttpRequest.getPathResult().setCurrentIndex(currentFloor);
                    arcgisApi.addBoatTrip(pathToString(mapServiceHttpRequest.getPathResult()));
                    // End point of this floor's slice, marked with a locate icon when present.
                    PathResult.Point point = mapServiceHttpRequest.getPathResult().getSliceDstPoint();
                    if (point != null) {
                        arcgisApi.addLocateIcon(point.getX(), point.getY());
                    }
                    searchResult = null;
                }
            } else if (msg.what == Constant.GET_COMMENT_OK_CODE) {
                String result = msg.getData().getString("result");
                Log.e(TAG, result.toString());
                // Replies without code 200 are ignored and the comment list is left as it was.
                if (result.contains("\"code\":200")) {
                    if (result.contains("\"response\":null")) {
                        Log.e(TAG, "comments = null");
                        slideView.showCommentLv(false);
                    } else {
                        // Keeps the text from the first '[' to the first ']' inclusive and wraps
                        // it as {"commentList":[...]} so Gson can fill CommentListBean.
                        result = result.substring(result.indexOf("["), result.indexOf("]") + 1);
                        Log.e(TAG, result);
                        CommentListBean commentListBean = GsonUtils.getBeanFromJson("{\"commentList\":" + result + "}", CommentListBean.class);
                        //为显示效果，代码模拟数据
                        for(CommentListBean.Comment comment : commentListBean.getCommentList()) {
                            // nextInt(29) / 10 is 0, 1 or 2, so stars are 3 to 5; for example a
                            // draw of 25 gives 3 + 2 = 5.
                            comment.setStarCount(3 + new Random().nextInt(29) / 10);
                            // Keeps the first three characters of the user name, which must be at
                            // least three long, and adds a random number from 1000 to 9998.
                            comment.setUser(comment.getUser().substring(0, 3) + "****" + (new Random().nextInt(8999) + 1000));
                        }

                        slideView.showCommentLv(true);
                        // The adapter is created once and then reused with a new list.
                        if (commentAdapter == null) {
                            commentAdapter = new CommentAdapter(activity, commentListBean.getCommentList());
                            slideView.setCommentAdapter(commentAdapter);
                        } else {
                            commentAdapter.setList(commentListBean.getCommentList());
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    /**
     * floorNameArr and mapUrlArr are parallel arrays indexed by floor - 1.
     */
    private String[] floorNameArr = null;// 楼层名称数组
    private String[] mapUrlArr = null;// 地图路径数组
    private ArcgisForJsApi arcgisApi = null;

    /**
     * Makes the sensor and location setup in onResume run only on the first resume.
     */
    private boolean isFirstRun = true;

    //手机方向传感器相关参数
    private boolean hasOriginOretation = false;
    /**
     * origionOretation is the negated first azimuth and currentOreitation the negated azimuth last
     * applied to the pointer; their difference is the marker rotation.
     */
    private float origionOretation = 0, currentOreitation = 0;

    List<SearchResult.Result> searchResultList = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are applied before setContentView.
        LocationApi.keepNoTitle(this);
        LocationApi.keepFullScreen(this);
        LocationApi.keepScreenOn(this);
        LocationApi.keepSoftInputHidden(this);
        setContentView(R.layout.activity_shop_location);
        activity = this;

        // The launching intent must carry extras; the defaults 1 and 0 apply only when a key is
        // absent.
        DEBUG = getIntent().getExtras().getInt("debug", 1);
        defaultIndex = getIntent().getExtras().getInt("defaultIndex", 0);
        Log.e(TAG, "DEBUG = " + DEBUG + ", defaultIndex = " + defaultIndex);
        // loadData and initialLocateApi must run before the following lines, which read
        // searchResultList and call locationApi.
        loadData();
        initialView();
        initialLocateApi();

        slideView.setDetailData(searchResultList.get(defaultIndex));
        slideView.setPathSequanceTv(floorNameArr[searchResultList.get(defaultIndex).getFloor() - 1]);
        // The reply comes back to netHandler as GET_COMMENT_OK_CODE.
        locationApi.requestComments(netHandler, searchResultList.get(defaultIndex).getPoiId());
    }

    /**
     * 初始化View
     */
    private void initialView() {
        backBtn = (ImageView) findViewById(R.id.back_iv);
        backBtn.setOnClickListener(this);

        pointerIv = (ImageView) findViewById(R.id.pointer_iv);

        // 动态加载界面
        gifView = (GifView) findViewById(R.id.progress_bar);
        gifView.setGifResource(R.mipmap.progress_ring);
        // Hidden at start; onResume shows it while location data loads.
        showGIF(false);

        // 重定位
        relocateIv = (ImageView) findViewById(R.id.relocate_iv);
        relocateIv.setOnClickListener(this);

        // 地图缩放比例View
        scaleView = (ScaleView) findViewById(R.id.scale_view);
        // zoomType 0 zooms out and any other value zooms in; taps are ignored while no map is
        // loaded.
        scaleView.setOnScaleChangedListener(new ScaleView.OnScaleChangedListener() {

            @Override
            public void onScaleChanged(int zoomType) {// 0 缩小 1 放大
                if (ArcgisForJsApi.LOADED) {
                    if (zoomType == 0) {
                        arcgisApi.setViewpointScaleAsync(false);
                    } else {
                        arcgisApi.setViewpointScaleAsync(true);
                    }
                }
            }
        });

        mMapView = (WebView) findViewById(R.id.map_view);

        failLocateTv = (TextView) findViewById(R.id.fail_locate_tv);
        failLocateTv.setOnClickListener(this);

        slideView = (SlideView) findViewById(R.id.slide_view);
        slideView.setActivity(activity);
        slideView.setSiteType(siteType);
        slideView.showCancleIv(false);
        slideView.changeChildView(false);
        slideView.setOnSlideEventListener(null, this);
    }

    private void initialLocateApi() {
        locationApi = new LocationApi(activity);
        // Makes LocationApi call back firstLocatedData, finishFirstLocatedEvent and onNetworkEvent
        // here.
        locationApi.subscriber = this;
        LocationApi.DEBUG = DEBUG;
        locationApi.initialManager(locationHanlder, 1000);
    }

    private void initialArcgisApi() {
        // The WebView map calls back onPageFinished, mapLoading, mapLoaded and onMapClick on this
        // activity.
        arcgisApi = new ArcgisForJsApi(mMapView, this);
    }

    private void initialHttpRequest() {
        mapServiceHttpRequest = new MapServiceHttpRequest(netHandler);
        // The static debug flag is set to 0 after construction, whatever the activity's DEBUG is.
        MapServiceHttpRequest.DEBUG = 0;
    }

    /**
     * 加载数据
     */
    private void loadData() {
        mapUrlArr = getResources().getStringArray(R.array.airport_map_url_arr);
        floorNameArr = getResources().getStringArray(R.array.airport_floor_name_arr);

        // Each shop entry holds twelve '#'-separated fields: type, name, floor, x, y, introduce,
        // star, tel, avgPrice, pictureUrl, logoUrl, poiId; fewer fields or a non-numeric number
        // field throws.
        String [] shopArr = this.getResources().getStringArray(R.array.shop_infos_arr);
        searchResultList = new ArrayList<>();
        SearchResult searchResult = new SearchResult();
        for(int i = 0; i < shopArr.length; i++) {
            // Result is an inner class, so it needs an enclosing SearchResult instance.
            SearchResult.Result result = searchResult.new Result();
            String[] arr = shopArr[i].split("#");
            result.setType(Integer.parseInt(arr[0]));
            result.setName(arr[1]);
            result.setFloor(Integer.parseInt(arr[2]));
            result.setX(Double.parseDouble(arr[3]));
            result.setY(Double.parseDouble(arr[4]));
            result.setIntroduce(arr[5]);
            result.setStar(Integer.parseInt(arr[6]));
            result.setTel(arr[7]);
            result.setAvgPrice(Integer.parseInt(arr[8]));
            result.setPictureUrl(arr[9]);
            result.setLogoUrl(arr[10]);
            result.setPoiId(Integer.parseInt(arr[11]));
            searchResultList.add(result);
        }
    }

    /**
     * 计算直线距离
     */
    private void calculateDistance() {
        SearchResult.Result result = searchResultList.get(defaultIndex);
        // Squared distance in the scaled units; a shop at (3000, 4000) with the user at (0, 0)
        // gives 25,000,000, sqrt 5000, stored as 5.
        double d = (result.getX() - currentX) * (result.getX() - currentX) + (result.getY() - currentY) * (result.getY() - currentY);
        result.setDistance((int)(Math.sqrt(d) / 1000));
        slideView.setDistanceTv();
    }

    /**
     * 显示或者隐藏gif动画
     *
     * @param isShow
     */
    private void showGIF(boolean isShow) {
        // INVISIBLE keeps its layout space; onClick checks isPlaying to block relocation while
        // loading.
        gifView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        if (isShow) {
            gifView.play();
        } else {
            gifView.pause();
        }
    }

    private void showAlertDialog(String txt) {
        new AlertDialog.Builder(activity).setTitle("警告").setMessage("设备没有" + txt + "，可能会致使定位精度下降甚至无法正常使用。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Builds a JSON-style list of the current slice's points, e.g. [[1.0,2.0],[3.0,4.0]]; the
     * trailing comma is removed before the closing bracket.
     */
    private String pathToString(PathResult pathResult) {
        String result = "";
        int index = pathResult.getCurrentIndex();
        StringBuilder sb = new StringBuilder();
        if (index != -1 && pathResult.getPathSliceList().get(index).isHasPath()) {
            sb.append("[");
            for (PathResult.Point point : pathResult.getPathSliceList().get(index).getPointList()) {
                sb.append("[");
                sb.append(point.getX());
                sb.append(",");
                sb.append(point.getY());
                sb.append("]");
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            result = sb.toString();
        }
        return result;
    }

    @Override
    protected void onResume() {
        // Later resumes do only super.onResume; the sensor listener stays registered until
        // onDestroy.
        if (isFirstRun) {
            isFirstRun = false;
            //获取传感器管理器的实例
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            //获取方向传感器
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            // 动态加载数据
            showGIF(true);

            // An unregistered device is registered first, and onNetworkEvent starts the sensors on
            // REGISTER_OK_CODE.
            if (!RegisterManageHttpRequest.REGISTERED) {
                locationApi.register("xihegyairport", locationApi.getDeviceImei(activity));
            } else {
                locationApi.startSensors();
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        //取消传感器监听
        mSensorManager.unregisterListener(this);
        // Uses mSensorManager set in the first onResume.
        locationApi.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.relocate_iv) {// 重定位
            if (!ArcgisForJsApi.LOADED) {
                Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
            } else if (!gifView.isPlaying()) {
                arcgisApi.setViewpointCenterAsync(currentX, currentY);
                locationApi.resetLocation();
            }
        } else if (view.getId() == R.id.back_iv) {
            finish();
        } else if (view.getId() == R.id.fail_locate_tv) {
            // Retry after a failed first location: show the spinner and start the sensors again.
            showGIF(true);
            failLocateTv.setVisibility(View.INVISIBLE);
            locationApi.startSensors();
        }
    }

    @Override
    public void firstLocatedData(FirstLocationBean firstLocateBean) {
        Log.e(TAG, firstLocateBean.toString());
        // Sensors stop while the first fix goes to the server; the reply arrives in
        // finishFirstLocatedEvent.
        locationApi.stopSensors();
        locationApi.postFirstLocation(firstLocateBean);
    }

    @Override
    public void finishFirstLocatedEvent(int siteId) {
        Log.e(TAG, "finishFirstLocatedEvent siteId =" + siteId);
        showGIF(false);
        // Only a positive siteId creates the map and route-request objects; otherwise the retry
        // text shows and routing stays disabled.
        if (siteId > 0) {
            initialArcgisApi();
            initialHttpRequest();
            slideView.setGotoBtnEnabled(true);
        } else {
            failLocateTv.setVisibility(View.VISIBLE);
            slideView.setGotoBtnEnabled(false);
        }
    }

    @Override
    public void onNetworkEvent(int type, String result) {
        Log.e(TAG, result);

        if (type == Constant.REGISTER_OK_CODE) {// 注册成功
            locationApi.startSensors();
        } else if (type == Constant.CONNECT_TIEMOUT_CODE) {// 连接超时
            Toast.makeText(activity, "网络连接超时。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void gotoThereEvent(SearchResult.Result result, boolean isCancled) {
        Log.e(TAG, "result = " + result.toString() + ", isCancled = " + isCancled);
        // Planning needs a network and a first fix drawn on the map; either check failing resets
        // the button and cancel icon.
        if (!isCancled) {
            if (!NetUtils.checkInternetState(activity)) {
                slideView.recoverGotoBtn();
                slideView.showCancleIv(false);
                Toast.makeText(activity, "网络未连接...", Toast.LENGTH_SHORT).show();
            } else if (isFirstLocationFromSdk) {
                slideView.recoverGotoBtn();
                slideView.showCancleIv(false);
                Toast.makeText(activity, "正在获取当前位置信息，请稍等...", Toast.LENGTH_SHORT).show();
            } else {
                showGIF(true);
                slideView.setGotoBtnEnabled(false);
                slideView.setGotoBtnText("正在规划路径...");
                arcgisApi.removePicture("destiny_tag_touch");
                searchResult = result;
                // The destination is passed before the current position, followed by the start
                // floor, the target floor and the site id.
                mapServiceHttpRequest.reqeustPlan(searchResult.getX(), searchResult.getY(),
                        currentX, currentY, currentFloor, result.getFloor(), locationApi.SITE_ID);
            }
        } else {// 停止
            // Stopping removes the drawn route and destination icon and shows the shop's floor
            // name again.
            arcgisApi.removeBoatTrip();
            arcgisApi.removePicture("destiny_tag");
            slideView.showCancleIv(false);
            slideView.setPathSequanceTv(floorNameArr[result.getFloor() - 1]);
        }
    }

    @Override
    public void cancleShowDetailEvent() {

    }

    @Override
    public void callTelEvent(String tel) {
        Log.e(TAG, "tel = " + tel);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "没有拨打电话的权限，请到设置界面开通该权限。", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
            startActivity(intent);
        }
    }

    @Override
    public void onPageFinished() {
        // Once the page loads, the map is built for currentFloor with siteType as the overlay id.
        String mapUrl = mapUrlArr[currentFloor - 1];
        arcgisApi.creatArcGISMap(mapUrl);
        arcgisApi.creatGraphicsOverlay(siteType + "");
    }

    @Override
    public void mapLoading() {
        // Controls are disabled during loading; an active route is removed because it was drawn
        // for the previous floor.
        relocateIv.setEnabled(false);// 正在加载地图时不能点击

        scaleView.setBtnEnabled(false);

        if (slideView.isInUsing()) {
            arcgisApi.removeBoatTrip();
            arcgisApi.removePicture("destiny_tag");
        }
    }

    @Override
    public void mapLoaded() {
        // The work is posted through runOnUiThread because it touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relocateIv.setEnabled(true);// 地图加载完成后恢复点击

                scaleView.setBtnEnabled(true);

                if (slideView.isInUsing()) {
                    // Redraws the route slice for currentFloor, which the location handler set
                    // before changing the basemap.
                    mapServiceHttpRequest.getPathResult().setCurrentIndex(currentFloor);
                    arcgisApi.addBoatTrip(pathToString(mapServiceHttpRequest.getPathResult()));
                    PathResult.Point point = mapServiceHttpRequest.getPathResult().getSliceDstPoint();
                    if (point != null) {
                        arcgisApi.addLocateIcon(point.getX(), point.getY());
                    }
                }

                // The user position, compass image and view are restored on every newly loaded
                // map.
                arcgisApi.addCircle(currentX, currentY);
                arcgisApi.addCompassImg(currentX, currentY, (int) (origionOretation - currentOreitation));

                arcgisApi.setViewpointAsync(currentX, currentY, 1);
            }
        });
    }

    @Override
    public void onMapClick(final double x, final double y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces any previous tapped marker with a new one at the tapped point.
                if (!ArcgisForJsApi.LOADED) {
                    Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
                } else {
                    arcgisApi.setViewpointCenterAsync(x, y);
                    arcgisApi.removePicture("destiny_tag_touch");
                    arcgisApi.addLocateIcon("destiny_tag_touch", x, y);
                }
            }
        });
    }

    /**
     * 传感器数据变化处理
     *
     * @param sensorEvent
     */

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {// 方向传感器
            // values[0] of the orientation sensor is the azimuth in degrees.
            float degree = sensorEvent.values[0];
            // The first reading becomes the fixed reference for marker rotation.
            if (!hasOriginOretation) {
                origionOretation = -degree;
                hasOriginOretation = true;
            }

            // Only changes over 5 degrees are applied; with a stored -100, a reading of 103 gives
            // -3 and is skipped, while 107 gives -7 and rotates.
            if ((-currentOreitation - degree) > 5 || (-currentOreitation - degree) < -5) {
                // Rotates about the pointer's centre from the last applied angle, and fillAfter
                // keeps the final angle.
                RotateAnimation ra = new RotateAnimation(currentOreitation, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ra.setDuration(20);//20毫秒
                ra.setFillAfter(true);
                pointerIv.startAnimation(ra);

                currentOreitation = -degree;

                // arcgisApi is null until the first location succeeds, so the marker is only moved
                // once a map exists and is loaded.
                if (arcgisApi != null && ArcgisForJsApi.LOADED) {
                    arcgisApi.changePictureLocation(currentX, currentY, (int) (origionOretation - currentOreitation));
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

}
