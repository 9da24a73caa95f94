/*
 * Sends location reports, comment queries and map-file downloads on background threads, and
 * reports each outcome to an Android Handler as a Message. Each public method builds a URL,
 * creates one worker thread (PostThread, GetThread or DownloadThread) and starts it, so the call
 * returns at once and the result arrives later on the handler's thread. Every worker sends the
 * static session value from RegisterManageHttpRequest.APP_SESSION as the xhsn cookie. All three
 * use one reply convention: what is the request's code on success, with the body or file path
 * under the Bundle key "result"; the negated code on a non-200 status; and CONNECT_TIEMOUT_CODE
 * when the request throws.
 */
package com.synovex.locationlibrary.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.entity.CurrentLocationBean;
import com.synovex.locationlibrary.entity.FirstLocationBean;
import com.synovex.locationlibrary.util.FileUtils;
import com.synovex.locationlibrary.util.GsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 处理HTTP请求
 * 
 */
public class LocateServiceHttpRequest {

	private static final String TAG = "LocateServicet";

	/**
	 * Receives every message from location posts and downloads; requestComments sends its replies
	 * to the handler it is given instead.
	 */
	Handler networkHandler = null;

	/**
	 * 构造函数 初始化所有信息
	 * 
	 * @param _handler
	 */
	public LocateServiceHttpRequest(Handler _handler) {

		// 获取网络请求handler
		this.networkHandler = _handler;

	}

	/**
	 * 发送服务初始定位信息
	 */
	public void postFirstLocation(FirstLocationBean _locationSet) {

		String httpUrl = Constant.FIRST_LOCATE_URL;

		// The bean's static type picks the PostThread constructor, and so the message code, here
		// FIRST_LOCATE_OK_CODE.
		PostThread postThread = new PostThread(networkHandler, httpUrl,
				_locationSet);
		postThread.start();
	}

	/**
	 * 发送定位信息
	 * 
	 * @param _locationSet
	 */
	public void postCurrentLocation(CurrentLocationBean _locationSet) {

		String httpUrl = Constant.REAL_LOCATION_URL;

		// The CurrentLocationBean constructor sets the success code to REAL_LOCATION_OK_CODE.
		PostThread postThread = new PostThread(networkHandler, httpUrl,
				_locationSet);
		postThread.start();

	}

	/**
	 * 下载低精度地图数据
	 * 
	 * @param httpUrl
	 *            网络路径
	 * @param filePath
	 *            用户设定存储位置
	 * @param _fileName
	 *            文件存储名称
	 * @param defaultPath
	 *            位置为空时使用的默认路径
	 */
	public void downloadSite(String httpUrl, String filePath, String _fileName,
			String defaultPath) {

		DownloadThread downloadThread = new DownloadThread(networkHandler,
				httpUrl, _fileName, defaultPath);

		// A null or empty folder leaves the thread's path unset, so checkFileExist falls back to
		// defaultPath.
		if (null != filePath && !"".equals(filePath)) {
			downloadThread.setPath(filePath);
		}

		downloadThread.start();
	}

	/**
	 * 下载园区地图数据
	 * 
	 * @param httpUrl
	 * @param filePath
	 * @param _fileName
	 * @param _flag
	 * @param defaultPath
	 */
	public void downloadRegion(String httpUrl, String filePath, String _fileName, int _flag,
			String defaultPath) {

		DownloadThread downloadThread = new DownloadThread(networkHandler,
				httpUrl, _fileName, defaultPath);

		if (null != filePath && !"".equals(filePath)) {
			downloadThread.setPath(filePath);
		}
		// Only a positive flag replaces DOWNLOAD_OK_CODE as the message code, and a failed
		// download then reports its negative.
		if(_flag > 0){
			downloadThread.setFlag(_flag);
		}

		downloadThread.start();
	}

	public void requestComments(Handler _handler, int siteId, int poiId) {

		// Site id and point id become path segments, followed by two fixed trailing segments.
		String httpUrl = Constant.GET_COMMENT_URL + siteId + "/" + poiId + "/100/-1";
		Log.e(TAG, httpUrl);
		GetThread getThread = new GetThread(_handler, httpUrl, Constant.GET_COMMENT_OK_CODE);
		getThread.start();

	}

	/**
	 * Runs one GET with 30-second connect and read timeouts and posts the outcome to its handler.
	 */
	private class GetThread extends Thread {

