/*
 * Drives a map page loaded from app assets in a WebView: each public map call formats a
 * javascript: URL that invokes a function on the page's index object and hands it to loadUrl. Most
 * drawing calls pass currentLayer and end with spatialReference, so the layer chosen by
 * creatGraphicsOverlay or setCurrentLayer and the spatial reference are shared state for all later
 * calls. Page and map events flow back through the WebViewClient and the JsToJava bridge to one
 * ArcgisForJsApiEvent listener, and the static LOADED flag records whether the map has finished
 * loading. The index functions exist only once index.html has loaded, so map calls belong after
 * onPageFinished.
 */
package com.synovex.locationlibrary.api;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synovex.locationlibrary.entity.SearchResult;

import java.util.List;
import java.util.Locale;

/**
 * @function ArcgisForJs控制类
 */

public class ArcgisForJsApi {

    private static final String TAG = "ArcgisForJsApi";
    private static final String INDEX_URL = "file:///android_asset/source/index.html";

    private JsToJava mJsToJava;
    private WebView mWebView;

    /**
     * Name of the graphics layer that the add and remove calls target; it stays null until
     * setCurrentLayer or creatGraphicsOverlay assigns it.
     */
    public String currentLayer;

    /**
     * Static, so it is shared by every instance and by JsToJava, which sets it true when the page
     * reports the map loaded.
     */
    public static boolean LOADED = false;

    // 空间参考
    private int spatialReference = 3395;

    /**
     * Size and color used by addCircle(x, y); the color string is passed to the page unchanged
     * inside quotes.
     */
    private int defaultCircleSize = 70;
    private String defaultCircleColor = "[0.1,80,80,80]";

    /**
     * Color and line width used by addBoatTrip(route).
     */
    private String defaultBoatTripColor = "[128, 0, 128]";
    private int defaultBoatTripWidth = 5;

    /**
     * Fixed tags name the compass, destination, position circle and route graphics, so the
     * matching remove methods can find them by the same tag.
     */
    public static final String IconTag = "icon_tag";
    public static final String DestinyTag = "destiny_tag";
    public static final String CircleTag = "circle_tag";
    public static final String PathTag = "path_tag";

    public static final String DASH_STYLE = "DASH";
    public static final String SOLID_STYLE = "SOLID";


    /**
     * The listener is stored before initWV runs because initWV hands it to the JsToJava bridge;
     * the constructor also starts loading the page.
     */
    public ArcgisForJsApi(WebView wv, ArcgisForJsApiEvent event) {
        mWebView = wv;
        this.event = event;
        initWV();
    }

    /**
     * 初始化WebView
     **/
    @SuppressLint("JavascriptInterface")
    private void initWV() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Exceptions thrown by the listener are caught here so a failing onPageFinished
                // handler does not propagate out of the WebView callback.
                try {
                    Log.e(TAG, "onPageFinished");
                    if (event != null) {
                        event.onPageFinished();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // web webSettings初始化
        WebSettings setting = mWebView.getSettings();
        // JavaScript must be on for both the javascript: URLs and the bridge calls from the page.
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);

        mJsToJava = new JsToJava();
        mJsToJava.setArcgisForJsApiEvent(event);
        // The page reaches the bridge under the name JsApi, so this name and the page script must
        // match.
        mWebView.addJavascriptInterface(mJsToJava, "JsApi");
        mWebView.setWebChromeClient(new WebChromeClient());

        // 加载index.html
        mWebView.loadUrl(INDEX_URL);
        mWebView.setInitialScale(100);
    }

    /**
     * @param spatial 设置空间参考
     */
    public void setSpatialReference(int spatial) {
        spatialReference = spatial;
    }

    /**
     * @param layerName 设置要操作的图层
     */
    public void setCurrentLayer(String layerName) {
        currentLayer = layerName;
    }

