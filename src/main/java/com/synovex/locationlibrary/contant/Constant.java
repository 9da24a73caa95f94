/*
 * Holds the app-wide constants: server addresses, request result codes, message codes, local file
 * names, sampling limits, search types and site IDs. Every server address goes through host()
 * once, while the class initialises, so the host override is read a single time and later changes
 * to the system property have no effect. Result codes come in pairs: each success code is
 * positive, and its failure code is the negative of the same magnitude.
 */
package com.synovex.locationlibrary.contant;

/**
 * 常量类,设置一些常用的常量
 */

public class Constant {
    /**
     * The servers' host comes from the JVM system property gyapp.server.host; without it each
     * address keeps the host written below. Ports stay as written.
     */
    private static String host(String url) {
        // Only the host part is swapped. The pattern takes the first run of characters after "//"
        // up to the next ':' or '/', so the scheme, port and path stay as written.
        String host = System.getProperty("gyapp.server.host");
        // A null property means no override, and the written address is returned unchanged.
        return host == null ? url : url.replaceFirst("//[^:/]+", "//" + host);
    }

    /**
     * Ends with "/", so a file name can be appended to this address.
     */
    public static final String VIDEO_URL = host("http://203.0.113.9:8990/img/");
    /**
     * PICTURE_URL and LOGO_URL also end with "/", so a file name can be appended directly.
     */
    public static final String PICTURE_URL = host("http://203.0.113.145:8080/image/");
    public static final String LOGO_URL = host("http://203.0.113.145:8080/logo/");
    /**
     * TO_POST_LOCATION_CODE (0x0402) sits next to UPDATE_DISTANCE_CODE (0x0401) and
     * FINISH_LOAD_DATA_CODE (0x400). All three are well above the ±1..±8 result codes, so they
     * cannot collide with them.
     */
    public static final int TO_POST_LOCATION_CODE = 0x0402;
    /**
     * Ends with "?", so query parameters can be appended straight after it.
     */
    public static final String MAP_SERVER_ADDRESS = host("http://203.0.113.145:8080/Handler1.ashx?");
    //注册/登出网络地址
    public static final String REGISTER_HOST_ADDRESS = host("http://203.0.113.9:8990");
    //首次定位网络地址
    public static final String LOCATION_HOST_ADDRESS  = host("http://203.0.113.9:8991");
    //注册相关的URL地址
    public static final String REGISTER_URL = host("http://203.0.113.9:8990/SignUser/");
    public static final String UNREGISTER_URL = host("http://203.0.113.9:8990/SignOutUser/");
    /**
     * CHECK_FILE_VERSION_URL, DOWNLOAD_FILE_URL and GET_COMMENT_URL end with "/" and are meant to
     * take a suffix. The Ticket addresses above them have no trailing slash.
     */
    public static final String CHECK_FILE_VERSION_URL = host("http://203.0.113.9:8990/AppFileVersion/");
    public static final String DOWNLOAD_FILE_URL = host("http://203.0.113.9:8990/AppFile/");
    public static final String GET_COMMENT_URL = host("http://203.0.113.9:8990/Comment/");
    public static final String POST_USER_INFOS_URL = host("http://203.0.113.9:8990/Ticket/User");
    public static final String SEARCH_TICKET_SUM_URL = host("http://203.0.113.9:8990/Ticket/Count");
    public static final String TICKET_LOGIN_URL = host("http://203.0.113.9:8990/Ticket/Login");
    public static final String SUBMIT_ORDER_URL = host("http://203.0.113.9:8990/Ticket/Order");
    /**
     * Same path as SUBMIT_ORDER_URL plus a trailing "/", so an order key can be appended for
     * lookups.
     */
    public static final String SEARCH_ORDER_URL = host("http://203.0.113.9:8990/Ticket/Order/");
    public static final String TICKET_CERTIFICATION_URL = host("http://203.0.113.9:8990/Ticket/Certification");