		String url = Constant.GET_COMMENT_URL;
		int flag = Constant.GET_COMMENT_OK_CODE;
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
			// The static session is read when the thread runs, not when it is created, so a
			// session assigned in between is still sent.
			httpGet.setHeader("Cookie", "xhsn=" + RegisterManageHttpRequest.APP_SESSION);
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
					// A non-200 reply carries no Bundle; the negated code alone marks the failure.
					msg.what = -flag;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e(TAG, "GET: flag = " + flag + ", " + e.getMessage());
				Message msg = new Message();
				msg.what = Constant.CONNECT_TIEMOUT_CODE;
				handler.sendMessage(msg);
			}
			// Each thread owns its client, so this shutdown releases only this request's
			// connections; the catch above does not rethrow, so both paths reach it.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * post请求
	 * 
	 */
	private class PostThread extends Thread {

		/**
		 * Success code; each constructor overwrites it according to the bean type, and failures
		 * report its negative.
		 */
		private int handlerWhat = Constant.FIRST_LOCATE_OK_CODE;

		String url = Constant.FIRST_LOCATE_URL;
		
		String jsonStr = null;

		Handler handler = null;

		public PostThread(Handler _handler, String _url,
				CurrentLocationBean _postBean) {
			this.handler = _handler;
			this.url = _url;
			// The bean is serialised on the caller's thread, so changes made to it after
			// construction are not sent.
			jsonStr = GsonUtils.createJsonString(_postBean);
			handlerWhat = Constant.REAL_LOCATION_OK_CODE;
		}

		public PostThread(Handler _handler, String _url,
				FirstLocationBean _postBean) {
			this.handler = _handler;
			this.url = _url;
			jsonStr = GsonUtils.createJsonString(_postBean);
			handlerWhat = Constant.FIRST_LOCATE_OK_CODE;
		}

		public void setHandlerWhat(int _handlerWhat) {
			this.handlerWhat = _handlerWhat;
		}

		public void run() {
			// 建立一个DefaultHttpClient对象
			HttpClient httpClient = new DefaultHttpClient();
			// 设置连接超时和 Socket 超时
			httpClient
					.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							30000);
			httpClient
					.getParams()
					.setParameter(CoreConnectionPNames.SO_TIMEOUT,
							30000);
			// 建立一个post请求
			// 在此类Url中设置请求地址
			HttpPost post = new HttpPost(url);
			// 外层捕获处理失败时发送消息引起的异常
			try {
				// The inner catch turns any request failure into a CONNECT_TIEMOUT_CODE message;
				// the outer catch only logs an exception thrown while sending that message, so the
				// shutdown below still runs.
				try {
					// 请求第一次发送自己的环境信息，类型为json字符串
					// 在末端调用setEntity方法，将参数通过StringEntity传递
					// 添加cookie
					post.setHeader("Cookie", "xhsn=" + RegisterManageHttpRequest.APP_SESSION);
					post.setHeader("Content-Type", "application/json");
					post.setEntity(new StringEntity(jsonStr, "UTF-8"));
					// 送出请求
					HttpResponse httpResponse = httpClient.execute(post);

					// 接收服务器回应信息，并判断服务器回应码是否正常
					Message msg = new Message();
					// 若返回码为200 即正常返回
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// 由请求获得输入流
						// 输入流中包含了http请求回应的信息
						HttpEntity httpEntity = httpResponse.getEntity();
						InputStream is = httpEntity.getContent();
						String result = GsonUtils.ConvertStream2Json(is);
						msg.what = handlerWhat;
						Bundle data = new Bundle();
						data.putString("result", result);
						msg.setData(data);
						Log.e(TAG, "POST:" + result);
					}
					// 否则 请求失败
					else {
						msg.what = -handlerWhat;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "POST: flag = " + handlerWhat + ", " + e.getMessage());
					Message msg = new Message();
					msg.what = Constant.CONNECT_TIEMOUT_CODE;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpClient.getConnectionManager().shutdown();

		}

	}


	/**
	 * 下载线程
	 * 
	 */
	private class DownloadThread extends Thread {

		/**
		 * HTTP请求路径参数
		 */
		String httpUrl = Constant.DOWNLOAD_SITE_URL;

		/**
		 * 文件名
		 */
		String fileName = null;

		/**
		 * 默认路径
		 */
		String defaultDir = null;

		/**
		 * 返回信息处理
		 */
		Handler handler = null;

		/**
		 * 返回信息标志
		 */
		int flag = Constant.DOWNLOAD_OK_CODE;

		/**
		 * 文件存储路径
		 */
		String path = null;

		/**
		 * File对象
		 */
		File file = null;

		/**
		 * 构造函数 初始化所有信息
		 * 
		 * @param _handler
		 * @param _url
		 * @param _fileName
		 * @param _defaultDir
		 */
		public DownloadThread(Handler _handler, String _url, String _fileName,
				String _defaultDir) {
			// path stays null until setPath is called; checkFileExist turns it into the full file
			// path.
			super();
			this.handler = _handler;
			this.httpUrl = _url;
			this.fileName = _fileName;
			this.defaultDir = _defaultDir;
		}

