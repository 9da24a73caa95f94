/*
 * Tests the location API directly. It is run on the main looper, with shadowed phone, Wi-Fi,
 * Bluetooth, GPS and barometer inputs, against a local test server started once per class. Each
 * test starts from setUp, which builds a fresh API, resets static registration and file state, and
 * wires a subscriber that logs network and site events and posts the first fingerprint it gathers.
 * waitFor idles the main looper until a condition holds, and signIn registers and waits for
 * network event 1. Several tests point the server's data directory elsewhere, stop the server or
 * replace its handlers, and set these back in finally blocks so later tests see the usual data.
 */
package com.synovex.locationlibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.synovex.locationlibrary.controler.XSensorManager;
import com.sun.net.httpserver.HttpExchange;
import com.synovex.locationlibrary.entity.CommentListBean;
import com.synovex.locationlibrary.entity.FirstLocationBean;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.model.RegionModel;
import com.synovex.locationlibrary.model.SiteModel;
import com.synovex.locationlibrary.util.GsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.Positions;
import server.StubServer;

/** LocationApi driven as LocationActivity drives it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationApiTest {

    private static final String APP_ID = "YOUR_REGISTER_ACCOUNT";
    private static final String IMEI = "860000000000001";

    /**
     * Network results are logged as "network N" and first-location results as "site N", so tests
     * can wait on either by string.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<FirstLocationBean> fingerprints = new CopyOnWriteArrayList<>();
    /**
     * Messages are copied with Message.obtain because Android recycles a message once
     * handleMessage returns.
     */
    private final List<Message> uiMessages = new CopyOnWriteArrayList<>();
    private Activity activity;
    private LocationApi api;
    private Sensor barometer;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device id is set to the same IMEI used to register, and the fingerprint is expected
        // to carry it.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(barometer);
        // Map archives and data are written under this directory, so it is created here before any
        // download.
        LocationApi.FILE_DIR = new File(activity.getFilesDir(), "AppLocation").getPath();
        new File(LocationApi.FILE_DIR).mkdirs();
        LocationApi.DEBUG = 0;
        // Registration state is static and is cleared so each test starts signed out.
        RegisterManageHttpRequest.REGISTERED = false;
        RegisterManageHttpRequest.APP_SESSION = null;

        api = new LocationApi(activity);
        api.subscriber = new LocationApi.LocationApiEvent() {
            @Override
            public void onNetworkEvent(int what, String message) {
                events.add("network " + what);
            }

            @Override
            public void firstLocatedData(FirstLocationBean bean) {
                fingerprints.add(bean);
                // Sensors are stopped before posting, so one test run yields one fingerprint; the
                // GPS test checks that count.
                api.stopSensors();
                api.postFirstLocation(bean);
            }

            @Override
            public void finishFirstLocatedEvent(int siteId) {
                events.add("site " + siteId);
            }
        };
        api.setSiteType(-1);
        // A 2000 ms GPS wait, which the sleeps of 2200 and 2500 ms in later tests are chosen to
        // outlast.
        api.setWaitForGpsDelay(2000);
        api.setPostLocationByTime(true);
        api.initialManager(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                uiMessages.add(Message.obtain(msg));
            }
        }, 1000);
    }

    @After
    public void tearDown() {
        // Each test ends by destroying the API so its sensors and timers do not reach the next
        // test.
        api.destroy();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 s, idling the main looper every 20 ms; the failure message lists the events so
        // far.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out; events " + events, condition.getAsBoolean());
    }

    private void signIn() throws InterruptedException {
        // Registration succeeded once network event 1 arrives.
        api.register(APP_ID, IMEI);
        waitFor(() -> events.contains("network 1"));
    }

    /**
     * Builds a fingerprint from JSON, so each test sets just the fields it needs.
     */
    private static FirstLocationBean fingerprint(String json) {
        return new Gson().fromJson(json, FirstLocationBean.class);
    }

    @Test
    public void registerStoresTheSessionAndUnregisterEndsIt() throws Exception {
        signIn();
        String session = RegisterManageHttpRequest.APP_SESSION;
        assertTrue(RegisterManageHttpRequest.REGISTERED);
        // The server keeps the issued session, and unregistering must remove it there too.
        assertTrue(StubServer.SESSIONS.contains(session));

        api.unregister(APP_ID, IMEI);
        waitFor(() -> events.contains("network 2"));
        assertFalse(RegisterManageHttpRequest.REGISTERED);
        assertNull(RegisterManageHttpRequest.APP_SESSION);
        assertFalse(StubServer.SESSIONS.contains(session));
    }

    @Test
    public void firstLocationSendsCellBeaconWifiPressureAndGpsAndFindsTheSite() throws Exception {
        signIn();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // One registered LTE cell: mcc 460, mnc 01, tac 4113, ci 27447553, rsrp -95. In the JSON,
        // mnc appears as "1" and tac as lac.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setTac(4113).setCi(27447553).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("hall", "0a:1b:02:01:00:01", "", -52, 2412),
                ShadowScanResult.newInstance("hall", "0a:1b:02:01:00:02", "", -61, 2437)));
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Sensors are started after the cell and Wi-Fi data are set, so the fingerprint can read
        // them.
        api.startSensors();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        byte[] beacon = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, beacon, 0, 9);
        beacon[25] = 0; beacon[26] = (byte) 201; beacon[27] = 0; beacon[28] = 4; beacon[29] = (byte) -59; // major 201, minor 4
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLongitude(106.65);
        gps.setLatitude(26.62);
        gps.setAltitude(1100);
        shadowOf(locationManager).simulateLocation(gps);
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1009.5f}).setTimestamp(1).build());
        waitFor(() -> {
            // The callbacks are copied into a new list before being called, so a callback
            // registering or unregistering during the loop does not disturb it; the beacon is
            // resent every round until a fingerprint arrives.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(adapter.getRemoteDevice("C0:00:02:01:00:04"), -70, beacon);
            }
            return !fingerprints.isEmpty();
        });

        String sent = new Gson().toJson(fingerprints.get(0));
        // Each expected JSON fragment is checked as a substring of the serialized fingerprint, and
        // a failure prints the whole fingerprint.
        for (String value : new String[]{"\"imei\":\"" + IMEI + "\"", "\"lng\":106.65", "\"lat\":26.62", "\"high\":1100.0",
                "\"pressure\":1009.5", "\"curcell\":true,\"mcc\":\"460\",\"mnc\":\"1\",\"lac\":4113,\"ci\":27447553,\"bsss\":-95",
                "\"blues\":[\"201_4_00000000-0000-0000-0000-000000000000\"", "\"wifis\":[\"0a:1b:02:01:00:01\",\"0a:1b:02:01:00:02\"]"}) {
            assertTrue(sent, sent.contains(value));
        }
        waitFor(() -> events.contains("site 85100002"));
        // Sleeping past the 2000 ms GPS wait and idling again shows that no second fingerprint is
        // reported.
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one report only", 1, fingerprints.size());
    }

    @Test
    public void mapDataDownloadsUnzipsStartsTheEngineAndPositionsReachTheServer() throws Exception {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // heard at (30,-49) on the airport's first floor: level -40 - 35 log10(distance), -90 at the least
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("t1", "0a:1b:01:01:00:01", "", -86, 2412),
                ShadowScanResult.newInstance("t1", "0a:1b:01:01:00:02", "", -76, 2412)));
        signIn();
        // The fingerprint names one access point the server knows and one it does not, and still
        // resolves to site 85100001.
        api.postFirstLocation(fingerprint("{\"wifis\":[\"0a:1b:01:01:00:02\",\"0a:1b:01:01:00:05\"]}"));
        // Waits for the message with what 1024, sent once the map data is in place.
        waitFor(() -> uiMessages.stream().anyMatch(m -> m.what == 1024));
        // Only the site event may follow the sign-in event, so no network error came from the
        // downloads.
        assertEquals("[site 85100001]", events.toString().replace("network 1, ", ""));
        for (String file : new String[]{"Map/85100001.zip", "Map/8510000101.zip"}) {
            assertTrue(file, new File(LocationApi.FILE_DIR, file).isFile());
        }
        // The data files unpacked into the files directory must equal the server's files byte for
        // byte.
        for (String file : new String[]{"85100001.dat", "8510000101.dat"}) {
            assertTrue(file, Arrays.equals(Files.readAllBytes(new File(StubServer.dataDir(), file).toPath()),
                    Files.readAllBytes(new File(activity.getFilesDir(), file).toPath())));
        }

        waitFor(() -> uiMessages.stream().anyMatch(m -> m.what > 0 && m.what < 6));
        // Position messages have what from 1 to 5 and carry a string map with x, y, heading and
        // floorId.
        Message position = uiMessages.stream().filter(m -> m.what > 0 && m.what < 6).findFirst().get();
        @SuppressWarnings("unchecked")
        Map<String, String> values = (Map<String, String>) position.obj;
        // With the levels above, the position lands within 2.5 of y -49 and within 5 of x 30.
        assertEquals(-49, Double.parseDouble(values.get("y")), 2.5);
        assertEquals(30, Double.parseDouble(values.get("x")), 5);
        // Only checks that the heading parses as a number.
        Double.parseDouble(values.get("heading"));
        assertEquals("1", values.get("floorId"));
        // Positions posted by time reach the server store with the site, floor 1 and a y near -49.
        waitFor(() -> Positions.STORE.stream().anyMatch(p -> p.getAsJsonObject().get("siteid").getAsInt() == 85100001
                && p.getAsJsonObject().get("floorID").getAsInt() == 1
                && Math.abs(p.getAsJsonObject().get("yvalue").getAsDouble() + 49) < 2.5));
    }

    @Test
    public void requestCommentsHandsThePoisCommentsToTheCaller() throws Exception {
        signIn();
        // Set by hand, since this test makes no first location to choose a site.
        LocationApi.SITE_ID = 85100001;
        List<Message> replies = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        api.requestComments(handler, 1001);
        waitFor(() -> replies.size() == 1);
        // The reply comes with what 8, and the raw JSON is in the result string of its data
        // bundle.
        assertEquals(8, replies.get(0).what);
        String result = replies.get(0).getData().getString("result");
        assertTrue(result, result.contains("\"code\":200"));
        // Cuts out the text from the first '[' to the first ']' and rewraps it as a commentList
        // for the bean parser.
        result = result.substring(result.indexOf("["), result.indexOf("]") + 1);
        CommentListBean comments = GsonUtils.getBeanFromJson("{\"commentList\":" + result + "}", CommentListBean.class);
        assertEquals(2, comments.getCommentList().size());
        assertEquals("Quick service, good noodles.", comments.getCommentList().get(0).getComment());
        assertEquals(4, comments.getCommentList().get(0).getStarCount());

        // An unknown POI still gets a reply, with a null response.
        api.requestComments(handler, 1099);
        waitFor(() -> replies.size() == 2);
        assertTrue(replies.get(1).getData().getString("result").contains("\"response\":null"));
    }

    @Test
    public void aFingerprintNoSiteMatchesEndsTheFirstLocationWithMinusOne() throws Exception {
        signIn();
        // A zero GPS fix with an unknown access point and beacon matches no site.
        api.postFirstLocation(fingerprint("{\"lng\":0.0,\"lat\":0.0,\"wifis\":[\"00:11:22:33:44:55\"],\"blues\":[\"9_9_x\"]}"));
        waitFor(() -> events.contains("site -1"));
    }

    @Test
    public void noServerGivesNetworkEventZero() throws Exception {
        // With the server down, register reports network event 0 and stays signed out; the server
        // is restarted in finally.
        StubServer.stop();
        try {
            api.register(APP_ID, IMEI);
            waitFor(() -> events.contains("network 0"));
            assertFalse(RegisterManageHttpRequest.REGISTERED);
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void aFailedMapDownloadGivesMinusFive() throws Exception {
        File data = Files.createTempDirectory("data").toFile();
        Files.copy(new File(StubServer.dataDir(), "8510000101.dat").toPath(), new File(data, "8510000101.dat").toPath());
        String dataDir = System.getProperty("stub.data.dir");
        // Only the region file is copied, so the site archive download fails.
        System.setProperty("stub.data.dir", data.getPath()); // the site file is missing
        try {
            signIn();
            api.postFirstLocation(fingerprint("{\"wifis\":[\"0a:1b:01:01:00:02\"]}"));
            waitFor(() -> events.contains("network -5"));
            // The failed download leaves no site archive behind.
            assertFalse(new File(LocationApi.FILE_DIR, "Map/85100001.zip").exists());
        } finally {
            System.setProperty("stub.data.dir", dataDir);
        }
    }

    @Test
    public void aSiteOtherThanTheFirstTwoUnzipsItsRegionToo() throws Exception {
        File data = Files.createTempDirectory("data").toFile();
        // Copies the first site's data under site 85100003, so only the site id changes.
        Files.copy(new File(StubServer.dataDir(), "85100001.dat").toPath(), new File(data, "85100003.dat").toPath());
        Files.copy(new File(StubServer.dataDir(), "8510000101.dat").toPath(), new File(data, "8510000301.dat").toPath());
        String dataDir = System.getProperty("stub.data.dir");
        System.setProperty("stub.data.dir", data.getPath());
        try {
            signIn();
            api.postFirstLocation(fingerprint("{\"wifis\":[\"0a:1b:01:01:00:02\"]}"));
            waitFor(() -> uiMessages.stream().anyMatch(m -> m.what == 1024));
            // For this site, the region's data file must be unpacked into the files directory as
            // well.
            assertTrue(new File(activity.getFilesDir(), "8510000301.dat").isFile());
        } finally {
            System.setProperty("stub.data.dir", dataDir);
        }
    }

    @Test
    public void aMapDownloadCutOffLeavesNoFileAndOneWithoutContentTypeIsKept() throws Exception {
        // The region request gets its connection closed with no reply.
        StubServer.handle(8991, "/GeogData/85100001/1", HttpExchange::close); // no answer at all
        StubServer.handle(8991, "/GeogSiteRegionInfo/85100001", ex -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("85100001.dat"));
                zip.write(Files.readAllBytes(new File(StubServer.dataDir(), "85100001.dat").toPath()));
            }
            // The site reply is a valid zip sent without a Content-Type header.
            ex.sendResponseHeaders(200, out.size()); // no Content-Type
            ex.getResponseBody().write(out.toByteArray());
            ex.close();
        });
        try {
            signIn();
            api.postFirstLocation(fingerprint("{\"wifis\":[\"0a:1b:01:01:00:02\"]}"));
            // The cut-off gives network event 0, while the site archive without a content type is
            // still unpacked.
            waitFor(() -> events.contains("network 0") && new File(activity.getFilesDir(), "85100001.dat").isFile());
            assertFalse(new File(LocationApi.FILE_DIR, "Map/8510000101.zip").exists());
        } finally {
            // The server is restarted after the test, whether it passed or not.
            StubServer.stop();
            StubServer.start();
        }
    }

    @Test
    public void destroyEndsTheFirstLocationAndUnregistersTheBarometer() throws Exception {
        api.startSensors();
        api.destroy();
        // Waits past the 2000 ms GPS wait; a fingerprint reported after destroy would appear here.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no report after destroy", fingerprints.isEmpty());

        // A sensor manager whose barometer is registered but never started must still leave no
        // listener after unregisterSensors.
        XSensorManager barometerOnly = new XSensorManager(activity, api); // registered, never started
        barometerOnly.registerPressureSensor(1000);
        barometerOnly.unregisterSensors();
        assertFalse(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(barometerOnly));
    }

    @Test
    public void regionAndSiteArchivesWithAFolderEntryAreRead() throws Exception {
        File dir = Files.createTempDirectory("map").toFile();
        for (String name : new String[]{"8510000101", "85100001"}) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")))) {
                // A folder entry comes first in each archive, with the data file inside the
                // folder.
                zip.putNextEntry(new ZipEntry("data/"));
                zip.putNextEntry(new ZipEntry("data/" + name + ".dat"));
                zip.write(Files.readAllBytes(new File(StubServer.dataDir(), name + ".dat").toPath()));
            }
        }
        RegionModel region = new RegionModel();
        region.readWithUnzip(dir.getPath(), "8510000101.zip");
        assertNotNull(region.getIndex());
        SiteModel site = new SiteModel();
        site.readWithUnzip(dir.getPath(), "85100001.zip");
        assertNotNull(site.getRegionRelation());
        // the engine's copy, unzipped as the download does
        assertEquals(dir + "/85100001.dat", LocationApi.decompression(dir.getPath(), dir.getPath(), "85100001.zip", "85100001.dat"));
    }
}