    //请求结果码
    public static final int REGISTER_OK_CODE = 0x01;
    /**
     * Success codes run 0x01 to 0x08, one per request kind. The failure codes below reuse the same
     * magnitude with a minus sign, e.g. UNREGISTER 2 / -2.
     */
    public static final int UNREGISTER_OK_CODE = 0x02;
    public static final int FIRST_LOCATE_OK_CODE = 0x03;
    public static final int REAL_LOCATION_OK_CODE = 0x04;
    public static final int DOWNLOAD_OK_CODE = 0x05;
    public static final int DOWNLOAD_MORE_OK_CODE = 0x06;
    public static final int CHECK_FILE_VERSION_OK_CODE = 0x07;
    public static final int GET_COMMENT_OK_CODE = 0x08;

    /**
     * Checking the sign gives the outcome; the absolute value gives the request, so -0x05 is a
     * failed download.
     */
    public static final int REGISTER_FAILED_CODE = -0x01;
    public static final int UNREGISTER_FAILED_CODE = -0x02;
    public static final int FIRST_LOCATE_FAILED_CODE = -0x03;
    public static final int REAL_LOCATION_FAILED_CODE = -0x04;
    public static final int DOWNLOAD_FAILED_CODE = -0x05;
    public static final int DOWNLOAD_MORE_FAILED_CODE = -0x06;
    public static final int CHECK_FILE_VERSION_FAILED_CODE = -0x07;
    public static final int GET_COMMENT_FAILED_CODE = -0x08;

    //定位及数据下载相关的常量
    public static final String FIRST_LOCATE_URL = host("http://203.0.113.9:8991/Locate/");
    public static final String REAL_LOCATION_URL = host("http://203.0.113.9:8992/Positions/");
    /**
     * BINARY_FILE_PATH, LOG_FILE_PATH and APP_FILE_PATH are bare directory names with no separator
     * and do not go through host().
     */
    public static final String BINARY_FILE_PATH = "Map";
    public static final String LOG_FILE_PATH = "Log";
    public static final String APP_FILE_PATH = "AppLocation";
    public static final String DOWNLOAD_REGION_URL = host("http://203.0.113.9:8991/GeogData/");
    public static final String DOWNLOAD_SITE_URL = host("http://203.0.113.9:8991/GeogSiteRegionInfo/");
    public static final int UPDATE_DISTANCE_CODE = 0x0401;
    public static final int FINISH_LOAD_DATA_CODE = 0x400;

    /**
     * Zero sits between the positive success codes and the negative failure codes, so a timeout
     * matches neither range.
     */
    public static final int CONNECT_TIEMOUT_CODE = 0x00;

    //以下为蓝牙计算常量
    public static final int MAX_DELAY = 3000 * 10;//延时时间
    public static final int MAX_LOCATION_SUM = 10;//位置存储个数10个
    public static final int MAX_WAIT_TIME = 2000 * 2;

    /**
     * Action string; it does not go through host(), so the property never changes it.
     */
    public static final String SEARCH_RESULT_ACTION = "xihe.location_sdk.action";

    //以下为sdk中使用到的常量
    public static final int DEFAULT_CURRENT_FLOOR = 1;
    public static final String SDK_KEY = "YOUR_SDK_KEY";


    //条码场景中的type
    public static final int SEARCH_TYPE_ALL = 0x00;
    /**
     * Search types run consecutively from 0 (ALL) to 5 (STAND).
     */
    public static final int SEARCH_TYPE_FOOD = 0x01;
    public static final int SEARCH_TYPE_SHOP = 0x02;
    public static final int SEARCH_TYPE_SPECIALITY = 0x03;
    public static final int SEARCH_TYPE_FACILITY = 0x04;
    public static final int SEARCH_TYPE_STAND = 0x05;

    //场景ID
    public static final int SITE_ID_AIRPORT = 85100001;//机场
    /**
     * SITE_ID_AIRPORT and SITE_ID_EXHIBIT differ only in their last digit and pair with
     * TYPE_AIRPORT (1) and TYPE_EXHIBIT (2).
     */
    public static final int SITE_ID_EXHIBIT = 85100002;//展览

    //空所场景的type
    public static final int TYPE_AIRPORT = 0x01;
    //展览场景的type
    public static final int TYPE_EXHIBIT = 0x02;
}