		public void setPath(String _path) {
			this.path = _path;
		}
		
		public void setFlag(int _flag) {
			this.flag = _flag;
		}

		/**
		 * checkFileExist must run first because it builds path and file, which
		 * downloadFileToSdCard writes to and the result reports.
		 */
		public void run() {
			super.run();

			String result = null;

			// A file already present at the target path is reported as downloaded without any
			// network request.
			if (checkFileExist()) {
				result = "successful:" + path;
			} else {

				// 从网络请求数据
				result = downloadFileToSdCard(httpUrl, fileName);
			}

			Log.e(TAG, "Download:" + result);

			// 发送返回数据
			Message msg = new Message();
			// Results are told apart by substring: "failed" for a non-200 status or a JSON reply,
			// "successful:" plus the path on success, and the initial "timeout" left in place by a
			// caught IOException.
			if (result.contains("failed")) {
				msg.what = -flag;
				// 下载失败，删除这个空文件
				FileUtils.deleteFileByPath(path);
			} else if (result.contains("successful")) {
				msg.what = flag;
				Bundle data = new Bundle();
				data.putString("result", result);
				msg.setData(data);
			}else{
				msg.what = Constant.CONNECT_TIEMOUT_CODE;
				// 下载中断，删除这个不完整的文件
				FileUtils.deleteFileByPath(path);
			}
			handler.sendMessage(msg);

		}

		/**
		 * 检查文件是否存在
		 * @return
		 */
		public boolean checkFileExist() {

			// Appends fileName to path each time it is called, so it must run once per thread; a
			// second call would produce dir/name/name. The default folder is made with mkdir,
			// which creates only the last directory level.
			boolean fileExist = false;

			// 生成文件路径 path
			if (path == null) {
				// 调用默认路径
				path = defaultDir;
				// 文件夹在未创建时创建文件夹
				new File(path).mkdir();
				// 在文件路径中添加文件名
				path = path + "/" + fileName;
			} else {
				path = path + "/" + fileName;
			}

			file = new File(path);

			// 判断文件是否已经建立，如果建立直接传输数据，否则新建文件
			if (file.exists()) {
				fileExist = true;
				Log.e(TAG, "file is exist.");

			} else {
				try {
					// The empty file created here stays on disk unless run deletes it, which it
					// does on both failure branches.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return fileExist;
		}

		/**
		 * 下载
		 * @param httpUrl
		 * @param fileName
		 * @return
		 */
		public String downloadFileToSdCard(String httpUrl, String fileName) {

			// Stays "timeout" only when an IOException skips every assignment below; run maps it
			// to CONNECT_TIEMOUT_CODE.
			String result = "timeout";
			HttpURLConnection urlConn = null;
			OutputStream os = null;

			try {
				// 创建URL
				URL url = new URL(httpUrl);
				// 创建HttpURLConnection
				urlConn = (HttpURLConnection) url
						.openConnection();
				// 添加cookie
				urlConn.addRequestProperty("Cookie", "xhsn="
						+ RegisterManageHttpRequest.APP_SESSION);
				// 连接超时限制
				urlConn.setConnectTimeout(30 * 1000);
				// 获取返回值
				int responseCode = urlConn.getResponseCode();

				if (responseCode == 200) {
					// 判断返回数据的类型
					String contentType = urlConn.getContentType();
					// A null content type is treated as file data; a 200 reply whose type mentions
					// json is not written and counts as "failed".
					if (contentType == null || !contentType.contains("json")) {
						// 创建输入流
						InputStream is = urlConn.getInputStream();
						// 创建输出到文件的流
						os = new FileOutputStream(file);
						// 临时数字
						int temp = 0;
						// buffer字符数组
						byte[] buffer = new byte[8192];
						// 开始写数据
						while ((temp = is.read(buffer)) > 0) {
							// Copies in 8 KB chunks until read returns -1 at end of stream.
							os.write(buffer, 0, temp);
						}

						os.flush();
						// The stream is closed here and again in finally; closing a
						// FileOutputStream a second time has no effect.
						os.close();
						result = "successful:" + path;
					} else {
						// 下载失败
						result = "failed";
					}
				} else {
					result = "failed";
				}
			} catch (IOException e) {
				Log.e(TAG, "DOWNLOAD: flag = " + flag + ", " + e.getMessage());
			} finally {
				// 关闭文件和连接
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}

			return result;

		}

	}
}
