/*
 * Registers and unregisters the app with a GET whose URL ends in an identifier built from the app
 * id and phone number, and holds the session value that the other request classes send as the xhsn
 * cookie. Each call starts a GetThread that posts REGISTER_OK_CODE or UNREGISTER_OK_CODE to the
 * handler, with the body under "result" on HTTP 200. It posts the negated code on another status
 * and CONNECT_TIEMOUT_CODE on an exception.
 */
package com.synovex.locationlibrary.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.util.GsonUtils;
import com.synovex.locationlibrary.util.StringUtils;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class RegisterManageHttpRequest {

	private static final String TAG = "RegisterManage";

	public static boolean REGISTERED = false;

	/**
	 * Static and shared with every request class, which reads it each time a request is sent;
	 * nothing in this class assigns it.
	 */
	public static String APP_SESSION = null;

	private Handler networkHandler = null;

	/**
	 * Identifier from the latest register call on this instance, reused by unregister when no app
	 * id is given.
	 */
	private String registerFlag = null;

	public RegisterManageHttpRequest(Handler _handler) {
		this.networkHandler = _handler;
	}

	/**
	 * 注册信息
	 * 
	 * @param _appId
	 * @param _phoneNum
	 */
	public void register(String _appId, String _phoneNum) {

		Log.e(TAG, "phoneNum = " + _phoneNum);

		// When StringUtils reports the phone number empty, the identifier ends in the literal
		// "_null", so app id A gives "A_null".
		if (StringUtils.instance().checkEmpty(_phoneNum)) {
			registerFlag = _appId + "_null";
		} else {
			registerFlag = _appId + "_" + _phoneNum;
		}

		String httpUrl = Constant.REGISTER_URL + registerFlag;

		GetThread getThread = new GetThread(networkHandler, httpUrl, Constant.REGISTER_OK_CODE);
		getThread.start();

	}

	/**
	 * 注销信息
	 * 
	 * @param _appId
	 * @param _phoneNum
	 */
	public void unregister(String _appId, String _phoneNum) {

		String httpUrl = Constant.UNREGISTER_URL;

		// With no earlier register call on this instance, the null registerFlag is appended by
		// concatenation as the text "null".
		if (_appId == null) {
			// 使用本地缓存的注册标识
			httpUrl = httpUrl + registerFlag;
		} else {
			// Unlike register, this branch does not replace an empty phone number with "null".
			httpUrl = httpUrl + _appId + "_" + _phoneNum;
		}

		GetThread getThread = new GetThread(networkHandler, httpUrl, Constant.UNREGISTER_OK_CODE);
		getThread.start();

	}

	/**
	 * 注册/注销的GET请求
	 * 
	 */
	private class GetThread extends Thread {

		/**
		 * Placeholder defaults; the constructor always replaces all three fields.
		 */
		String url = Constant.REGISTER_URL + "user_00000000000";
		int flag = Constant.REGISTER_OK_CODE;
		Handler handler = null;

		public GetThread(Handler _handler, String _url, int _flag) {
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
				msg.what = Constant.CONNECT_TIEMOUT_CODE;
				handler.sendMessage(msg);
			}
			// Each thread owns its client, so this releases only this request's connections,
			// whichever branch ran.
			httpClient.getConnectionManager().shutdown();
		}
	}

}
