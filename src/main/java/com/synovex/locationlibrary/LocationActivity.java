/*
 * Drives a full-screen indoor map screen that combines device location, a WebView-hosted ArcGIS
 * map and HTTP search and route-planning requests. onResume starts registration or the location
 * sensors. The first-location callbacks then settle the site type, load the per-floor map URLs and
 * names, and create the map and HTTP helpers. Location fixes arrive on locationHanlder and move
 * the position marker, switch basemaps on floor changes and trigger a nearby search. netHandler
 * applies search, comment and route results to the slide panel and map overlays. Most map actions
 * are gated on the static ArcgisForJsApi.LOADED flag.
 */
package com.synovex.locationlibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.synovex.locationlibrary.adapter.CommentAdapter;
import com.synovex.locationlibrary.adapter.SearchResultAdapter;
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
import com.synovex.locationlibrary.view.FloorView;
import com.synovex.locationlibrary.view.ScaleView;
import com.synovex.locationlibrary.view.SearchView;
import com.synovex.locationlibrary.view.SlideView;

import java.util.Map;
import java.util.Random;

public class LocationActivity extends Activity implements View.OnClickListener,
        SensorEventListener,
        SearchView.SearchViewEvent,
        DetailView.DetailViewEvent,
        SlideView.SlideViewEvent,
        ArcgisForJsApi.ArcgisForJsApiEvent,
        LocationApi.LocationApiEvent{

    private static final String TAG = "NavigationActivity";

    // non-zero runs in the test environment
    private static int DEBUG = 1;

    private Activity activity;

    private SensorManager mSensorManager;

    private ImageView backBtn = null, pointerIv = null;
    private GifView gifView = null;
    private WebView mMapView = null;
    private TextView failLocateTv = null;

    private SlideView slideView;

    private FloorView floorView = null;
    private ScaleView scaleView = null;
    private ImageView relocateIv = null;
    private TextView testTv = null;

    // site type, 1 : airport, 2 : exhibit;
    private int siteType = Constant.TYPE_AIRPORT;

    // current floor, heading, X, Y
    private int currentFloor = 1;
    private double currentHead = 0, currentX = 0, currentY = 0;

    // definite a locative api object, for locate
    LocationApi locationApi = null;

    // list view adapter
    SearchResultAdapter resultAdapter = null;

    // comment list view adapter
    CommentAdapter commentAdapter = null;

    // is the first location from sdk, default = true;
    boolean isFirstLocationFromSdk = true;

    /**
     * Receives location fixes from LocationApi, which gets this handler through initialManager. It
     * also receives the data-loaded signal that hides the progress ring.
     */
    private Handler locationHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // What values 1 to 5 are position updates whose obj is a string map with "x", "y",
            // "heading", "floorId" and "pathId". Each coordinate is multiplied by 1000, so an "x"
            // of "89.403" becomes 89403.0.
            if (msg.what > 0 && msg.what < 6){
                Map<String, String> param = (Map<String, String>) msg.obj;
                currentX = Double.parseDouble(param.get("x")) * 1000;
                currentY = Double.parseDouble(param.get("y")) * 1000;
                currentHead = locationApi.getHeadingIndegree(Double.parseDouble(param.get("heading")));

                int floor = Integer.parseInt(param.get("floorId"));

                // Before the map has loaded, a fix only updates the fields and the debug text; no
                // overlay is drawn.
                if (ArcgisForJsApi.LOADED) {

                    if (floor != currentFloor) {

                        // Floors outside 1 to mapUrlArr.length are ignored. For example, with four
                        // URLs a floorId of 5 changes nothing and currentFloor stays the same.
                        if (floor > 0 && floor <= mapUrlArr.length) {
                            Toast.makeText(activity, "楼层变化，当前楼层:" + floorNameArr[floor - 1], Toast.LENGTH_SHORT).show();

                            // Clearing LOADED makes every other LOADED check in this class skip
                            // map calls while the new basemap loads. Resetting
                            // isFirstLocationFromSdk makes the next fix on the new floor recentre
                            // the view and search again.
                            ArcgisForJsApi.LOADED = false;

                            isFirstLocationFromSdk = true;

                            // remove curcle image
                            arcgisForJsApi.removeCircle();

                            // remove compass image
                            arcgisForJsApi.removeCompassImg();

                            // remove picture
                            arcgisForJsApi.removeLocateIcon("destiny_tag_touch");

                            // remove near point
                            arcgisForJsApi.removeNearPoint();

                            currentFloor = floor;

                            // change map
                            arcgisForJsApi.updateBasemap(mapUrlArr[floor - 1]);

                            // change ImageButton image and label;
                            floorView.showCurrentFloor(floor, floorNameArr[floor - 1]);
                        }
                    }
                    else {

                        // Marker rotation is an offset minus currentOreitation, which holds the
                        // negated compass azimuth. For an airport at 30 degrees, currentOreitation
                        // is -30 and the angle is 70 - (-30) = 100.
                        if (siteType == Constant.TYPE_AIRPORT) {
                            arcgisForJsApi.changePictureLocation(currentX, currentY, (int) (70 - currentOreitation));
                        }
                        else {
                            arcgisForJsApi.changePictureLocation(currentX, currentY, (int) (180 - currentOreitation));
                        }

                        // Runs once per floor. It recentres on the user and, unless navigation is
                        // in progress, searches around the current position.
                        if (isFirstLocationFromSdk) {

                            arcgisForJsApi.removeCircle();

                            // set current viewpoint is mine
                            arcgisForJsApi.setViewpointCenterAsync(currentX, currentY);

                            isFirstLocationFromSdk = false;

                            if (!slideView.isInUsing()) {
                                if (siteType == Constant.TYPE_AIRPORT) {
                                    mapServiceHttpRequest.reqeustSearch(currentX, currentY, currentFloor, LocationApi.SITE_ID, 50000, 4);
                                } else if (siteType == Constant.TYPE_EXHIBIT) {
                                    int siteId = LocationApi.SITE_ID;
                                    if(DEBUG > 0){
                                        siteId = Constant.SITE_ID_EXHIBIT;
                                    }
                                    mapServiceHttpRequest.reqeustSearch(currentX, currentY, currentFloor, siteId, 50000, 5);
                                }
                            }
                        }
                    }
                }

                // The raw fix is shown in testTv and logged whether or not the map has loaded.
                testTv.setText(String.format("type=%s,x=%s,y=%s,head=%s,floor=%s,path=%s", msg.what, currentX, currentY, currentHead, floor, param.get("pathId")));
                Log.e(TAG, String.format("type=%s,x=%s,y=%s,head=%s,floor=%s,path=%s", msg.what, currentX, currentY, currentHead, floor, param.get("pathId")));
            }
            else if (msg.what == Constant.FINISH_LOAD_DATA_CODE){
                showGIF(false);
                arcgisForJsApi.removeCircle();
                Log.e(TAG, "LOAD DATA OVER");
            }
        }
    };

    /**
     * Destination chosen in gotoThereEvent. The PlanTag branch reads it and clears it to null
     * after both the success and the failure path.
     */
    SearchResult.Result searchResult = null;

    // 与服务端相关的通信请求对象
    MapServiceHttpRequest mapServiceHttpRequest = null;

    /**
     * Handles replies from MapServiceHttpRequest and LocationApi.requestComments. Most replies
     * carry the raw response text under the "result" key of the message data.
     */
    private Handler netHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MapServiceHttpRequest.TimeoutTag) {
                showGIF(false);
                Toast.makeText(activity, "网络连接超时。", Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == MapServiceHttpRequest.PlanTag) {
                showGIF(false);
                slideView.setGotoBtnEnabled(true);
                slideView.setGotoBtnText("停止导航");

                String result = msg.getData().getString("result");

                // Failure is detected by substring matches on the raw JSON rather than by parsing.
                // If the destination is on the current floor, a straight link from the user to the
                // target is drawn as a fallback; otherwise only the toast and button reset happen.
                if (result == null || result.contains("\"code\":201") || result.contains("\"code\": 400")){
                    Toast.makeText(activity, "没有发现直达路径。", Toast.LENGTH_SHORT).show();
                    slideView.recoverGotoBtn();

                    if (currentFloor == searchResult.getFloor()) {
                        arcgisForJsApi.addLocateIcon(searchResult.getX(), searchResult.getY());
                        arcgisForJsApi.addBoatTrip(pathToString(mapServiceHttpRequest.creatLinkedPath(currentX, currentY, searchResult.getX(), searchResult.getY())));
                    }
                    searchResult = null;
                }
                else {
                    // set look center is current position
                    arcgisForJsApi.setViewpointCenterAsync(currentX, currentY);

                    // deal with result
                    mapServiceHttpRequest.dealPathResult(result);
                    Log.e(TAG, mapServiceHttpRequest.getPathResult().toString());

                    // set dst location floor name, e.g. 3F - 2F
                    slideView.setPathSequanceTv(mapServiceHttpRequest.getPathResult().getPathSequance());

                    // add boat trip
                    mapServiceHttpRequest.getPathResult().setCurrentIndex(currentFloor);

                    arcgisForJsApi.addBoatTrip(pathToString(mapServiceHttpRequest.getPathResult()));

                    PathResult.Point point = mapServiceHttpRequest.getPathResult().getSliceDstPoint();
                    if (point != null) {
                        // add picture icon
                        arcgisForJsApi.addLocateIcon(point.getX(), point.getY());
                    }
                    searchResult = null;
                }

            }
            else if (msg.what == MapServiceHttpRequest.SearchByKeyTag || msg.what == MapServiceHttpRequest.SearchByPointTag) {
                showGIF(false);

                String result = msg.getData().getString("result");

                // A 201 code means no matches. In that case the previous result list and
                // near-point overlay are left as they were.
                if (result.contains("\"code\":201")){
                    Toast.makeText(activity, "没有搜索到相关信息。", Toast.LENGTH_SHORT).show();
                    return;
                }
                else{
                    // Parsing uses floorNameArr and the current position, so it needs loadData to
                    // have run and the current fix to be set.
                    mapServiceHttpRequest.dealSearchResult(result, floorNameArr, currentX, currentY);

                    Log.e(TAG, mapServiceHttpRequest.getSearchResult().toString());

                    // The adapter is created once and reused; each new result set replaces its
                    // data and notifies the list.
                    if (resultAdapter == null) {
                        resultAdapter = new SearchResultAdapter(activity);
                    }

                    resultAdapter.setResults(mapServiceHttpRequest.getSearchResult().getResultList());

                    resultAdapter.notifyDataSetChanged();

                    slideView.showSearchResult(true);

                    slideView.setResultAdapter(resultAdapter);

                    // Old near-point markers are cleared before the new ones are added, so only
                    // the latest result set is shown.
                    arcgisForJsApi.removeNearPoint();

                    arcgisForJsApi.addNearPoint(mapServiceHttpRequest.getSearchResult().getResultList());
                }
            }
            else if (msg.what == Constant.GET_COMMENT_OK_CODE){

                String result = msg.getData().getString("result");

                Log.e(TAG, result.toString());

                // A reply without code 200 is only logged. With code 200, a null response hides
                // the comment list.
                if(result.contains("\"code\":200")){

                    if (result.contains("\"response\":null")) {
                        Log.e(TAG, "comments = null");
                        slideView.showCommentLv(false);
                    }
                    else {
                        // Cuts the text from the first '[' to the first ']' inclusive and wraps it
                        // as {"commentList":[...]} so Gson can map it onto CommentListBean.
                        result = result.substring(result.indexOf("["), result.indexOf("]") + 1);

                        Log.e(TAG, result);

                        CommentListBean commentListBean = GsonUtils.getBeanFromJson("{\"commentList\":" + result + "}", CommentListBean.class);

                        for (CommentListBean.Comment user : commentListBean.getCommentList()){
                            // Star counts are random: nextInt(49) gives 0 to 48, integer division
                            // by 10 gives 0 to 4, and adding 1 yields 1 to 5. For example, 37
                            // becomes 3 + 1 = 4 stars.
                            user.setStarCount(new Random().nextInt(49) / 10 + 1);
                            user.setUser("XHID****" + new Random().nextInt(10000));
                        }

                        slideView.showCommentLv(true);

                        // The first reply creates the adapter and attaches it to the slide view;
                        // later replies replace its list in place.
                        if (commentAdapter == null){
                            commentAdapter = new CommentAdapter(activity,commentListBean.getCommentList());
                            slideView.setCommentAdapter(commentAdapter);
                        }
                        else {
                            commentAdapter.setList(commentListBean.getCommentList());
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    // floor info arrays
    private String[] floorNameArr = null, mapUrlArr = null;

    // arcgisForJsApi;
    private ArcgisForJsApi arcgisForJsApi = null;

    /**
     * Makes the setup in onResume run only on the first resume, not again when the activity comes
     * back to the foreground.
     */
    private boolean isFirstRun = true;

    /**
     * Holds the negated azimuth of the last applied orientation reading. It serves both as the
     * start angle of the next pointer animation and in the marker angle formula.
     */
    private float currentOreitation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocationApi.keepNoTitle(this);

        LocationApi.keepFullScreen(this);

        LocationApi.keepScreenOn(this);

        LocationApi.keepSoftInputHidden(this);

        setContentView(R.layout.activity_location);

        activity = this;

        // DEBUG != 0, run in test enviroment
        DEBUG = getIntent().getExtras().getInt("debug", 1);

        siteType = getIntent().getExtras().getInt("siteType", Constant.TYPE_AIRPORT);

        Log.e(TAG, "DEBUG = " + DEBUG + ", SITE_TYPE = " + siteType);

        // Exhibit sites start from preset coordinates, so the view has a position before the first
        // fix arrives.
        if (siteType == Constant.TYPE_EXHIBIT) {
            currentX = 89403;
            currentY = 159227;
        }

        // initial view
        initialView();

        // initial locate api
        initialLocateApi();
    }

    // initial views in layout
    private void initialView() {

        backBtn = (ImageView) findViewById(R.id.back_iv);
        backBtn.setOnClickListener(this);

        // show pointer image icon
        pointerIv = (ImageView) findViewById(R.id.pointer_iv);

        // show animation of gif image
        gifView = (GifView) findViewById(R.id.progress_bar);
        gifView.setGifResource(R.mipmap.progress_ring);
        // The ring starts hidden; onResume shows it while the first location is fetched.
        showGIF(false);

        // the button to reset your location
        relocateIv = (ImageView) findViewById(R.id.relocate_iv);
        relocateIv.setOnClickListener(this);

        // the button to select floor in the map
        floorView = (FloorView) findViewById(R.id.floor_view);
        // Exhibit sites hide the floor selector and never register its listener, so floor changes
        // there come only from location fixes.
        if (siteType == Constant.TYPE_EXHIBIT) {
            floorView.setVisibility(View.INVISIBLE);
        }
        else {
            // Manual floor changes repeat the clean-up and basemap swap done for a location-driven
            // floor change. Out-of-range floors show a toast instead; type 0 selects the "no lower
            // floor" text.
            floorView.setOnFloorChangedListener(new FloorView.OnFloorChangedListener() {
                @Override
                public void onFloorChanged(int type, int floor) {
                    if (ArcgisForJsApi.LOADED) {
                        if (floor > 0 && floor <= mapUrlArr.length) {
                            Toast.makeText(activity, "楼层变化，当前楼层:" + floorNameArr[floor - 1], Toast.LENGTH_SHORT).show();
                            ArcgisForJsApi.LOADED = false;

                            isFirstLocationFromSdk = true;

                            // remove curcle image
                            arcgisForJsApi.removeCircle();

                            // remove colmpass image
                            arcgisForJsApi.removeCompassImg();

                            // remove picture
                            arcgisForJsApi.removePicture("destiny_tag_touch");

                            // remove near point
                            arcgisForJsApi.removeNearPoint();

                            currentFloor = floor;

                            // change map
                            arcgisForJsApi.updateBasemap(mapUrlArr[floor - 1]);

                            // change ImageButton image and label;
                            floorView.showCurrentFloor(floor, floorNameArr[floor - 1]);
                        } else {
                            // there is no higher floor, there is no lower floor
                            Toast.makeText(activity, type == 0 ? "没有下一层。" : "没有上一层。", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }

        // the button to zoomin or zoomout the map
        scaleView = (ScaleView) findViewById(R.id.scale_view);
        // Zoom requests are ignored until the map has loaded; zoomType 0 zooms out and any other
        // value zooms in.
        scaleView.setOnScaleChangedListener(new ScaleView.OnScaleChangedListener() {
            @Override
            public void onScaleChanged(int zoomType) {
                if (ArcgisForJsApi.LOADED) {
                    if (zoomType == 0) {
                        // zoomout
                        arcgisForJsApi.setViewpointScaleAsync(false);
                    } else {
                        // zoomin
                        arcgisForJsApi.setViewpointScaleAsync(true);
                    }
                }
            }
        });

        // show spatial map
        mMapView = (WebView) findViewById(R.id.map_view);

        failLocateTv = (TextView) findViewById(R.id.fail_locate_tv);
        failLocateTv.setOnClickListener(this);

        // shows the latest location data
        testTv = (TextView) findViewById(R.id.test_tv);

        // the view to search
        slideView = (SlideView) findViewById(R.id.slide_view);
        slideView.showSearchResult(false);
        // The site type is passed on only when it is positive; finishFirstLocatedEvent sets it
        // again once the site is known.
        if (siteType > 0) {
            slideView.setSiteType(siteType);
        }

        slideView.setActivity(activity);
        // Search input stays disabled until finishFirstLocatedEvent reports a valid site and the
        // HTTP helper exists, because the search handlers call mapServiceHttpRequest.
        slideView.setSearchEtEnabled(false);
        slideView.setOnSlideEventListener(this);
        slideView.setOnSlideEventListener(this, this);
    }

    // initial locateApi object
    private void initialLocateApi() {

        locationApi = new LocationApi(activity);
        // Setting subscriber routes the LocationApiEvent callbacks (firstLocatedData,
        // finishFirstLocatedEvent, onNetworkEvent) back to this activity.
        locationApi.subscriber = this;

        // LocationApi.DEBUG is static, so this copies the activity's debug level to every
        // LocationApi user.
        LocationApi.DEBUG = DEBUG;

        locationApi.setSiteType(siteType);

        // the max wait time for getting gps
        locationApi.setWaitForGpsDelay(2000);

        locationApi.setPostLocationByTime(true);

        // Hands locationHanlder to the location manager; fixes and the data-loaded code are
        // delivered to it.
        locationApi.initialManager(locationHanlder, 1000);
    }

    // initial arcgisforjsapi object
    private void initialArcgisApi() {

        // Creating the API starts loading the WebView page; onPageFinished then builds the map.
        // That callback indexes mapUrlArr, so loadData has to run first.
        arcgisForJsApi = new ArcgisForJsApi(mMapView, this);
    }

    // initial MapServiceHttpRequest object
    private void initialHttpRequest() {

        // Replies are posted to netHandler. The HTTP helper's static DEBUG is set to 0 whatever
        // the activity's own DEBUG value is.
        mapServiceHttpRequest = new MapServiceHttpRequest(netHandler);

        MapServiceHttpRequest.DEBUG = 0;
    }

    private void loadData() {

        if (siteType == Constant.TYPE_AIRPORT) {
            // get map url arrays
            mapUrlArr = getResources().getStringArray(R.array.airport_map_url_arr);
            // get map floor name arrays
            floorNameArr = getResources().getStringArray(R.array.airport_floor_name_arr);
        } else if (siteType == Constant.TYPE_EXHIBIT) {
            // get map url arrays
            mapUrlArr = getResources().getStringArray(R.array.exhibit_map_url_arr);
            // get map floor name arrays
            floorNameArr = getResources().getStringArray(R.array.exhibit_floor_name_arr);
        }
    }


    /**
     * Besides showing progress, the ring acts as a busy flag: onClick skips relocation while it is
     * playing.
     */
    private void showGIF(boolean isShow) {
        gifView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        if (isShow) {
            gifView.play();
        } else {
            gifView.pause();
        }
    }

    // show alert dialog when the phone lacks a sensor
    private void showAlertDialog(String txt) {
        new AlertDialog.Builder(activity).setTitle("警告").setMessage("设备没有" + txt + "，可能会致使定位精度下降甚至无法正常使用。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    // converts the current floor's path slice to a "[[x,y],...]" string, or "" when there is none
    private String pathToString(PathResult pathResult){
        // getCurrentIndex is -1 when there is no slice to draw. Otherwise each point is written as
        // "[x,y]," and the final comma is deleted. For points (1,2) and (3,4) the result is
        // "[[1,2],[3,4]]".
        int index = pathResult.getCurrentIndex();
        String line = "";
        StringBuilder sb = new StringBuilder();

        if (index != -1 && pathResult.getPathSliceList().get(index).isHasPath()) {
            sb.append("[");
            for (PathResult.Point point : pathResult.getPathSliceList().get(index).getPointList()){
                sb.append("[");
                sb.append(point.getX());
                sb.append(",");
                sb.append(point.getY());
                sb.append("]");
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            line = sb.toString();
        }

        return line;
    }

    @Override
    protected void onResume() {

        // Runs only on the first resume. It registers for orientation updates and either registers
        // the device or starts the sensors directly. After registration, onNetworkEvent starts the
        // sensors when REGISTER_OK_CODE arrives.
        if (isFirstRun) {

            isFirstRun = false;

            // for listener orientation change
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

            showGIF(true);

            // REGISTERED is static, so a device registered by an earlier instance in the same
            // process goes straight to startSensors.
            if (!RegisterManageHttpRequest.REGISTERED) {
                locationApi.register("YOUR_REGISTER_ACCOUNT", LocationApi.getDeviceImei(activity));
            }
            else {
                locationApi.startSensors();
            }
        }
        super.onResume();
    }



    @Override
    protected void onDestroy() {

        // stop sensors
        mSensorManager.unregisterListener(this);

        // release the location api
        locationApi.destroy();

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        // Relocation needs a loaded map and no running progress ring. It recentres on the last fix
        // and asks LocationApi to reset its location.
        if (view.getId() == R.id.relocate_iv){
            if (!ArcgisForJsApi.LOADED) {
                Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
            }
            else {
                if (!gifView.isPlaying()) {
                    arcgisForJsApi.setViewpointCenterAsync(currentX, currentY);
                    locationApi.resetLocation();
                }
            }
        }
        else if (view.getId() == R.id.back_iv){
            finish();
        }
        else if (view.getId() == R.id.fail_locate_tv){
            showGIF(true);
            failLocateTv.setVisibility(View.INVISIBLE);
            slideView.showChoiceMapLL(false);
            locationApi.startSensors();
        }
    }

    // SensorEventListener method implementation
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {

            // values[0] is the azimuth in degrees of the orientation sensor.
            float degree = sensorEvent.values[0];

            // -currentOreitation is the last applied azimuth, so only changes of more than 5
            // degrees are applied. From 10 degrees, a reading of 13 is ignored (difference -3),
            // while 20 rotates the pointer from -10 to -20.
            if (-currentOreitation - degree > 5 || -currentOreitation - degree < -5) {

                RotateAnimation ra = new RotateAnimation(currentOreitation, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                ra.setDuration(20);

                // FillAfter keeps the pointer at its end angle, so each short animation starts
                // where the previous one stopped.
                ra.setFillAfter(true);

                pointerIv.startAnimation(ra);

                currentOreitation = -degree;

                // arcgisForJsApi stays null until finishFirstLocatedEvent, and sensor events can
                // arrive before that, so both checks are needed.
                if (arcgisForJsApi != null && ArcgisForJsApi.LOADED) {
                    if (siteType == Constant.TYPE_AIRPORT) {
                        arcgisForJsApi.changePictureLocation(currentX, currentY, (int) (70 - currentOreitation));
                    } else {
                        arcgisForJsApi.changePictureLocation(currentX, currentY, (int) (180 - currentOreitation));
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    // LocateApi method implementation
    // get first location From Manage Service
    @Override
    public void firstLocatedData(FirstLocationBean firstLocateBean) {

        Log.e(TAG, firstLocateBean.toString());

        // The sensors are stopped before the first fix is posted; they are started again only
        // through registration, the retry text or choiceMapEvent.
        locationApi.stopSensors();

        locationApi.postFirstLocation(firstLocateBean);
    }

    @Override
    public void finishFirstLocatedEvent(int siteId) {
        Log.e(TAG, "finishFirstLocatedEvent siteId =" + siteId);

        showGIF(false);

        // A positive siteId means the first location succeeded. Only Constant.SITE_ID_AIRPORT
        // selects airport; every other positive id becomes exhibit, overriding the type from the
        // intent.
        if (siteId > 0) {

            if (siteId == Constant.SITE_ID_AIRPORT) {
                siteType = Constant.TYPE_AIRPORT;
            } else {
                siteType = Constant.TYPE_EXHIBIT;
                floorView.setVisibility(View.INVISIBLE); // exhibit has no floor switching
            }
            slideView.setSiteType(siteType);
            locationApi.setSiteType(siteType);

            // load data
            loadData();

            // initial arcgis map
            initialArcgisApi();

            initialHttpRequest();

            // Search is enabled only now, after mapServiceHttpRequest exists.
            slideView.setSearchEtEnabled(true);
        }
        else {
            // Failure shows the retry text and the manual map-choice panel; choiceMapEvent handles
            // that choice.
            failLocateTv.setVisibility(View.VISIBLE);
            slideView.setSearchEtEnabled(false);
            slideView.showChoiceMapLL(true);
        }
    }

    @Override
    public void onNetworkEvent(int type, String result){
        Log.e(TAG, result);
        // A successful registration continues the startup flow by starting the sensors, as
        // onResume does when the device is already registered.
        if (type == Constant.REGISTER_OK_CODE){
            locationApi.startSensors();
        }
        else if (type == Constant.CONNECT_TIEMOUT_CODE) {
            Toast.makeText(activity, "网络连接超时。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEditViewEvent(int type) {

        Log.e(TAG, "onEditViewEvent type = " + type);

        // Only type 2, a keyword search, is handled. For exhibit sites in debug mode, this path
        // uses the test site id 85100002.
        if (type == 2) {
            if (!ArcgisForJsApi.LOADED){
                Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
            }
            else {

                String content = slideView.getSearchKeyword();

                // Empty and null keywords get a toast instead of a request. The keyword search
                // asks for up to 30 results, and its reply goes to the SearchByKeyTag branch of
                // netHandler.
                if (content != null && !"".equals(content)) {
                    showGIF(true);

                    int siteId = LocationApi.SITE_ID;

                    if (siteType == Constant.TYPE_EXHIBIT){
                        if (DEBUG > 0) {
                            siteId = Constant.SITE_ID_EXHIBIT;
                        }
                    }
                    mapServiceHttpRequest.reqeustSearch(siteId, content, 30);
                } else {
                    Toast.makeText(activity, "关键字不能为空。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Category selection runs the same keyword search as onEditViewEvent, with the category name
     * as the keyword. The same siteId rule applies.
     */
    @Override
    public void onSelectVarietyEvent(int type, String typeName){

        Log.e(TAG, "onSelectVarietyEvent type= " + type);

        if (!ArcgisForJsApi.LOADED){
            Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
        }
        else {

            showGIF(true);

            int siteId = LocationApi.SITE_ID;
            if (siteType == Constant.TYPE_EXHIBIT){
                if(DEBUG > 0) {
                    siteId = Constant.SITE_ID_EXHIBIT;
                }
            }
            mapServiceHttpRequest.reqeustSearch(siteId, typeName, 30);
        }
    }

    @Override
    public void onResultListViewEvent(SearchResult.Result result, int position) {

        Log.e(TAG, "onResultListViewEvent result = " + result);

        // Details and comments are skipped while navigation is in use, so an active route keeps
        // its panel. Comments are requested only for airport sites.
        if (!slideView.isInUsing()){
            slideView.setDetailData(result);

            if (siteType == Constant.TYPE_AIRPORT) {
                locationApi.requestComments(netHandler, result.getPoiId());
            }
        }

        // Clears the map-click marker before the selected result is shown.
        arcgisForJsApi.removeLocateIcon("destiny_tag_touch");

        // The destination icon is drawn only when the result is on the floor now shown; the floor
        // label is set in every case.
        if(result.getFloor() == currentFloor){
            // add picture icon
            arcgisForJsApi.addLocateIcon(result.getX(), result.getY());
        }
        // set dst location floor name, e.g. 3F - 2F
        slideView.setPathSequanceTv(floorNameArr[result.getFloor() - 1]);

        slideView.changeChildView(false);
        
        // Broadcasts the chosen place's poi id and name under Constant.SEARCH_RESULT_ACTION.
        sendSearchResultDetail(result.getPoiId(), result.getName());
    }

    @Override
    public void gotoThereEvent(SearchResult.Result result, boolean isCancled) {

        Log.e(TAG, "result = " + result.toString() + ", isCancled = " + isCancled);

        // A new route needs network access and a first fix on the current floor. If either is
        // missing, the go button is restored and no request is sent.
        if (!isCancled){
            if (!NetUtils.checkInternetState(activity)) {
                slideView.recoverGotoBtn();
                Toast.makeText(activity, "网络未连接...", Toast.LENGTH_SHORT).show();
            }
            else if (isFirstLocationFromSdk){
                slideView.recoverGotoBtn();
                Toast.makeText(activity, "正在获取当前位置信息，请稍等...", Toast.LENGTH_SHORT).show();
            }
            else {
                showGIF(true);
                slideView.setGotoBtnEnabled(false);
                slideView.setGotoBtnText("正在规划路径...");
                arcgisForJsApi.removeLocateIcon();
                // Stores the destination so the PlanTag branch can draw the fallback line if
                // planning fails.
                searchResult = result;

                int siteId = LocationApi.SITE_ID;
                if (siteType == Constant.TYPE_EXHIBIT){
                    if(DEBUG > 0) {
                        siteId = Constant.SITE_ID_EXHIBIT;
                    }
                }

                // The destination coordinates come before the current position in this call,
                // followed by the current floor, the destination floor and the site id.
                mapServiceHttpRequest.reqeustPlan(result.getX(), result.getY(), currentX, currentY, currentFloor, result.getFloor(), siteId);
            }
        }
        else {
            // Cancelling removes the route and destination icon and restores the destination's
            // floor name in place of the route sequence.
            arcgisForJsApi.removeBoatTrip();
            arcgisForJsApi.removeLocateIcon();
            slideView.setPathSequanceTv(floorNameArr[result.getFloor() - 1]);
        }
    }

    @Override
    public void cancleShowDetailEvent() {
        Log.e(TAG, "cancleShowDetailEvent");
        // Returns the slide view from the detail page to the list and removes the destination
        // icon.
        slideView.changeChildView(true);
        arcgisForJsApi.removeLocateIcon();
    }

    @Override
    public void callTelEvent(final String tel) {
        // 参数 tel : 拨打的电话号码
        Log.e(TAG, "tel = " + tel);
        // ACTION_CALL dials directly and needs the CALL_PHONE permission. Without it, only a toast
        // is shown and no request is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "没有拨打电话的权限，请到设置界面开通该权限。", Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri
                    .parse("tel:" + tel));
            startActivity(intent);
        }
    }

    private void sendSearchResultDetail(int poi, String name) {
        // Receivers of Constant.SEARCH_RESULT_ACTION get the extras "poi" (int) and "name".
        Intent intent = new Intent(Constant.SEARCH_RESULT_ACTION);
        intent.putExtra("poi", poi);
        intent.putExtra("name", name);
        activity.sendBroadcast(intent);
    }

    // ArcgisForJsApi method implementation

    /**
     * load arcgis map finished
     */
    @Override
    public void onPageFinished() {

        Log.e(TAG, "onPageFinished");

        // currentFloor starts at 1, or whatever floor a fix has already set, so the first map
        // shows mapUrlArr[currentFloor - 1].
        String mapUrl = mapUrlArr[currentFloor - 1];

        arcgisForJsApi.creatArcGISMap(mapUrl);

        // The overlay is keyed by the numeric site type turned into a string.
        arcgisForJsApi.creatGraphicsOverlay("" + siteType);

        String floorName = floorNameArr[currentFloor - 1];

        // initial the button to show floor
        floorView.showCurrentFloor(currentFloor, floorName);

    }

    /**
     * map begin loaded or refresh
     */
    @Override
    public void mapLoading() {

        Log.e(TAG, "mapLoading");

        // Map controls are disabled while the basemap loads and re-enabled in mapLoaded.
        relocateIv.setEnabled(false);

        floorView.setBtnEnabled(false);

        scaleView.setBtnEnabled(false);

        // During navigation the old floor's route and icon are removed; mapLoaded redraws the
        // slice for the new floor.
        if (slideView.isInUsing()){
            arcgisForJsApi.removeBoatTrip();
            arcgisForJsApi.removeLocateIcon();
        }
    }

    /**
     * map finished loaded
     */
    @Override
    public void mapLoaded() {

        Log.e(TAG, "mapLoaded");

        // Posts to the UI thread because the body changes views and map overlays.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                relocateIv.setEnabled(true);

                floorView.setBtnEnabled(true);

                scaleView.setBtnEnabled(true);

                // While navigating, the route slice and end icon for the floor now shown are
                // redrawn from the path stored in mapServiceHttpRequest.
                if (slideView.isInUsing()) {
                    // add boat trip
                    mapServiceHttpRequest.getPathResult().setCurrentIndex(currentFloor);

                    arcgisForJsApi.addBoatTrip(pathToString(mapServiceHttpRequest.getPathResult()));

                    PathResult.Point point = mapServiceHttpRequest.getPathResult().getSliceDstPoint();
                    if (point != null) {
                        // add picture icon
                        arcgisForJsApi.addLocateIcon(point.getX(), point.getY());
                    }
                }

                // add curcle image
                arcgisForJsApi.addCircle(currentX, currentY);

                // add compass image;
                if (siteType == Constant.TYPE_AIRPORT) {
                    arcgisForJsApi.addCompassImg(currentX, currentY, (int) (70 - currentOreitation));
                } else {
                    arcgisForJsApi.addCompassImg(currentX, currentY, (int) (180 - currentOreitation));
                }

                // 根据坐标设置视图中心
                arcgisForJsApi.setViewpointAsync(currentX, currentY, 1);
            }
        });
    }

    /**
     * marks the clicked point on the map and searches nearby places
     *
     * @param x the target point location x
     * @param y the target point location y
     */
    @Override
    public void onMapClick(final double x, final double y) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e(TAG, "onMapClick");

                if (!ArcgisForJsApi.LOADED){
                    Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Map clicks are ignored while navigating. Otherwise the view recentres on the
                    // tapped point, its marker is moved there, and a nearby search runs on the
                    // current floor.
                    if (!slideView.isInUsing()) {
                        showGIF(true);
                        arcgisForJsApi.setViewpointCenterAsync(x, y);
                        arcgisForJsApi.removeLocateIcon("destiny_tag_touch");
                        arcgisForJsApi.addLocateIcon("destiny_tag_touch", x, y);
                        int siteId = LocationApi.SITE_ID;
                        if (siteType == Constant.TYPE_EXHIBIT){
                            if(DEBUG > 0) {
                                siteId = Constant.SITE_ID_EXHIBIT;
                            }
                        }
                        mapServiceHttpRequest.reqeustSearch(x, y, currentFloor, siteId, 50000, 0);
                    }
                }
            }
        });
    }

    @Override
    public void choiceMapEvent(int mapType) {

        // The user's manual site choice replaces the site type. The sensors then restart, so the
        // first-location flow runs again with that type.
        showGIF(true);
        slideView.showChoiceMapLL(false);
        failLocateTv.setVisibility(View.INVISIBLE);

        // reset site type
        siteType = mapType;
        locationApi.setSiteType(siteType);
        locationApi.startSensors();
    }
}
