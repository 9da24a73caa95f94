/*
 * Runs VirtualBoothActivity under Robolectric with a shadowed map view that records the scripts
 * sent to the page, a fixed Wi-Fi scan, and the stub server. hearTheAirport fakes the radio
 * environment and resets static flags left over from earlier activities. loadTheMap waits for a
 * located floor and the index page, then plays the page's finished and map-loaded callbacks. await
 * rebroadcasts scan results every round while it idles the main looper. The one test then checks
 * the nearest booth panel, its video, the ticket claim and the panel's swipe states.
 */
package com.synovex.gyapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.AccountBean;
import com.synovex.locationlibrary.LocationActivityTest.ShadowMapView;
import com.synovex.locationlibrary.api.ArcgisForJsApi;
import com.synovex.locationlibrary.api.JsToJava;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.SPUtils;
import com.synovex.locationlibrary.view.BoothView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * The virtual booths as HomeFragment opens them (debug 0, siteType 1), at the airport's Wi-Fi.
 * The map page's scripts are recorded; the test calls the JsApi bridge as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapView.class)
public class VirtualBoothActivityTest {

    /**
     * The test must assign app, controller and activity before tearDown runs, because tearDown
     * uses controller and app.
     */
    Application app;
    ActivityController<VirtualBoothActivity> controller;
    VirtualBoothActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Takes the activity through the rest of its lifecycle before the shared database is
        // closed.
        controller.pause().stop().destroy();
        DBManager.instance(app).closeDB();
    }

    /**
     * Up to 300 rounds of 50 ms, about 15 seconds. Each round broadcasts
     * SCAN_RESULTS_AVAILABLE_ACTION, so a scan receiver fires again with the fixed results, then
     * idles the main looper.
     */
    static void await(android.app.Activity activity, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Shortcut that binds await to the activity field.
     */
    void await(Callable<Boolean> condition) throws Exception {
        await(activity, condition);
    }

    /** The airport's access points as heard on floor 1, path 1 west of the lift corridor; the map page's scripts cleared. */
    static void hearTheAirport(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        // Five access points on one channel. The one at -55 dBm is far stronger than the others,
        // which range from -84 to -80.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.<ScanResult>asList(
                ShadowScanResult.newInstance("ap", "0a:1b:01:01:00:01", "", -84, 2412),
                ShadowScanResult.newInstance("ap", "0a:1b:01:01:00:02", "", -55, 2412),
                ShadowScanResult.newInstance("ap", "0a:1b:01:01:00:03", "", -84, 2412),
                ShadowScanResult.newInstance("ap", "0a:1b:01:01:00:05", "", -80, 2412),
                ShadowScanResult.newInstance("ap", "0a:1b:01:01:00:06", "", -80, 2412)));
        // Cleared so that sent() sees only scripts from the activity under test.
        ShadowMapView.SCRIPTS.clear();
        // GPS off: XGpsManager's GpsStatus listener is refused on this SDK
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // These statics persist in the JVM between activities, so they are reset to let the map
        // load and the registration happen again.
        ArcgisForJsApi.LOADED = false;
        RegisterManageHttpRequest.REGISTERED = false;
        LocationApi.FILE_DIR = new File(app.getFilesDir(), "AppLocation").getPath();
        new File(LocationApi.FILE_DIR).mkdirs();
    }

    /** Waits for the first location and the page, then reports the page and the map loaded. */
    static void loadTheMap(android.app.Activity activity, LocationApi locationApi) throws Exception {
        // A floor above 0 means the first fix has arrived, and index.html among the scripts means
        // the page was requested.
        await(activity, () -> sent("index.html") && locationApi.getCurrentFloor(LocationApi.REGION_ID) > 0);
        WebView map = activity.findViewById(R.id.map_view);
        // The recorded page never runs, so the test calls what the page would, in the page's
        // order: first onPageFinished, then the JsApi bridge's mapLoaded.
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/source/index.html");
        ((JsToJava) shadowOf(map).getJavascriptInterface("JsApi")).mapLoaded();
    }

    /**
     * Substring match over every recorded script; returns false when none contains the text.
     */
    static boolean sent(String script) {
        for (String s : ShadowMapView.SCRIPTS) {
            if (s.contains(script)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void locatesDrawsTheBoothsAndShowsTheNearestWithItsVideoAndTicket() throws Exception {
        app = RuntimeEnvironment.getApplication();
        hearTheAirport(app);
        // No stored QR code, so the later ticket claim isn't refused locally.
        SPUtils.instance(app).setTicketQrCode(null);

        Intent intent = new Intent(app, VirtualBoothActivity.class).putExtra("debug", 0).putExtra("siteType", 1);
        controller = Robolectric.buildActivity(VirtualBoothActivity.class, intent).setup();
        activity = controller.get();
        loadTheMap(activity, activity.locationApi);

        View booth = activity.findViewById(R.id.slide_view);
        await(() -> "大数据展位".equals(((TextView) booth.findViewById(R.id.name_tv)).getText().toString()));
        // The distance must be 30 to 49 metres: the regex allows 3 or 4 followed by one more
        // digit.
        assertTrue(((TextView) booth.findViewById(R.id.distance_tv)).getText().toString().matches("距离您[34]\\d米"));
        // The booth tags and the clicked-booth icon among the scripts show that the booths were
        // drawn on the map.
        assertTrue(sent("tag_2102") && sent("tag_2103"));
        assertTrue(sent("virtual_booth_click.png"));

        // The start button opens PlayerActivity with the booth's file name appended to
        // Constant.VIDEO_URL.
        booth.findViewById(R.id.start_iv).performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Constant.VIDEO_URL + "booth_a.mp4", player.getStringExtra("videoUrl"));
        assertEquals("booth_a.mp4", player.getStringExtra("fileName"));

        AccountBean account = new AccountBean();
        account.setName("赵六");
        // With an account stored, the ticket click claims straight away and disables the button
        // once the image exists.
        DBManager.instance(app).addAccount(account);
        booth.findViewById(R.id.ticket_tv).performClick();
        File jpg = new File(LocationApi.FILE_DIR, "ticket.jpg");
        await(jpg::exists);
        assertTrue(SPUtils.instance(app).geTicketQrCode().startsWith("GYTICKET:"));
        assertTrue(!booth.findViewById(R.id.ticket_tv).isEnabled());
        // a certification reply without its qr is no ticket
        Message reply = Message.obtain(ReflectionHelpers.<Handler>getField(activity, "netHandler"), 33);
        reply.getData().putString("result", "{\"code\":200}");
        reply.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("很抱歉，领取数博会免费门票失败了...", ShadowToast.getTextOfLatestToast());

        // swiped up to full height, the go button reset there; a swipe down still brings it back
        BoothView panel = (BoothView) booth;
        // A drag from y 500 up to 100 expands the panel to FULL.
        swipe(panel, 500, 100);
        assertEquals(BoothView.FULL, panel.getCurrentViewStatus());
        panel.recoverGotoBtn();
        swipe(panel, 100, 500);
        assertEquals(BoothView.DEFAULT, panel.getCurrentViewStatus());
    }

    static void swipe(View view, float fromY, float toY) {
        // Only a down and an up event, both at x 0, are passed to the view's touch listener, so
        // its decision rests on the two y values.
        shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, fromY, 0));
        shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, toY, 0));
    }
}
