/*
 * Queries a map server for keyword search, nearby-point search and route planning, and turns the
 * JSON replies into SearchResult and PathResult objects held by the instance. Each reqeust method
 * appends a query string to Constant.MAP_SERVER_ADDRESS and starts a GetReqeustThread. That thread
 * posts to netHandler: PlanTag, SearchByKeyTag or SearchByPointTag with the body under "result" on
 * HTTP 200, the negated tag on another status, and TimeoutTag on an exception. dealSearchResult
 * and dealPathResult parse such a body into the fields read by the getters. Those two methods and
 * creatLinkedPath overwrite the fields, so the getters return whatever the latest call produced.
 */
package com.synovex.locationlibrary.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.entity.PathResult;
import com.synovex.locationlibrary.entity.SearchResult;
import com.synovex.locationlibrary.util.GsonUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapServiceHttpRequest {

	private static final String TAG = "MapService";

	public static final int TimeoutTag = -1;

	public static final int PlanTag = 0;

	public static final int SearchByKeyTag = 1;

	public static final int SearchByPointTag = 2;

	/**
	 * Static and shared by all instances; above zero it makes every URL builder ignore its
	 * arguments and append a fixed query instead.
	 */
	public static int DEBUG = 0;

	/**
	 * Besides holding the parsed route, pathResult is the outer instance used to create PathSlice
	 * and Point objects.
	 */
	private PathResult pathResult = null;
	private SearchResult searchResult = null;

	private Handler netHandler = null;

	public MapServiceHttpRequest(Handler _netHandler) {
		this.netHandler = _netHandler;
	}

	public PathResult getPathResult() {
		return pathResult;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public void dealSearchResult(String _result, final String[] _floorArr,
			double _x, double _y) {
		searchResult = GsonUtils
				.getBeanFromJson(_result, SearchResult.class);
		// Each result gets its straight-line distance from (_x, _y), truncated to int and then
		// integer-divided by 1000: an offset of 3000 by 4000 gives 5000, stored as 5.
		for (SearchResult.Result _itemResult : searchResult.getResultList()) {
			int distance = (int) getDistance(_itemResult.getX(),
					_itemResult.getY(), _x, _y);
			distance = distance / 1000;
			_itemResult.setDistance(distance);
			// Floors are numbered from 1 here: floor 1 takes _floorArr[0], while floor 0 or a
			// floor past the array keeps the floor name it was parsed with.
			int floorIndex = _itemResult.getFloor() - 1;
			if (floorIndex >= 0 && floorIndex < _floorArr.length) {
				_itemResult.setFloorName(_floorArr[floorIndex]);
			}
		}
		// Sorts in place by the stored, already divided distance, nearest first; because
		// Collections.sort is stable, equal distances keep the server's order.
		Collections.sort(searchResult.getResultList(), new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				SearchResult.Result one = (SearchResult.Result) o1;
				SearchResult.Result two = (SearchResult.Result) o2;
				return one.getDistance() - two.getDistance();
			}

		});

	}

	/**
	 * Plain Euclidean distance on the raw coordinates, with no projection or unit conversion.
	 */
	public double getDistance(double x1, double y1, double x2, double y2) {

		return Math
				.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	public void dealPathResult(String _result) {

		try {
			// Created before parsing so that dealPathSlice, which builds points through
			// pathResult, adds them to this result.
			pathResult = new PathResult();
			JSONObject jsonObject = new JSONObject(_result);
			// getString throws JSONException for a missing key, and the catch below then replaces
			// the result with an empty PathResult.
			String pathSequance = jsonObject.getString("pathSequance");
			pathResult.setPathSequance(pathSequance);

			JSONArray floorJsonArray = new JSONArray(jsonObject
					.getString("floorList"));

			int[] floorArr = new int[floorJsonArray.length()];

			for (int i = 0; i < floorJsonArray.length(); i++) {
				floorArr[i] = floorJsonArray.getInt(i);
			}
			pathResult.setFloorArr(floorArr);

			JSONArray pathSliceJsonArray = new JSONArray(jsonObject
					.getString("pathSlice"));
			List<PathResult.PathSlice> pathSliceList = new ArrayList<PathResult.PathSlice>();
			for (int i = 0; i < pathSliceJsonArray.length(); i++) {
				PathResult.PathSlice pathSlice = pathResult.new PathSlice();
				// Slices are matched to floors by position: slice i takes floorList[i], and slices
				// past the end of the floor list keep PathSlice's default floor id.
				if (i < floorArr.length) {
					pathSlice.setFloorId(floorArr[i]);
				}
				// A JSONException rethrown from dealPathSlice abandons the whole path.
				dealPathSlice(pathSliceJsonArray.get(i).toString(), pathSlice);
				pathSliceList.add(pathSlice);
			}
			pathResult.setPathSliceList(pathSliceList);

			Log.e(TAG, pathResult.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			// 解析失败时不保留不完整的路径
			pathResult = new PathResult();
		}

	}

	/**
	 * 解析单段路径 routes.features[0].geometry.paths 中的连点信息
	 * 
	 * @param result
	 * @param pathSlice
	 */
	private void dealPathSlice(String result, PathResult.PathSlice pathSlice) throws JSONException {

		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject routesJsonObject = new JSONObject(
					jsonObject.getString("routes"));
			JSONArray linkJSONArray = new JSONArray(
					routesJsonObject.getString("features"));
			// Only the first entry of routes.features is read; any further features are ignored.
			JSONObject linkJsonObject = new JSONObject(linkJSONArray.get(0)
					.toString());
			JSONObject geoJsonObject = new JSONObject(
					linkJsonObject.getString("geometry"));

			String paths = geoJsonObject.getString("paths");
			
			String linkData = null;

			// paths is parsed as text. A value of six characters or fewer counts as having no
			// points. For longer ones the first two and last two characters are stripped, so
			// "[[[1,2],[3,4]]]" becomes "[1,2],[3,4]".
			if (paths.length() > 6) {
				// 缓存连点字符串信息
				linkData = paths.substring(2, paths.length() - 2);
				// 连点string信息长度
				int linkDataLength = 0;
				// 分隔字符串位置
				int beginPoint = 0;
				int endPoint = 0;
				String[] pointXY = null;
				List<PathResult.Point> pointList = new ArrayList<PathResult.Point>();
				// Each pass reads the text between the first [ and ], splits it on the comma into
				// x and y, then cuts past the "]," pair. For "[1,2],[3,4]" (length 11), endPoint 4
				// gives 6 ≤ 11, leaving "[3,4]"; on the next pass endPoint 4 gives 6 > 5, which
				// ends the loop.
				while (linkData != null) {
					linkDataLength = linkData.length();
					// 获取下一个分隔字符出现的位置
					beginPoint = linkData.indexOf("[");
					endPoint = linkData.indexOf("]");
					pointXY = linkData.substring(beginPoint + 1, endPoint)
							.split(",");
					PathResult.Point point = pathResult.new Point();
					// Text that is not a number throws NumberFormatException, which neither this
					// method nor dealPathResult catches.
					point.setX(Double.parseDouble(pointXY[0]));
					point.setY(Double.parseDouble(pointXY[1]));
					pointList.add(point);
					// 其中2分别表示 "]"和 “,”两个字符
					if (endPoint + 2 > linkDataLength) {
						// 此时返回null 表示线段裁剪完成
						linkData = null;
					} else {
						// 裁剪前面已经裁剪好的线段，剩余的未裁剪线段返回完整的线段信息
						linkData = linkData.substring(endPoint + 2);
					}
				}
				pathSlice.setHasPath(true);
				pathSlice.setPointList(pointList);
			} else {
				pathSlice.setHasPath(false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// 缺少字段的路径段使整条路径无效
			throw e;
		}

	}

	/**
	 * 查询结果为直线距离
	 */
	public PathResult creatLinkedPath(double _x1, double _y1, double _x2,
			double _y2) {
		// Replaces pathResult with one two-point slice on floor 0, a straight line between the
		// given points built without any server request.
		pathResult = new PathResult();
		int[] floorArr = { 0 };
		pathResult.setFloorArr(floorArr);

		List<PathResult.PathSlice> pathSliceList = new ArrayList<PathResult.PathSlice>();
		PathResult.PathSlice pathSlice = pathResult.new PathSlice();
		List<PathResult.Point> pointList = new ArrayList<PathResult.Point>();

		PathResult.Point point1 = pathResult.new Point();
		point1.setX(_x1);
		point1.setY(_y1);
		point1.setLength(0);
		pointList.add(point1);

		PathResult.Point point2 = pathResult.new Point();
		point2.setX(_x2);
		point2.setY(_y2);
		pointList.add(point2);

		pathSlice.setFloorId(0);
		pathSlice.setHasPath(true);
		pathSlice.setPointList(pointList);

		pathSliceList.add(pathSlice);

		pathResult.setPathSliceList(pathSliceList);
		// the one slice, of floor 0, is the one to draw
		pathResult.setCurrentIndex(0);

		return pathResult;
	}

	public void reqeustSearch(double _x, double _y, int _fl, int _site,
			int _dis, int _cat) {
		// The search reply is posted with SearchByPointTag so the handler can tell it from a
		// keyword search.
		String pathUrl = getSearchUrl(_x, _y, _fl, _site, _dis, _cat);
		GetReqeustThread getHttpThread = new GetReqeustThread(netHandler,
				pathUrl, SearchByPointTag);
		getHttpThread.start();
	}

	public void reqeustSearch(int _site, String _key, int _num) {
		String pathUrl = getSearchUrl(_site, _key, _num);
		GetReqeustThread getHttpThread = new GetReqeustThread(netHandler,
				pathUrl, SearchByKeyTag);
		getHttpThread.start();
	}

	public void reqeustPlan(double _dstX, double _dstY, double _x, double _y,
			int _floor1, int _floor2, int _site) {
		String planUrl = getPathUrl(_dstX, _dstY, _x, _y, _floor1, _floor2, _site);
		Log.e(TAG, planUrl);
		GetReqeustThread getHttpThread = new GetReqeustThread(netHandler,
				planUrl, PlanTag);
		getHttpThread.start();
	}

	/**
	 * 关键字搜索URL
	 */
	private String getSearchUrl(int _site, String _key, int _num) {
		String searchUrl = Constant.MAP_SERVER_ADDRESS;

		// 关键字需编码后再拼入查询参数
		String key = _key;
		// A null key skips encoding and is appended by concatenation as the text "null".
		if (key != null) {
			try {
				key = URLEncoder.encode(key, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (DEBUG > 0) {
			searchUrl = searchUrl + "key=PH7&site=1";
		} else {
			searchUrl = searchUrl + "site=" + _site + "&num=" + _num + "&key="
					+ key + "&opt=b";
		}

		return searchUrl;
	}

	/**
	 * 查询反向地图URL，请求周边几个地址逻辑
	 */
	private String getSearchUrl(double _x, double _y, int _fl, int _site,
			int _dis, int _cat) {
		String searchUrl = Constant.MAP_SERVER_ADDRESS;

		if (DEBUG > 0) {
			searchUrl = searchUrl
					+ "xc=202752.148037&yc=-83416.182978&fc=3&dis=5276&cat=2&site=1";
		} else {
			// Coordinates use Double's default string form, which switches to exponent notation
			// from 10 million upward.
			searchUrl = searchUrl + "xc=" + _x + "&yc=" + _y + "&fc=" + _fl
					+ "&site=" + _site + "&dis=" + _dis + "&cat=" + _cat;
		}

		return searchUrl;
	}

	/**
	 * 路径规划URL，起点为当前位置，终点为目的地
	 */
	private String getPathUrl(double _dstX, double _dstY, double _x, double _y,
			int _floor1, int _floor2, int _site) {
		String pathUrl = Constant.MAP_SERVER_ADDRESS;

		if (DEBUG > 0) {
			pathUrl = pathUrl
					+ "x1=244941&y1=-71185&x2=124702&y2=-87846&floor1=4&floor2=2&opt=a&site=1";
		} else {
			// The current position (_x, _y) is sent as point 1 and the destination as point 2,
			// with _floor1 and _floor2 passed in that order.
			pathUrl = pathUrl + "x1=" + _x + "&y1=" + _y + "&x2=" + _dstX
					+ "&y2=" + _dstY + "&floor1=" + _floor1 + "&floor2="
					+ _floor2 + "&site=" + _site + "&opt=b";
		}

		return pathUrl;
	}

	private class GetReqeustThread extends Thread {

		String url = Constant.MAP_SERVER_ADDRESS;
		int flag = 0;
		Handler handler = null;

		public GetReqeustThread(Handler _handler, String _url, int _flag) {
			this.handler = _handler;
			this.url = _url;
			this.flag = _flag;
		}

		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			// Unlike the other request classes, map queries send no session cookie.
			HttpGet httpGet = new HttpGet(url);

			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				Message msg = new Message();
				// 若请求为200 即正常返回
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 由请求获得输入流
					// 输入流中包含了http请求回应的信息
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					String result = GsonUtils.ConvertStream2Json(is);
					msg.what = flag;
					Bundle data = new Bundle();
					data.putString("result", result);
					msg.setData(data);
					Log.e(TAG, "GET:" + result);
				}
				// 否则 请求失败
				else {
					msg.what = -flag;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e(TAG, "GET: flag = " + flag + ", " + e.getMessage());
				Message msg = new Message();
				// Any exception, not only a timeout, is reported as TimeoutTag.
				msg.what = TimeoutTag;
				handler.sendMessage(msg);
			}
			httpClient.getConnectionManager().shutdown();
		}
	}

}
