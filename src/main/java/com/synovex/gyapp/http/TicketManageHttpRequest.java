/*
 * Runs the ticket-service HTTP calls, each on its own RequestThread, and reports each outcome to
 * the Handler given at construction. Each public method picks a URL from Constant, an optional
 * body and token, and a fixed flag: 55 ticket count, 44 login, 11 order, 22 order lookup, 33
 * ticket voucher, 66 user info. On HTTP 200 the handler receives what = flag and the response text
 * under "result"; on any other status it receives the negated flag, and on an IOException -1.
 * Calls can overlap, so replies may arrive in any order and are told apart only by what.
 */
package com.synovex.gyapp.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.entity.User;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.GsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/*
领取数博会免费门票：查询余票、登录、下单、查询订单、获取门票凭证、提交用户信息
 */
public class TicketManageHttpRequest {

    private static final String TAG = "TicketManage";
    private Handler networkHandler = null;

    public TicketManageHttpRequest(Handler handler) {
        networkHandler = handler;
    }

    //查询门票余量
    public void searchTicketSum() {
        // No body, so this request is a GET.
        new RequestThread(networkHandler, Constant.SEARCH_TICKET_SUM_URL, null, null, 55).start();
    }

    //登录
    public void login(String phone, String password) {
        // The form body makes this a POST, so the password travels in the body, not the URL.
        new RequestThread(networkHandler, Constant.TICKET_LOGIN_URL,
                form("phone", phone, "password", password), null, 44).start();
    }

    //提交订单
    public void submitOrder(String name, String phone, String token) {
        new RequestThread(networkHandler, Constant.SUBMIT_ORDER_URL,
                form("name", name, "phone", phone), token, 11).start();
    }

    //查询订单
    public void searchOrder(String orderId, String token) {
        // orderId is appended to the URL unencoded, so it must already be URL-safe.
        new RequestThread(networkHandler, Constant.SEARCH_ORDER_URL + orderId, null, token, 22).start();
    }

    //获取门票凭证
    public void getTicketCertification(String name, String phone, String catalogId, String token) {
        new RequestThread(networkHandler, Constant.TICKET_CERTIFICATION_URL,
                form("name", name, "phone", phone, "catalogId", catalogId), token, 33).start();
    }

    //提交用户信息
    public void postUserInfos(User user) {
        // The JSON text is sent as the POST body; no Content-Type header is set here.
        new RequestThread(networkHandler, Constant.POST_USER_INFOS_URL,
                GsonUtils.createJsonString(user), null, 66).start();
    }

    /**
     * Joins name/value pairs as a form string; for example form("name", "A B", "phone", "1") gives
     * name=A+B&phone=1. Values are UTF-8 encoded and a null value becomes empty, while keys go in
     * as given. An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                sb.append(i == 0 ? "" : "&").append(pairs[i]).append("=")
                        .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the platform, so this branch does not run in practice.
            e.printStackTrace();
        }
        return sb.toString();
    }

    /*
      GET（body 为 null）或 POST 的新线程：200 发 flag 和 "result"，其他状态码发 -flag，连接异常发 -1
       */
    private class RequestThread extends Thread {
        String urlStr;
        String body;
        String token;
        int flag;
        Handler handler = null;

        public RequestThread(Handler mHandler, String url, String body, String token, int flag) {
            handler = mHandler;
            urlStr = url;
            this.body = body;
            this.token = token;
            this.flag = flag;
        }

        @Override
        public void run() {
            Message m = new Message();
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //cookie添加
                conn.addRequestProperty("Cookie", "xhsn=" + RegisterManageHttpRequest.APP_SESSION);
                if (token != null) {
                    conn.addRequestProperty("token", token);
                }
                // Only the connect timeout is set; reading the response has no timeout here.
                conn.setConnectTimeout(30000);
                if (body != null) {
                    conn.setDoOutput(true);
                    // A non-null body is what turns the request into a POST; the body is written
                    // before the response code is read.
                    conn.setRequestMethod("POST");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                }
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    String result = GsonUtils.ConvertStream2Json(in);
                    m.what = flag;
                    Bundle data = new Bundle();
                    data.putString("result", result);
                    m.setData(data);
                    Log.e(TAG, "flag = " + flag + ", " + result);
                } else {
                    // The negated flag, for example -44 for a failed login; no flag is 1, so this
                    // never collides with the -1 below.
                    m.what = -flag;
                }
            } catch (IOException e) {
                Log.e(TAG, "flag = " + flag + ", " + e.getMessage());
                // Bad URLs, timeouts and read errors all land here, since MalformedURLException is
                // also an IOException.
                m.what = -1;//连接异常
            }
            // Posted from the worker thread; the handler processes it on its own looper's thread.
            handler.sendMessage(m);
        }
    }
}
