package com.synovex.locationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.synovex.locationlibrary.api.ArcgisForJsApi;
import com.synovex.locationlibrary.api.JsToJava;
import com.synovex.locationlibrary.api.LocationApi;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map screen as MainActivity starts it (debug 0, siteType -1), against the server stand-in.
 * The WebView runs no JavaScript here: the scripts ArcgisForJsApi sends are recorded, and the
 * test calls the JsApi bridge as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationActivityTest.ShadowMapView.class)
public class LocationActivityTest {

    /** Records every URL and script the map view is given. */
    @Implements(WebView.class)
    public static class ShadowMapView extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            SCRIPTS.add(url);
            super.loadUrl(url);
        }
    }

    LocationActivity activity;
    WebView mapView;

    @BeforeClass
    public static void startServer() throws Exception {
        server.StubServer.start();
    }

    @Before
    public void reset() {
        ShadowMapView.SCRIPTS.clear();
        ArcgisForJsApi.LOADED = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /** Starts the screen hearing the given access points, as a Wi-Fi scan reports them. */
    void start(String... bssids) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ScanResult> scan = new ArrayList<>();
        for (String bssid : bssids) {
            scan.add(ShadowScanResult.newInstance("ap", bssid, "", -60, 2412));
        }
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(scan);
        Intent intent = new Intent(app, LocationActivity.class).putExtra("debug", 0).putExtra("siteType", -1);
        activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        mapView = activity.findViewById(R.id.map_view);
    }

    /** Idles the main looper, with the scan broadcast, until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    boolean sent(String script) {
        for (String s : ShadowMapView.SCRIPTS) {
            if (s.contains(script)) {
                return true;
            }
        }
        return false;
    }

    /** First location at the airport, the page loaded and the map drawn; then a fix. */
    void locateAtAirport() throws Exception {
        start("0a:1b:01:01:00:01", "0a:1b:01:01:00:02", "0a:1b:01:01:00:03");
        await(() -> sent("index.html") && activity.locationApi.getCurrentFloor(LocationApi.REGION_ID) > 0);
        shadowOf(mapView).getWebViewClient().onPageFinished(mapView, "file:///android_asset/source/index.html");
        ((JsToJava) shadowOf(mapView).getJavascriptInterface("JsApi")).mapLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        activity.locationApi.positionChanged(1, 70, -49, 0, 1);
        await(() -> sent("index.setExtent(70000.000000,-49000.000000"));
    }

    @Test
    public void locatesOnTheMapAndSwapsTheFloorMap() throws Exception {
        locateAtAirport();
        assertTrue(sent("index.initMap('file:///android_asset/source/map/airport_1.png"));
        assertTrue(sent("index.addGraphicLayer('1')"));
        assertTrue(sent("index.drawCircle('1','circle_tag'"));
        assertTrue(sent("index.addPictureFromRes('1','icon_tag','file:///android_asset/source/img/compass_icon.png'"));
        activity.locationApi.positionChanged(1, 100, -49, 0, 1);
        await(() -> sent("index.relocationPicture('icon_tag',100000.000000,-49000.000000"));

        activity.locationApi.regionChanged(2);
        activity.locationApi.positionChanged(1, 100, -49, 0, 1);
        await(() -> sent("index.changeBM('file:///android_asset/source/map/airport_3.png"));
        assertEquals("楼层变化，当前楼层:3F", ShadowToast.getTextOfLatestToast());
    }
}
