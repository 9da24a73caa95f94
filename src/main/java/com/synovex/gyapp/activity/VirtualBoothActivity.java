/*
 * Shows a floor map in a WebView through ArcgisForJsApi, places the user on it from LocationApi
 * position messages, marks booths found near the user, and runs a chain of HTTP calls that claims
 * a ticket. On its first onResume the activity starts the orientation sensor and location sensors.
 * The first fix is posted back, and only a matching site id leads finishFirstLocatedEvent to build
 * the map and HTTP objects. After the map loads, the first fix centres the view and starts one
 * booth search, whose reply starts a 5-second timer that re-sorts booths by distance. The static
 * ArcgisForJsApi.LOADED flag gates every map call, and netHandler steps through the ticket replies
 * one request at a time.
 */
package com.synovex.gyapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.QuickCodeUtils;
import com.synovex.gyapp.customview.PopWindowEditInfos;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.AccountBean;
import com.synovex.gyapp.entity.MessageBean;
import com.synovex.gyapp.http.TicketManageHttpRequest;
import com.synovex.locationlibrary.api.ArcgisForJsApi;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.customview.GifView;
import com.synovex.locationlibrary.entity.BoothListBean;
import com.synovex.locationlibrary.entity.FirstLocationBean;
import com.synovex.locationlibrary.entity.User;
import com.synovex.locationlibrary.http.MapServiceHttpRequest;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.FileUtils;
import com.synovex.locationlibrary.util.GsonUtils;
import com.synovex.locationlibrary.util.SPUtils;
import com.synovex.locationlibrary.util.TimeUtils;
import com.synovex.locationlibrary.view.BoothView;
import com.synovex.locationlibrary.view.ScaleView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualBoothActivity extends Activity  implements View.OnClickListener, SensorEventListener, BoothView.BoothViewEvent, LocationApi.LocationApiEvent,
		ArcgisForJsApi.ArcgisForJsApiEvent, PopWindowEditInfos.PopWindowEditInfosEvent{
	private static final String TAG = "VirtualBoothActivity";
	/**
	 * Overwritten in onCreate from the "debug" extra, then handed to LocationApi.
	 */
	private static int DEBUG = 1;
	/**
	 * Read from the "siteType" extra; passed to LocationApi and used as the graphics overlay name
	 * in onPageFinished.
	 */
	private int siteType = 1;
	/**
	 * finishFirstLocatedEvent builds the map only when the reported site equals this value; the
	 * booth search also sends it.
	 */
	private static final int SITE_ID = 85100001;

	private ImageView backBtn;
	private ImageView pointerIv = null;
	private GifView gifView = null;
	private WebView mMapView = null;
	private TextView failLocateTv = null;
	private ScaleView scaleView = null;
	private ImageView relocateIv = null;
	private BoothView slideView;
	/**
	 * One-based floor number, used as index plus one into mapUrlArr and floorNameArr.
	 */
	private int currentFloor = 1;
	private double currentHead = 0;
	/**
	 * Positions are stored as the received x and y times 1000, and every map call and booth
	 * distance uses this scaled unit.
	 */
	private double currentX = 0;
	private double currentY = 0;

	private SensorManager mSensorManager;
	LocationApi locationApi =null;
	private Activity activity;
	/**
	 * True until the first fix on a loaded map. It is set again on a floor change, so the next fix
	 * recentres the new basemap.
	 */
	boolean isFirstLocationFromSdk = true;

	/**
	 * Given to LocationApi.initialManager. Codes 1 to 5 carry a position, and the other two codes
	 * end loading or refresh booth distances.
	 */
	private Handler locationHanlder  = new Handler() {
		public void handleMessage(Message msg){
			// These messages carry a Map of strings with x, y, heading, floorId and pathId; each
			// is parsed directly.
			if (msg.what > 0 && msg.what < 6){
				Map<String, String> param = (Map<String, String>)msg.obj;
				// Example: x "12.5" becomes 12500.0.
				currentX = Double.parseDouble(param.get("x")) * 1000;
				currentY = Double.parseDouble(param.get("y")) * 1000;
				currentHead = locationApi.getHeadingIndegree(Double.parseDouble(param.get("heading")));
				int floor = Integer.parseInt(param.get("floorId"));
				// Coordinates are updated even before the map loads, so mapLoaded can draw the
				// marker at the latest fix.
				if (ArcgisForJsApi.LOADED) {
					if (floor != currentFloor) {
						// A floor outside 1 to the array length leaves currentFloor unchanged, so
						// the same check runs again on the next fix.
						if (floor >0 && floor<= mapUrlArr.length) {
							Toast.makeText(activity, "楼层变化，当前楼层:"+floorNameArr[floor-1], Toast.LENGTH_SHORT).show();
							// Clearing LOADED makes this handler, the timer refresh and
							// onSensorChanged skip map calls until the new basemap has loaded.
							ArcgisForJsApi.LOADED =false;
							isFirstLocationFromSdk = true;
							arcgisApi.removeCircle();
							arcgisApi.removePicture("icon_tag");
							// Removing the booth pictures also clears isAddPicture, so
							// showBooth(true) redraws them after the floor change.
							showBooth(false);
							arcgisApi.updateBasemap(mapUrlArr[floor-1]);
							currentFloor = floor;
						}
					} else {
						// The rotation is the first sensor heading minus the current one, both
						// stored negated. Example: a first reading of 30 and a current reading of
						// 75 give -30 - (-75) = 45.
						arcgisApi.changePictureLocation(currentX, currentY,(int)(origionOretation - currentOreitation));
						if (isFirstLocationFromSdk) {
							arcgisApi.removeCircle();
							arcgisApi.setViewpointCenterAsync(currentX, currentY);
							isFirstLocationFromSdk = false;
							// The search runs only while no booth list is held; once a list is
							// stored, a later first fix only redraws the booths.
							if (boothListBean==null)
								mapServiceHttpRequest.reqeustSearch(currentX, currentY, 1,SITE_ID,MAX_DISTANCE, 5);
							else
								showBooth(true);
						}
					}
				}
				Log.e(TAG,String.format("type=%s,x=%s,y=%s,head=%s,floor=%s,path=%s",msg.what, currentX, currentY , currentHead, floor, param.get("pathId")));
			}else if(msg.what ==Constant.FINISH_LOAD_DATA_CODE) {//数据加载完毕
				showGIF(false);
				arcgisApi.removeCircle();
				Log.e(TAG, "LOAD DATA OVER");
			}else if(msg.what ==Constant.UPDATE_DISTANCE_CODE) {//定时刷新展位距离
				if(ArcgisForJsApi.LOADED) {
					showBooth(true);
					calculateDistance();
				}
			}
		}
	};

	BoothListBean boothListBean = null;
	MapServiceHttpRequest mapServiceHttpRequest = null;
	private static final int MAX_DISTANCE = 500000000;
	/**
	 * Receives replies from both MapServiceHttpRequest and TicketManageHttpRequest, told apart by
	 * msg.what, with the body under the "result" key.
	 */
	private Handler netHandler = new Handler() {
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if (msg.what ==MapServiceHttpRequest.TimeoutTag) {
				showGIF(false);
				Toast.makeText(activity, "网络连接超时。", Toast.LENGTH_SHORT).show();
			}else if (msg.what == MapServiceHttpRequest.SearchByPointTag) {
				showGIF(false);
				String result = msg.getData().getString("result");
				Log.e(TAG, result);
				// A reply containing code 201 counts as no results; the booth list stays as it was
				// and no timer starts.
				if (result.contains("\"code\":201")){
					Toast.makeText(activity, "没有搜索到相关信息。", Toast.LENGTH_SHORT).show();
				}else {
					boothListBean = GsonUtils.getBeanFromJson(result,BoothListBean.class);
					// If the map is still loading, mapLoaded draws the booths later.
					if (ArcgisForJsApi.LOADED) {
						showBooth(true);
						calculateDistance();
					}
					// The task runs on the timer thread and posts UPDATE_DISTANCE_CODE to
					// locationHanlder, so distance work runs on that handler's thread; onDestroy
					// cancels the timer held here.
					timer = new Timer();
					TimerTask timerTask = new TimerTask() {
						public void run() {
							Message message = new Message();
							message.what = Constant.UPDATE_DISTANCE_CODE;
							locationHanlder.sendMessage(message);
						}
					};
					timer.schedule(timerTask, 5000,5000);
				}
			}else if (msg.what == 55) { //获取票总数
				String result = msg.getData().getString("result");
				Log.e(TAG, result);
				int ticketSum = 0;
				try {
					ticketSum = Integer.parseInt(new JSONObject(result).getString("response"));
					Log.e(TAG,"ticketSum = "+ ticketSum);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (ticketSum == 0) {
					showGIF(false);
					slideView.setTicketTvEnabled(false);
					Toast.makeText(activity, "很抱歉，数博会免费门票已经被领取完了...", Toast.LENGTH_SHORT).show();
				} else if (ticketSum < 0){
					showGIF(false);
					slideView.setTicketTvEnabled(false);
					Toast.makeText(activity, "很抱歉，您已经领取过数博会免费门票了...", Toast.LENGTH_SHORT).show();
				} else {
					ticketManageHttpRequest.login("13800000000", "YOUR_PASSWORD");
				}
			}else if (msg.what == 44) { //登录
				String result = msg.getData().getString("result");
				try {
					JSONObject jsonObject = new JSONObject(result);
					token = jsonObject.getString("token");
					Log.e(TAG,"token received");
				} catch (JSONException e) {
					e.printStackTrace();
					showGIF(false);
					Toast.makeText(activity, "很抱歉，领取数博会免费门票失败了...", Toast.LENGTH_SHORT).show();
					return;
				}
				ticketManageHttpRequest.submitOrder("张三",
						"13800000000",token);
			}else if (msg.what == 11) { //提交订单
				String result = msg.getData().getString("result");
				Log.e(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					orderId = jsonObject.getString("id");
					payStatus = jsonObject.getInt("paystatus");
					Log.e(TAG,"orderId = "+ orderId + ", payStatus = "+ payStatus);
				} catch (JSONException e) {
					e.printStackTrace();
					showGIF(false);
					Toast.makeText(activity, "很抱歉，领取数博会免费门票失败了...", Toast.LENGTH_SHORT).show();
					return;
				}
				ticketManageHttpRequest.searchOrder(orderId, token);
			}else if (msg.what == 22) { //查看订单详情
				String result = msg.getData().getString("result");
				Log.e(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					payStatus = jsonObject.getInt("paystatus");
					result = jsonObject.getString("catalog");
					JSONArray jsonArray = new JSONArray(result);
					result = jsonArray.getString(0);
					jsonObject = new JSONObject(result);
					catalogId = jsonObject.getString("id");
					Log.e(TAG,"catalogId = "+ catalogId + ", payStatus = "+ payStatus);
				} catch (JSONException e) {
					e.printStackTrace();
					showGIF(false);
					Toast.makeText(activity, "很抱歉，领取数博会免费门票失败了...", Toast.LENGTH_SHORT).show();
					return;
				}
				ticketManageHttpRequest.getTicketCertification("张三",
						"13800000000",catalogId, token);
			}else if (msg.what == 33) { //领取门票
				String result = msg.getData().getString("result");
				Log.e(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					qrCode = jsonObject.getString("qr");
					SPUtils.instance(activity).setTicketQrCode(qrCode);
					Log.e(TAG,"qrCode = "+ qrCode);
				} catch (JSONException e) {
					e.printStackTrace();
					showGIF(false);
					Toast.makeText(activity, "很抱歉，领取数博会免费门票失败了...", Toast.LENGTH_SHORT).show();
					return;
				}
				showGIF(false);
				QuickCodeUtils.createQRImage(qrCode,200,200, null, LocationApi.FILE_DIR+"/ticket.jpg");
				Toast.makeText(activity, "成功领取数博会免费门票，请到我的界面查看门票信息...", Toast.LENGTH_SHORT).show();
				sendMsg("示例企业","恭喜您成功领取到了数博会门票，请到我的界面查看门票信息。");

				// An account row exists here, because the chain only starts once gainTicket has
				// found one or onRegisterEvent has saved one.
				AccountBean accountBean = DBManager.instance(activity).selectAccount();
				User user =new User(accountBean.getName(),accountBean.getCompany(),accountBean.getPosition(),
						accountBean.getTel(),accountBean.getEmail());
				ticketManageHttpRequest.postUserInfos(user);
			}

		}
	};


	/**
	 * Floor names and basemap URLs in parallel arrays, both indexed by floor minus one, and filled
	 * in loadData only after the site check passes.
	 */
	private String[] floorNameArr = null;
	private String[] mapUrlArr = null;
	private ArcgisForJsApi arcgisApi = null;

	/**
	 * The starting intent must carry extras, because the result of getExtras() is used without a
	 * check.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApi.keepNoTitle(this);
		LocationApi.keepFullScreen(this);
		LocationApi.keepScreenOn(this);
		LocationApi.keepSoftInputHidden(this);
		setContentView(com.synovex.gyapp.R.layout.activity_virtual_booth);
		activity = this;
		DEBUG = getIntent().getExtras().getInt("debug",1);
		siteType = getIntent().getExtras().getInt("siteType",1);
		Log.e(TAG,"DEBUG = "+DEBUG+", SITE_TYPE = "+siteType);
		initialView();
		initialLocateApi();

	}

	private void initialView(){
		backBtn = (ImageView) findViewById(com.synovex.gyapp.R.id.back_iv);
		backBtn.setOnClickListener(this);
		pointerIv =(ImageView)findViewById(com.synovex.gyapp.R.id.pointer_iv);
		gifView = (GifView) findViewById(com.synovex.gyapp.R.id.progress_bar);
		gifView.setGifResource(com.synovex.gyapp.R.mipmap.progress_ring);
		showGIF(false);
		relocateIv = (ImageView)findViewById(com.synovex.gyapp.R.id.relocate_iv);
		relocateIv.setOnClickListener(this);
		scaleView = (ScaleView)findViewById(com.synovex.gyapp.R.id.scale_view);
		scaleView.setOnScaleChangedListener(new ScaleView.OnScaleChangedListener() {
			@Override
			public void onScaleChanged(int zoomType) {
				if (ArcgisForJsApi.LOADED) {
					if (zoomType == 0)
						arcgisApi.setViewpointScaleAsync(false);
					else
						arcgisApi.setViewpointScaleAsync(true);
				}
			}
		});
		mMapView = (WebView)findViewById(com.synovex.gyapp.R.id.map_view);
		failLocateTv = (TextView)findViewById(com.synovex.gyapp.R.id.fail_locate_tv);
		failLocateTv.setOnClickListener(this);

		slideView = (BoothView)findViewById(com.synovex.gyapp.R.id.slide_view);
		slideView.setActivity(activity);
		slideView.showInfosRL(false);
		slideView.showOtherLL(false);
		slideView.setHintTv(false);
		slideView.setNameTv(false);
		slideView.setInUsing(false);
		slideView.setOnBoothViewListener(this);
	}

	private void initialLocateApi(){
		locationApi =new LocationApi(activity);
		// Routes firstLocatedData, finishFirstLocatedEvent and onNetworkEvent to this activity;
		// position updates arrive in locationHanlder.
		locationApi.subscriber = this;
		locationApi.DEBUG = DEBUG;
		locationApi.setSiteType(siteType);
		locationApi.setWaitForGpsDelay(2000);
		locationApi.setPostLocationByTime(true);
		locationApi.initialManager(locationHanlder, 1000);
	}

	/**
	 * Created only after the site check passes; page, load and click callbacks arrive through the
	 * interface this activity implements.
	 */
	private void initialArcgisApi(){
		arcgisApi =new ArcgisForJsApi(mMapView, this);
	}

	/**
	 * The requests post their replies to netHandler; DEBUG 0 is set right after construction.
	 */
	private void initialHttpRequest(){
		mapServiceHttpRequest = new MapServiceHttpRequest(netHandler);
		mapServiceHttpRequest.DEBUG = 0;
	}

	private void loadData(){
		mapUrlArr = getResources().getStringArray(com.synovex.gyapp.R.array.airport_map_url_arr);
		floorNameArr = getResources().getStringArray(com.synovex.gyapp.R.array.airport_floor_name_arr);
	}

	/**
	 * INVISIBLE keeps the ring's layout space, and onClick ignores relocate taps while the ring is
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

	/**
	 * Sets each booth's distance in received units and sorts the nearest first. Example: a booth
	 * at (3000, 4000) with the user at (0, 0) gives sqrt = 5000, which is cast to int and divided
	 * by 1000, giving 5.
	 */
	private void calculateDistance() {
		if (boothListBean!=null) {

			Iterator iter = boothListBean.getResultList().iterator();
			while (iter.hasNext()) {
				BoothListBean.Booth result = (BoothListBean.Booth) iter.next();
				double d = (result.getX() - currentX) * (result.getX() - currentX) + (result.getY() - currentY) * (result.getY() - currentY);
				result.setDistance((int) Math.sqrt(d) / 1000);
			}
			// Sorting ascending by subtraction puts the nearest booth at index 0.
			Collections.sort(boothListBean.getResultList(), new Comparator() {
				public int compare(Object a, Object b) {
					int one = ((BoothListBean.Booth) a).getDistance();
					int two = ((BoothListBean.Booth) b).getDistance();
					return one - two;
				}
			});
			// The nearest booth is highlighted only while the booth pictures are on the map.
			if (isAddPicture) {
				BoothListBean.Booth result = boothListBean.getResultList().get(0);
				// Within 50, the nearest booth gets the larger highlighted picture (30, 90, true).
				// If another booth is shown, its plain picture (20, 80, false) is restored first,
				// and nothing changes while the slide view is playing.
				if (result.getDistance() < 50) {
					if (!slideView.isInUsing()) {
						slideView.setBoothData(result);
						arcgisApi.removePicture("tag_" + result.getPoiid());
						arcgisApi.addBoothImg("tag_" + result.getPoiid(), result.getX(), result.getY(), 30, 90, true);
					} else {
						if (!slideView.isPlaying()) {
							if (result.getPoiid() == slideView.getResult().getPoiid()) {
								slideView.setDistanceTv();
							} else {
								slideView.setInUsing(false);
								arcgisApi.removePicture("tag_" + slideView.getResult().getPoiid());
								arcgisApi.addBoothImg("tag_" + slideView.getResult().getPoiid(), slideView.getResult().getX(), slideView.getResult().getY(), 20, 80, false);
								slideView.setBoothData(result);
								arcgisApi.removePicture("tag_" + result.getPoiid());
								arcgisApi.addBoothImg("tag_" + result.getPoiid(), result.getX(), result.getY(), 30, 90, true);
							}
						}
					}
				} else {
					// Out of range, the shown booth returns to its plain picture unless the slide
					// view is playing.
					if (slideView.isInUsing()) {
						if (!slideView.isPlaying()) {
							slideView.setInUsing(false);
							arcgisApi.removePicture("tag_" + slideView.getResult().getPoiid());
							arcgisApi.addBoothImg("tag_" + slideView.getResult().getPoiid(), slideView.getResult().getX(), slideView.getResult().getY(), 20, 80, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Whether booth pictures are currently on the map; calculateDistance highlights only when it
	 * is true.
	 */
	private boolean isAddPicture = false;
	private void showBooth(boolean isShow){
		// Adds or removes one map picture per booth, each keyed "tag_" plus its poiid. Does
		// nothing until a search result is stored in boothListBean. isAddPicture records which way
		// the last pass went, and a pass the same way as the last is skipped.
		if(boothListBean!=null &&!(isAddPicture && isShow) && !( !isAddPicture && !isShow)) {
			isAddPicture = isShow;
			Iterator iter = boothListBean.getResultList().iterator();
			while (iter.hasNext()) {
				BoothListBean.Booth result = (BoothListBean.Booth) iter.next();
				if (isShow) {
					Log.e(TAG, " -- >" + result.getPoiid());
					arcgisApi.addBoothImg("tag_" + result.getPoiid(), result.getX(), result.getY(), 20, 80, false);
				}else {
					arcgisApi.removePicture("tag_" + result.getPoiid());
				}
			}
		}
	}

	/**
	 * Setup in onResume runs once; later resumes only call super.
	 */
	private  boolean isFirstRun =true;

	@Override
	protected void onResume() {
		if (isFirstRun) {
			isFirstRun = false;
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// Orientation readings drive onSensorChanged at game rate until onDestroy unregisters.
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
			showGIF(true);
			// An unregistered device registers first, and onNetworkEvent starts the sensors after
			// REGISTER_OK_CODE; otherwise sensors start at once.
			if (!RegisterManageHttpRequest.REGISTERED) {
				locationApi.register("YOUR_CHECK_CODE", locationApi.getDeviceImei(activity));
			} else {
				locationApi.startSensors();
			}
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
		// mSensorManager is assigned only in the first onResume.
		mSensorManager.unregisterListener(this);
		locationApi.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Recentres on the last fix and resets location, but only when the map is loaded and the
		// progress ring is not playing.
		if (view.getId() == com.synovex.gyapp.R.id.relocate_iv) {
			if (!ArcgisForJsApi.LOADED) {
				Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
			} else if (!gifView.isPlaying()) {
				arcgisApi.setViewpointCenterAsync(currentX,currentY);
				locationApi.resetLocation();
			}
		} else if (view.getId() == com.synovex.gyapp.R.id.back_iv) {
			finish();
		} else if (view.getId() == com.synovex.gyapp.R.id.fail_locate_tv) {
			showGIF(true);
			failLocateTv.setVisibility(View.INVISIBLE);
			locationApi.startSensors();
		}
	}

	@Override
	public void firstLocatedData(FirstLocationBean firstLocationBean) {
		Log.e(TAG,firstLocationBean.toString());
		locationApi.stopSensors();
		locationApi.postFirstLocation(firstLocationBean);
	}

	@Override
	public void finishFirstLocatedEvent(int siteId) {
		Log.e(TAG,"finishFirstLocatedEvent siteId =" + siteId);
		showGIF(false);
		// Any other site id only shows the retry text, so no map, arrays or search objects are
		// created.
		if (siteId == SITE_ID) {
			loadData();
			initialArcgisApi();
			initialHttpRequest();
		}else {
			failLocateTv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNetworkEvent(int type, String result) {
		Log.e(TAG,result);
		if (type ==Constant.REGISTER_OK_CODE ) {
			locationApi.startSensors();
		}else if (type ==Constant.CONNECT_TIEMOUT_CODE )  {
			Toast.makeText(activity,"网络连接超时。", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void startVideoEvent(BoothListBean.Booth result) {
		Log.e(TAG, "startVideoEvent "+result.toString());
		// A videoUrl containing ".png" opens nothing; otherwise the player gets Constant.VIDEO_URL
		// plus that path.
		if (!result.getVideoUrl().contains(".png")) {
			String url = Constant.VIDEO_URL + result.getVideoUrl();
			Intent intent = new Intent(activity, PlayerActivity.class);
			intent.putExtra("videoUrl", url);
			intent.putExtra("name", result.getName());
			intent.putExtra("fileName", result.getVideoUrl());
			startActivity(intent);
		}
	}

	@Override
	public void viewFullEvent(boolean isFull) {
		// Hides the back button while the booth view is full and shows it again afterwards.
		backBtn.setVisibility(isFull? View.INVISIBLE:View.VISIBLE);
	}

	@Override
	public void gainTicketEvent() {
		Log.e(TAG, "gainTicketEvent");
		gainTicket();
	}

	/**
	 * With no stored account (id -1), the form pop-up opens and onRegisterEvent resumes the claim;
	 * otherwise the ticket-count request starts the netHandler chain.
	 */
	public void gainTicket(){
		AccountBean accountBean = DBManager.instance(activity).selectAccount();
		if (accountBean.getId() == -1) {
			popWindow = new PopWindowEditInfos(activity, this);
			//设置layout在PopupWindow中显示的位置
			popWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			popWindow.setBackgroundAlpha(0.5f,activity);
			Toast.makeText(activity, "请您先填写个人信息并注册...", Toast.LENGTH_SHORT).show();
		} else {
			// Either a saved QR string or an existing ticket image blocks a new claim, and the
			// ticket button is disabled in both cases.
			if (SPUtils.instance(activity).geTicketQrCode() ==null && !FileUtils.checkFileExist(LocationApi.FILE_DIR+"/ticket.jpg") ) {
				showGIF(true);
				slideView.setTicketTvEnabled(false);
				ticketManageHttpRequest = new TicketManageHttpRequest(netHandler);
				ticketManageHttpRequest.searchTicketSum();
			}else {
				slideView.setTicketTvEnabled(false);
				Toast.makeText(activity, "很抱歉，您已经领取免费数博会门票了...", Toast.LENGTH_SHORT).show();

			}
		}
	}

	@Override
	public void onPageFinished() {
		// Loads the basemap for currentFloor once the page is ready, so the floor array must
		// already be filled.
		String mapUrl = mapUrlArr[currentFloor-1];
		arcgisApi.creatArcGISMap(mapUrl);
		arcgisApi.creatGraphicsOverlay(siteType+"");
	}

	@Override
	public void mapLoading() {
		relocateIv.setEnabled(false);
		scaleView.setBtnEnabled(false);
	}

	@Override
	public void mapLoaded() {
		// Posted through runOnUiThread so the view and WebView work runs on the UI thread,
		// whichever thread calls this.
		runOnUiThread(new Runnable(){
			public void run() {
				relocateIv.setEnabled(true);
				scaleView.setBtnEnabled(true);
				// Draws the position circle and compass at the latest fix, using the same angle
				// formula as the location handler.
				arcgisApi.addCircle(currentX, currentY);
				arcgisApi.addCompassImg(currentX,currentY,(int)(origionOretation - currentOreitation));
				arcgisApi.setViewpointAsync(currentX, currentY, 1);;
				showBooth(true);
			}

		});
	}

	@Override
	public void onMapClick(final double mapX,final double mapY) {
		// Also runs on the UI thread, and recentres on the tapped point only once the map is
		// loaded.
		runOnUiThread(new Runnable(){
			public void run() {
				if (!ArcgisForJsApi.LOADED) {
					Toast.makeText(activity, "地图未加载。", Toast.LENGTH_SHORT).show();
				} else {
					arcgisApi.setViewpointCenterAsync(mapX,mapY);
				}
			}

		});
	}

	/**
	 * Broadcasts a timestamped MessageBean under the "msg" key with action
	 * "gyapp.service.message_send".
	 */
	public void sendMsg(String sender, String content){
		MessageBean messageBean =new MessageBean();
		messageBean.setSender(sender);
		messageBean.setContent(content);
		messageBean.setTime(TimeUtils.getCurrentTime());
		Intent intent = new Intent("gyapp.service.message_send");
		Bundle bundle = new Bundle();//传递的数据
		bundle.putSerializable("msg",messageBean);
		intent.putExtras(bundle);
		activity.sendBroadcast(intent);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	/**
	 * Both angles hold negated azimuths. The first reading fixes the origin, and the two angles'
	 * difference turns the map marker.
	 */
	private float origionOretation =0;
	private float currentOreitation =0;
	private boolean hasOriginOretation = false;

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {

		if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
			float degree = sensorEvent.values[0] ;
			if (!hasOriginOretation) {
				origionOretation =-degree;
				hasOriginOretation = true;
			}
			// Rotates only when the change exceeds 5 degrees. Example: a stored value of -10 and a
			// reading of 13 give 10 - 13 = -3, which is skipped, while a reading of 16 gives -6
			// and rotates.
			if (-currentOreitation -degree >5  ||  -currentOreitation -degree<-5 ) {
				// Turns the pointer about its centre from the old angle to the new one in 20 ms,
				// and fillAfter keeps the final angle.
				RotateAnimation ra = new RotateAnimation(currentOreitation, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(20);
				ra.setFillAfter(true);
				pointerIv.startAnimation(ra);
				currentOreitation = -degree;
				if(arcgisApi!=null && ArcgisForJsApi.LOADED) {
					arcgisApi.changePictureLocation(currentX, currentY,(int)(origionOretation - currentOreitation));
				}
			}
		}
	}

	Timer timer =null;
	PopWindowEditInfos popWindow;

	@Override
	public void onRegisterEvent(boolean toRegister, AccountBean accountBean) {
		popWindow.dismiss();
		DBManager.instance(activity).addAccount(accountBean);
		if (SPUtils.instance(activity).geTicketQrCode() ==null && !FileUtils.checkFileExist(LocationApi.FILE_DIR+"/ticket.jpg") ) {
			showGIF(true);
			slideView.setTicketTvEnabled(false);
			ticketManageHttpRequest = new TicketManageHttpRequest(netHandler);
			ticketManageHttpRequest.searchTicketSum();
		}else {
			slideView.setTicketTvEnabled(false);
			Toast.makeText(activity, "很抱歉，您已经领取免费数博会门票了...", Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Ticket chain state, filled one reply at a time in netHandler and read by the following
	 * request.
	 */
	TicketManageHttpRequest ticketManageHttpRequest;
	String token =null;
	String orderId =null;
	int payStatus =0;
	String catalogId =null;
	String qrCode =null;

}