    /**
     * @param url 创建ArcGIS地图
     */
    public void creatArcGISMap(String url) {
        // The URL is placed inside single quotes, so a url u gives javascript:index.initMap('u').
        String initMap = String.format("javascript:index.initMap('%s')", url);

        if (event != null) {
            // LOADED is reset only when a listener is set; it becomes true again when the page
            // calls JsToJava.mapLoaded.
            LOADED = false;
            event.mapLoading();
        }
        mWebView.loadUrl(initMap);
    }

    /**
     * @param name 新建要素层
     */
    public void creatGraphicsOverlay(String name) {
        // The new layer also becomes currentLayer, so later drawing calls go into it.
        currentLayer = name;
        String addGraphicLayer = String.format("javascript:index.addGraphicLayer('%s')", name);
        mWebView.loadUrl(addGraphicLayer);
    }

    /**
     * @param url 底图更新
     */
    public void updateBasemap(String url) {
        if (event != null) {
            LOADED = false;
            event.mapLoading();
        }
        String changeBM = String.format("javascript:index.changeBM('%s')", url);
        mWebView.loadUrl(changeBM);
        // Unlike creatArcGISMap, this marks the map loaded itself right after queuing the script,
        // without waiting for the page's mapLoaded callback.
        if (event != null) {
            LOADED = true;
            event.mapLoaded();
        }
    }

    /**
     * @param x 根据经纬度添加指北针
     * @param y
     */
    public void addCompassImg(double x, double y, int head) {

        String compassPictureURL = "file:///android_asset/source/img/compass_icon.png";
        // Locale.US keeps a dot as the decimal separator in %f, so x 113.5 is written 113.500000.
        // The 25 and 15 fill the height and width slots of addPictureFromRes, and head fills the
        // angle slot.
        String addPictureFromRes = String
                .format(Locale.US, "javascript:index.addPictureFromRes('%s','%s','%s',%f,%f,%d,%d,%d,%d)",
                        currentLayer, IconTag, compassPictureURL, x, y, 25, 15, head, spatialReference);
        mWebView.loadUrl(addPictureFromRes);
    }

    /**
     * @param x 移动指北针位置
     * @param y
     */
    public void changePictureLocation(double x, double y, int head) {
        // Moves the compass graphic by IconTag alone, without passing currentLayer as
        // addCompassImg does.
        String relocationPicture = String.format(
                Locale.US, "javascript:index.relocationPicture('%s',%f,%f,%d,%d)", IconTag, x, y,
                head, spatialReference);
        mWebView.loadUrl(relocationPicture);
    }

    /**
     * 移除指北针
     */
    public void removeCompassImg() {
        removeGraphic(IconTag);
    }

    /**
     * @param x 设置当前位置
     * @param y
     */
    public void addCircle(double x, double y) {
        addCircle(CircleTag, x, y, defaultCircleSize, defaultCircleColor);
    }

    /**
     * 移除当前位置图标
     */
    public void removeCircle() {
        removeGraphic(CircleTag);
    }

    /**
     * @param tag  名称
     * @param x    经纬度
     * @param y
     * @param dist 范围
     * @param rgbo 颜色
     */
    public void addCircle(String tag, double x, double y, int dist, String rgbo) {

        // dist fills the size slot; addCircle(x, y) passes 70 with the default color.
        String drawCircle = String.format(
                Locale.US, "javascript:index.drawCircle('%s','%s',%f,%f,%d,'%s',%d)", currentLayer,
                tag, x, y, dist, rgbo, spatialReference);

        mWebView.loadUrl(drawCircle);
    }

    /**
     * @param tag 移除circle
     */
    public void removeCircle(String tag) {
        removeGraphic(tag);
    }

    /**
     * @param route 绘制路径
     */
    public void addBoatTrip(String route) {
        addBoatTrip(route, PathTag, defaultBoatTripColor, defaultBoatTripWidth, DASH_STYLE);
    }

