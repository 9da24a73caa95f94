/*
 * Drives the map screen the way it is started from the app, with Wi-Fi scans set on the shadow,
 * and reads what reaches the map page from the recorded URLs and scripts. start builds the
 * activity and await idles the main looper until a condition holds. loadTheMap then takes over the
 * positioning engine, so each later positionChanged call comes only from the test, and plays the
 * page's load callbacks. Each test asserts on substrings of the recorded scripts, on views and on
 * toasts. Static state in the shadow and the API classes is shared across tests, so it is reset
 * before each one, and any test that changes it sets it back.
 */
package com.synovex.locationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.synovex.locationlibrary.api.ArcgisForJsApi;
import com.synovex.locationlibrary.api.JsToJava;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.http.MapServiceHttpRequest;
import com.talbelix.ips.IPSManager;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
        /**
         * A concurrent list, because scripts can be added from other threads while a test iterates
         * it in sent.
         */
        public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before the shadow handles it, so both page loads and javascript:
            // calls appear in order.
            SCRIPTS.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Set by start, or directly by a test that needs other intent extras; every helper reads these
     * two fields.
     */
    LocationActivity activity;
    WebView mapView;

    @BeforeClass
    public static void startServer() throws Exception {
        server.StubServer.start();
    }

    /**
     * Runs before each test and clears the static script list and the loaded flag, which would
     * otherwise carry over from the previous test.
     */
    @Before
    public void reset() {
        ShadowMapView.SCRIPTS.clear();
        ArcgisForJsApi.LOADED = false;
        Application app = RuntimeEnvironment.getApplication();
        // Grants location and Wi-Fi state so the activity reaches its scan and location code
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /** Starts the screen hearing the given access points, as a Wi-Fi scan reports them. */
    void start(String... bssids) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ScanResult> scan = new ArrayList<>();
        for (String bssid : bssids) {
            // Each access point gets the same SSID, level -60 and frequency 2412; only the BSSIDs
            // differ between calls.
            scan.add(ShadowScanResult.newInstance("ap", bssid, "", -60, 2412));
        }
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(scan);
        // debug 0 with siteType -1 is how the app starts the screen; the debug test builds its own
        // intent instead.
        Intent intent = new Intent(app, LocationActivity.class).putExtra("debug", 0).putExtra("siteType", -1);
        activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        mapView = activity.findViewById(R.id.map_view);
    }

    /** Idles the main looper, with the scan broadcast, until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        // Runs up to 300 rounds of 50 ms, about 15 s. Until the page URL has been sent, each round
        // rebroadcasts the scan-results action so the activity reads the scan set in start again.
        // Once index.html is sent, no further broadcasts are made.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            if (!sent("index.html")) {
                activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The failure message carries every recorded script plus the current site, region and
        // floor, so a timeout shows how far locating got.
        assertTrue(ShadowMapView.SCRIPTS + " site " + LocationApi.SITE_ID + " region " + LocationApi.REGION_ID + " floor " + activity.locationApi.getCurrentFloor(LocationApi.REGION_ID), condition.call());
    }

    /**
     * Matches by substring, so callers can name a whole call or just a file name such as
     * icon_1.png.
     */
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
        // These three BSSIDs are ones the server places at the airport, so the first location
        // resolves to it.
        start("0a:1b:01:01:00:01", "0a:1b:01:01:00:02", "0a:1b:01:01:00:03");
        loadTheMap();
        // Positions reach the page scaled by 1000 and printed with six decimals: x 70 becomes
        // 70000.000000 and y -49 becomes -49000.000000.
        activity.locationApi.positionChanged(1, 70, -49, 0, 1);
        await(() -> sent("index.setExtent(70000.000000,-49000.000000"));
    }

    /** Waits for the first location and the map data, then loads the page and the map. */
    void loadTheMap() throws Exception {
        // Both conditions are needed: the page URL shows the screen chose a site, and a floor
        // above zero shows the map data for the region is in.
        await(() -> sent("index.html") && activity.locationApi.getCurrentFloor(LocationApi.REGION_ID) > 0);
        // from here the test reports the positions in the engine's place
        activity.locationApi.stopIps();
        // The engine field is private, so reflection reaches it to drop its subscriber; real
        // positions can then no longer interleave with the test's positionChanged calls.
        Field engine = LocationApi.class.getDeclaredField("ipsManager");
        engine.setAccessible(true);
        ((IPSManager) engine.get(activity.locationApi)).subscriber = null;
        // Gives background work started before the stop time to post, then drains it before the
        // page callbacks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The page-finished callback and then mapLoaded on the JsApi bridge are what make the
        // activity send initMap and the drawing scripts below.
        shadowOf(mapView).getWebViewClient().onPageFinished(mapView, "file:///android_asset/source/index.html");
        ((JsToJava) shadowOf(mapView).getJavascriptInterface("JsApi")).mapLoaded();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locatesOnTheMapAndSwapsTheFloorMap() throws Exception {
        // The default is changed before the activity starts, so every script it formats is
        // formatted with this locale.
        Locale.setDefault(Locale.GERMANY); // a decimal comma: the page still gets decimal points
        locateAtAirport();
        assertTrue(sent("index.initMap('file:///android_asset/source/map/airport_1.png"));
        assertTrue(sent("index.addGraphicLayer('1')"));
        assertTrue(sent("index.drawCircle('1','circle_tag'"));
        assertTrue(sent("index.addPictureFromRes('1','icon_tag','file:///android_asset/source/img/compass_icon.png'"));
        activity.locationApi.positionChanged(1, 100, -49, 0, 1);
        // A move to x 100 on the same floor relocates the existing icon instead of redrawing the
        // map.
        await(() -> sent("index.relocationPicture('icon_tag',100000.000000,-49000.000000"));

        // Region 2 maps to the floor called 3F here. The new floor map is sent only once a
        // position arrives in that region, and a toast names the floor.
        activity.locationApi.regionChanged(2);
        activity.locationApi.positionChanged(1, 100, -49, 0, 1);
        await(() -> sent("index.changeBM('file:///android_asset/source/map/airport_3.png"));
        assertEquals("楼层变化，当前楼层:3F", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugKeywordSearchAtTheExhibitAsksForTheTestSite() throws Exception {
        // debug 1 with siteType 2 skips the Wi-Fi first location, so this test builds the activity
        // itself rather than calling start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("debug", 1).putExtra("siteType", 2);
        activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        mapView = activity.findViewById(R.id.map_view);
        loadTheMap();
        searchFor("茶叶");
        // The keyword search returns one exhibit whose name is read from the first adapter item.
        assertEquals("茶叶展台", ((com.synovex.locationlibrary.entity.SearchResult.Result) results().getAdapter().getItem(0)).getName());
    }

    @Test
    public void floorButtonsZoomAndRelocate() throws Exception {
        locateAtAirport();
        activity.findViewById(R.id.down_btn).performClick();
        // The fix is on the lowest floor, so going down gives a toast and sends no map.
        assertEquals("没有下一层。", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.up_btn).performClick();
        assertTrue(sent("index.changeBM('file:///android_asset/source/map/airport_2.png"));
        assertEquals("2F", ((TextView) activity.findViewById(R.id.floor_tv)).getText().toString());
        activity.findViewById(R.id.up_btn).performClick();
        activity.findViewById(R.id.up_btn).performClick();
        activity.findViewById(R.id.up_btn).performClick();
        // Three more presses from 2F go past the top floor, so the latest toast is the
        // no-upper-floor message.
        assertEquals("没有上一层。", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.zoom_in_btn).performClick();
        // Zoom in and out reach the page as a quoted boolean string.
        assertTrue(sent("index.setZoom('true')"));
        activity.findViewById(R.id.zoom_out_btn).performClick();
        assertTrue(sent("index.setZoom('false')"));
        ShadowMapView.SCRIPTS.clear();
        shadowOf(Looper.getMainLooper()).idle(); // the new floor map reported loaded
        activity.findViewById(R.id.relocate_iv).performClick();
        // Relocate recentres on the last fix, still (70, -49), not on the floor shown.
        assertTrue(sent("index.setExtent(70000.000000,-49000.000000"));
    }

    ListView results() {
        return activity.findViewById(R.id.result_lv);
    }

    /** A keyword search, its result list and markers. */
    void searchFor(String keyword) throws Exception {
        ((EditText) activity.findViewById(R.id.search_et)).setText(keyword);
        activity.findViewById(R.id.search_tv).performClick();
        // Waits for the adapter, the first result's marker and exactly one result; the marker is
        // drawn separately from the list update.
        await(() -> results().getAdapter() != null && sent("icon_1.png") && results().getAdapter().getCount() == 1);
    }

    @Test
    public void searchesByKeywordCategoryNearbyAndTap() throws Exception {
        locateAtAirport();
        // the nearby search after the first fix: public services within 50 m
        await(() -> results().getAdapter() != null && results().getAdapter().getCount() == 2);
        // Of the two nearby results, a toilet comes first.
        assertEquals("卫生间", ((com.synovex.locationlibrary.entity.SearchResult.Result) results().getAdapter().getItem(0)).getName());

        ((EditText) activity.findViewById(R.id.search_et)).setText("");
        activity.findViewById(R.id.search_tv).performClick();
        // An empty keyword only raises a toast, without a search.
        assertEquals("关键字不能为空。", ShadowToast.getTextOfLatestToast());

        ShadowMapView.SCRIPTS.clear();
        searchFor("咖啡");
        // The cafe sits at (100, -48); its marker uses tag destiny_tag_1 and icon_1.png, numbered
        // from 1 by result order.
        assertTrue(sent("index.addPictureFromRes('1','destiny_tag_1','file:///android_asset/source/img/icon_1.png',100000.000000,-48000.000000"));

        ((LinearLayout) activity.findViewById(R.id.variety_ll)).getChildAt(0).performClick(); // 餐饮
        // The category search returns two results, so a second marker, destiny_tag_2, appears.
        await(() -> results().getAdapter().getCount() == 2 && sent("destiny_tag_2"));

        ((JsToJava) shadowOf(mapView).getJavascriptInterface("JsApi")).onClick("150000", "-49000");
        await(() -> sent("index.addPictureFromRes('1','destiny_tag_touch','file:///android_asset/source/img/locate_icon.png',150000.000000")
                && results().getAdapter().getCount() == 1);
    }

    @Test
    public void detailsWithCommentsAndTheResultBroadcast() throws Exception {
        locateAtAirport();
        searchFor("咖啡");
        // Clicking the first item with no view opens the details for that result.
        results().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_view).getVisibility());
        assertEquals("候机咖啡", ((TextView) activity.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("1F", ((TextView) activity.findViewById(R.id.path_sequance_tv)).getText().toString());
        Intent broadcast = null;
        // Keeps the last broadcast with the location SDK action, as other broadcasts may have been
        // sent before it.
        for (Intent sentIntent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcast = "xihe.location_sdk.action".equals(sentIntent.getAction()) ? sentIntent : broadcast;
        }
        // The broadcast carries the POI id and name of the chosen result.
        assertEquals(1001, broadcast.getIntExtra("poi", 0));
        assertEquals("候机咖啡", broadcast.getStringExtra("name"));
        ListView comments = activity.findViewById(R.id.comment_lv);
        // Comments load in the background after the details open, so the list is awaited until it
        // holds both.
        await(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, comments.getVisibility());
    }

    @Test
    public void routeDrawnAndStopped() throws Exception {
        locateAtAirport();
        searchFor("牛肉粉");
        results().performItemClick(null, 0, 0);
        TextView go = activity.findViewById(R.id.go_tv);
        go.performClick();
        // The button text changes to the stop label only after the route reply is handled.
        await(() -> "停止导航".equals(go.getText().toString()));
        assertEquals("1F - 3F", ((TextView) activity.findViewById(R.id.path_sequance_tv)).getText().toString());
        // this floor's part: to the lift, which ends it
        assertTrue(sent("index.addRoute('1','path_tag','[[70000.0,-49000.0],[80000.0,-49000.0],[80000.0,-97960.0],[80130.0,-97960.0]]'"));
        // The destination marker on this floor sits at the end of the floor's route part, at the
        // lift, not at the shop.
        assertTrue(sent("index.addPictureFromRes('1','destiny_tag','file:///android_asset/source/img/locate_icon.png',80130.000000,-97960.000000"));
        // at the lift on 3F: the map changes and 3F's part, from the lift to the shop, is drawn
        ShadowMapView.SCRIPTS.clear();
        activity.locationApi.regionChanged(2);
        // Position (80, -98) is at the lift on 3F, matching the end point of the first part scaled
        // by 1000 and rounded.
        activity.locationApi.positionChanged(1, 80, -98, 0, 1);
        await(() -> sent("index.changeBM('file:///android_asset/source/map/airport_3.png"));
        assertTrue(sent("index.addRoute('1','path_tag','[[80130.0,-97960.0],[80000.0,-97960.0],[80000.0,-49000.0],[120000.0,-49000.0],[120000.0,-49500.0]]'"));
        assertTrue(sent("index.addPictureFromRes('1','destiny_tag','file:///android_asset/source/img/locate_icon.png',120000.000000,-49500.000000"));
        // A second press stops navigation, removes the route graphic and restores the button
        // label.
        go.performClick();
        assertTrue(sent("index.removeGraphic('1','path_tag')"));
        assertEquals("去这里", go.getText().toString());
        // back on 1F, a second fix recentres the map
        activity.locationApi.regionChanged(1);
        activity.locationApi.positionChanged(1, 70, -49, 0, 1);
        // Two fixes are sent; only the second recentres the map.
        activity.locationApi.positionChanged(1, 70, -49, 0, 1);
        await(() -> sent("index.changeBM('file:///android_asset/source/map/airport_1.png") && sent("index.setExtent(70000.000000,-49000.000000"));
        // no route (code 201: a site without corridors at the map server): the straight line
        ShadowMapView.SCRIPTS.clear();
        searchFor("咖啡");
        results().performItemClick(null, 0, 0);
        // The site id is static. It is changed just before the route request and set back at the
        // end, so other tests get the usual site.
        LocationApi.SITE_ID = 85100009;
        go.performClick();
        // Without a path, the route is the straight line from the fix (70000, -49000) to the cafe
        // (100000, -48000).
        await(() -> sent("index.addRoute('1','path_tag','[[70000.0,-49000.0],[100000.0,-48000.0]]'"));
        assertEquals("没有发现直达路径。", ShadowToast.getTextOfLatestToast());
        LocationApi.SITE_ID = 85100001;
    }

    @Test
    public void failedLocationRetriesByTapOrChosenSite() throws Exception {
        // No access points are heard, so the first location fails.
        start();
        View fail = activity.findViewById(R.id.fail_locate_tv);
        await(() -> fail.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choice_map_ll).getVisibility());
        // Tapping the failure text hides it while it retries; with nothing heard the retry fails
        // again.
        fail.performClick();
        assertEquals(View.INVISIBLE, fail.getVisibility());
        await(() -> fail.getVisibility() == View.VISIBLE);
        // Choosing the airport site by hand loads its page without a Wi-Fi match, and the chosen
        // button turns white.
        activity.findViewById(R.id.airport_tv).performClick();
        assertEquals(activity.getColor(R.color.white_color), ((TextView) activity.findViewById(R.id.airport_tv)).getCurrentTextColor());
        await(() -> sent("index.html"));
        assertEquals(View.INVISIBLE, fail.getVisibility());
    }

    @Test
    public void aPathReplyMissingPartsGivesNoPartOfARoute() {
        // The request is built with a null argument, and only its reply parsing is used here.
        MapServiceHttpRequest request = new MapServiceHttpRequest(null);
        // One reply has no pathSlice, and the other has a slice whose routes object is empty; in
        // both, slice index 1 must give no destination point.
        for (String reply : new String[]{"{\"pathSequance\":\"1F\",\"floorList\":[1]}",
                "{\"pathSequance\":\"1F\",\"floorList\":[1],\"pathSlice\":[{\"routes\":{}}]}"}) {
            request.dealPathResult(reply);
            request.getPathResult().setCurrentIndex(1);
            assertNull(reply, request.getPathResult().getSliceDstPoint());
        }
    }
}
