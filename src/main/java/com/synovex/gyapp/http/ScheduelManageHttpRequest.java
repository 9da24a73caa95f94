/*
 * Runs two kinds of HTTP GET, each on its own background thread, against base URLs from Constant
 * with the request string appended, and reports the outcome to the Handler passed to the
 * constructor. checkFileVersion reads the response body into a string, while downloadFile streams
 * the body into a local file. Each sends a Message whose what is the success code on success, its
 * negation when the server answers badly, or Constant.CONNECT_TIEMOUT_CODE on an IO error. On
 * success the result string is placed under the key "result" in the message's Bundle. Both
 * requests send RegisterManageHttpRequest.APP_SESSION as a cookie.
 */
package com.synovex.gyapp.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.FileUtils;
import com.synovex.locationlibrary.util.GsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
从服务器检查文件版本并下载文件
 */
public class ScheduelManageHttpRequest {

    private static final String TAG = "ScheduelManage";
    private Handler networkHandler = null;

    public ScheduelManageHttpRequest(Handler handler) {
        networkHandler = handler;
    }

    //检查文件版本
    public void checkFileVersion(String request) {
        new GetThread(networkHandler, request).start();
    }

    //下载文件
    public void downloadFile(String request, String defultDir) {
        new DownloadThread(networkHandler, request, defultDir).start();
    }

    private class DownloadThread extends Thread {
        String httpUrl = Constant.DOWNLOAD_FILE_URL;
        String fileName = null;
        String defaultDir = null;
        Handler handler = null;
        String path = null;
        File file = null;
        int flag = Constant.DOWNLOAD_OK_CODE;

        public DownloadThread(Handler mHandler, String request, String dir) {
            handler = mHandler;
            fileName = request;
            defaultDir = dir;
            // The same request string is both the URL suffix and the local file name.
            httpUrl = httpUrl + request;
        }

        /**
         * The value is treated as a directory, and fileName is appended to it in checkFileExist.
         * It only takes effect if set before start(), because run reads it.
         */
        public void setPath(String p) {
            path = p;
        }

        public void setFlag(int f) {
            flag = f;
        }

        @Override
        public void run() {
            super.run();
            // Must run before the download, because it sets path, which the output stream writes
            // to and which the failure branches delete.
            checkFileExist();
            String result = downloadFileToSdCard(httpUrl, fileName);
            Message message = new Message();
            // Maps the result string to the message code. For example, if flag is
            // DOWNLOAD_OK_CODE, a failure sends its negation. On failure or timeout the partly
            // written file is removed.
            if (result.contains("failed")) {
                message.what = -flag;
                FileUtils.deleteFileByPath(path);
            } else if (result.contains("successful")) {
                message.what = flag;
                Bundle data = new Bundle();
                data.putString("result", result);
                message.setData(data);
            } else {
                message.what = Constant.CONNECT_TIEMOUT_CODE;
                FileUtils.deleteFileByPath(path);
            }
            handler.sendMessage(message);
        }

        public void checkFileExist() {
            if (path == null) {
                // mkdir creates only the last directory level, so the parent of defaultDir has to
                // exist already.
                new File(defaultDir).mkdir();
                path = defaultDir + "/" + fileName;
            } else {
                path = path + "/" + fileName;
            }
            try {
                file = new File(path);
                // Any file already at path is replaced by a new empty one before the download
                // writes into it.
                if (file.exists()) {
                    file.delete();
                    file = null;
                    file = new File(path);
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public String downloadFileToSdCard(String httpUrl, String fileName) {
            // Remains "timeout" only when an IOException skips every assignment below.
            String result = "timeout";//后面判断每种情况的返回
            HttpURLConnection conn = null;
            try {
                URL url = new URL(httpUrl);
                Log.e(TAG, httpUrl);
                conn = (HttpURLConnection) url
                        .openConnection();
                //cookie添加
                String cookie = "xhsn=" + RegisterManageHttpRequest.APP_SESSION;
                conn.addRequestProperty("Cookie", cookie);
                conn.setConnectTimeout(30000);//第一：设置连接超时时间 30s
                if (conn.getResponseCode() == 200) {
                    // A JSON content type is taken as an error reply from the server, so nothing
                    // is written and the result is "failed".
                    if (!conn.getContentType().contains("json")) {//判断一下是否是json
                        try (InputStream is = conn.getInputStream();
                             OutputStream os = new FileOutputStream(new File(path))) {
                            // Copies in 8 KiB chunks until read returns -1 at the end of the
                            // stream. try-with-resources closes both streams, even when an error
                            // occurs.
                            byte buf[] = new byte[1024 * 8];
                            int len;
                            while ((len = is.read(buf)) > 0) {
                                os.write(buf, 0, len);
                            }
                            os.flush();
                        }
                        result = "successful:" + path;
                    } else {
                        result = "failed";
                    }
                } else {
                    result = "failed";
                }
            } catch (IOException e) {
                Log.e(TAG, "DOWNLOAD: flag = " + flag + ", " + e.getMessage());
            } finally {
                if (conn != null) {
                    // The connection is released both on success and on error.
                    conn.disconnect();
                }
            }
            return result;
        }
    }

    /*
      GET方法的新线程
       */
    private class GetThread extends Thread {
        String urlStr = Constant.CHECK_FILE_VERSION_URL;
        int flag = Constant.CHECK_FILE_VERSION_OK_CODE;
        Handler handler = null;

        public GetThread(Handler mHandler, String request) {
            handler = mHandler;
            // The full URL is the version-check base plus the request string.
            urlStr += request;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                //cookie添加
                String cookie = "xhsn=" + RegisterManageHttpRequest.APP_SESSION;
                conn.addRequestProperty("Cookie", cookie);
                conn.setConnectTimeout(30000);//第一：设置连接超时时间 30s
                Message m = new Message();
                // On a 200 response the whole body is converted to a string by GsonUtils and sent
                // with the success code.
                if (conn.getResponseCode() == 200) {//连接成功
                    InputStream in = conn.getInputStream();
                    String result = GsonUtils.ConvertStream2Json(in);
                    m.what = flag;
                    Bundle data = new Bundle();
                    data.putString("result", result);
                    m.setData(data);
                    Log.e(TAG, "GET:" + result);
                } else {
                    // Any status other than 200 sends the negated success code with no data
                    // attached.
                    m.what = -flag;
                }
                handler.sendMessage(m);
            } catch (IOException e) {
                Log.e(TAG, "GET: flag = " + flag + ", " + e.getMessage());
                Message m = new Message();
                // Failures while connecting or reading are reported with the timeout code, the
                // same code the download thread uses.
                m.what = Constant.CONNECT_TIEMOUT_CODE;//连接异常
                handler.sendMessage(m);
            }
        }
    }


}