    /**
     * @param route 绘制路径 定制路径样式
     * @param tag   名称
     * @param color 颜色
     * @param width 线宽
     * @param style 样式
     */
    public void addBoatTrip(String route, String tag, String color, int width, String style) {
        // No Locale is needed because only %d and %s appear; route goes in as one quoted string,
        // and spatialReference comes before color in this call's argument order.
        String addRoute = String.format(
                "javascript:index.addRoute('%s','%s','%s',%d,'%s',%d,'%s')", currentLayer, tag,
                route, spatialReference, color, width, style);
        mWebView.loadUrl(addRoute);
    }

    /**
     * 删除路径
     */
    public void removeBoatTrip() {
        removeGraphic(PathTag);
    }

    /**
     * @param x    添加图标
     * @param y
     * @param tag
     */
    public void addLocateIcon(String tag, double x, double y) {
        // Lets the caller choose the tag, while addLocateIcon(x, y) fixes it to DestinyTag.
        String locatePictureURL = "file:///android_asset/source/img/locate_icon.png";
        String addPictureFromRes = String
                .format(Locale.US, "javascript:index.addPictureFromRes('%s','%s','%s',%f,%f,%d,%d,%d,%d)",
                        currentLayer, tag, locatePictureURL, x, y, 25, 15, 0, spatialReference);
        mWebView.loadUrl(addPictureFromRes);
    }

    /**
     * @param tag 删除搜索图标
     */
    public void removeLocateIcon(String tag) {
        removeGraphic(tag);
    }

    /**
     * @param x    添加图标
     * @param y
     */
    public void addLocateIcon(double x, double y) {
        String locatePictureURL = "file:///android_asset/source/img/locate_icon.png";
        String addPictureFromRes = String
                .format(Locale.US, "javascript:index.addPictureFromRes('%s','%s','%s',%f,%f,%d,%d,%d,%d)",
                        currentLayer, DestinyTag, locatePictureURL, x, y, 25, 15, 0, spatialReference);
        mWebView.loadUrl(addPictureFromRes);
    }

    /**
     * 删除搜索图标
     */
    public void removeLocateIcon() {
        removeGraphic(DestinyTag);
    }

    /**
     * @param tag   展位tag
     * @param x     展位经纬度坐标
     * @param y
     * @param h     展位高
     * @param w     展位宽
     * @param state 展位状态选中or未选中
     */
    public void addBoothImg(String tag, double x, double y, int h, int w, boolean state) {
        String virtualBoothURL = "file:///android_asset/source/img/virtual_booth_default.png";
        // The selected state swaps only the image; position, size and tag stay the same.
        if (state) {
            virtualBoothURL = "file:///android_asset/source/img/virtual_booth_click.png";
        }
        String addPictureFromRes = String
                .format(Locale.US, "javascript:index.addPictureFromRes('%s','%s','%s',%f,%f,%d,%d,%d,%d)",
                        currentLayer, tag, virtualBoothURL, x, y, h, w, 0, spatialReference);
        mWebView.loadUrl(addPictureFromRes);
    }

    /**
     * @param tag 删除展位
     */
    public void removeBoothImg(String tag) {
        removeGraphic(tag);
    }

    /**
     * 添加附近1-6个点
     *
     * @param result 搜索结果list
     */
    public void addNearPoint(List<SearchResult.Result> result) {
        // Tags and icon files share one 1-based index: the first result becomes destiny_tag_1
        // drawn with icon_1.png.
        int index = 1;
        for (SearchResult.Result r : result) {
            Log.e(TAG, "addNearPoint index = " + index);
            String iconPath = "file:///android_asset/source/img/icon_" + index + ".png";
            String addPictureFromRes = String
                    .format(Locale.US, "javascript:index.addPictureFromRes('%s','%s','%s',%f,%f,%d,%d,%d,%d)",
                            currentLayer, DestinyTag + "_" + index, iconPath, r.getX(), r.getY(), 15, 12, 0, spatialReference);
            mWebView.loadUrl(addPictureFromRes);
            index++;
            // 最多添加6个点
            if (index > 6) {
                // index is incremented before the check, so the loop stops after the sixth icon; 8
                // results draw icons 1 to 6, and an empty list draws none.
                break;
            }
        }
    }


    /**
     * 删除显示的1-6个点
     */
    public void removeNearPoint() {
        Log.e(TAG, "removeNearPoint");
        // Removes tags 1 through 6 whether or not that many were added, matching the cap in
        // addNearPoint.
        for (int i = 1; i < 7; i++) {
            removePicture(DestinyTag + "_" + i);
        }
    }

    /**
     * @param objId 在 Map 的对象ID
     * @param url   网络图片地址,或者文件源地址 file:///android_asset/source/img/compass_icon.png
     * @param x     经纬度
     * @param y
     * @param h     高
     * @param w     宽
     * @param a     角度
     */
    public void addPicture(String objId, String url, double x, double y, int h, int w, int a) {
        String addPictureFromRes = String.format(
                Locale.US, "javascript:index.addPictureFromRes('%s','%s','%s',%f,%f,%d,%d,%d,%d)",
                currentLayer, objId, url, x, y, h, w, a, spatialReference);
        mWebView.loadUrl(addPictureFromRes);
    }

    /**
     * @param objId 根据在 Map 的对象ID 删除该图片
     */
    public void removePicture(String objId) {
        removeGraphic(objId);
    }

    /**
     * 根据在 Map 的对象ID(tag) 删除该图形
     **/
    public void removeGraphic(String tag) {
        String removeG = String.format("javascript:index.removeGraphic('%s','%s')", currentLayer,
                tag);
        mWebView.loadUrl(removeG);
    }

    /**
     * 清除所有地图点位图形
     **/
    public void clearGraphicOverlay(String layers) {
        // Takes the layer names directly instead of using currentLayer.
        String clearAllGraphic = String.format("javascript:index.clearAllGraphic('%s')", layers);
        mWebView.loadUrl(clearAllGraphic);
    }

    /**
     * @param x 定位到中心点
     * @param y
     */
    public void setViewpointCenterAsync(double x, double y) {
        String setExtent = String.format(Locale.US, "javascript:index.setExtent(%f,%f,%d)", x, y,
                spatialReference);
        mWebView.loadUrl(setExtent);
    }

    /**
     * @param x     定位到中心点 并设置缩放比例
     * @param y
     * @param scale
     */
    public void setViewpointAsync(double x, double y, float scale) {
        String setExtentZoom = String.format(Locale.US, "javascript:index.setExtentZoom(%f,%f,%d,%f)", x, y,
                spatialReference, scale);
        mWebView.loadUrl(setExtentZoom);
    }

    /**
     * @param zoomType 缩放地图
     */
    public void setViewpointScaleAsync(boolean zoomType) {
        // The flag is sent as the quoted string 'true' or 'false', not a bare JavaScript boolean.
        String sBoolean = "true";
        if (!zoomType) {
            sBoolean = "false";
        }
        String setZoom = String.format("javascript:index.setZoom('%s')", sBoolean);
        mWebView.loadUrl(setZoom);
    }

    /**
     * 设置地图范围
     **/
    public void setMapExtent(double xMax, double yMax, double xMin, double yMin) {
        // Arguments go max before min: xMax, yMax, xMin, yMin, then spatialReference.
        String setMapExtent = String.format(Locale.US, "javascript:index.mapExtent(%f,%f,%f,%f,%d)", xMax,
                yMax, xMin, yMin, spatialReference);
        mWebView.loadUrl(setMapExtent);
    }

    private ArcgisForJsApiEvent event;

    /**
     * Updates both this object and the bridge so page-finished, click and load events reach the
     * same listener.
     */
    public void setArcgisForJsApiEvent(ArcgisForJsApiEvent e) {
        this.event = e;
        mJsToJava.setArcgisForJsApiEvent(e);
    }

    /**
     * onPageFinished comes from the WebViewClient, onMapClick and mapLoaded come through JsToJava,
     * and mapLoading is raised by creatArcGISMap and updateBasemap, which also raises mapLoaded
     * itself.
     */
    public interface ArcgisForJsApiEvent {
        void onPageFinished();

        void onMapClick(double x, double y);

        void mapLoaded();

        void mapLoading();
    }
}
