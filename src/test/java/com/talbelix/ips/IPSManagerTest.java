package com.talbelix.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.talbelix.ips.locator.MagneticLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

/** Drives IPSManager as LocationApi.startIps and its data thread do, on the files of stubs/server/data. */
@RunWith(RobolectricTestRunner.class)
public class IPSManagerTest {
	private static final int AIRPORT = 85100001;
	private static final int EXHIBITION = 85100002;
	private static final int[] SENSORS = { Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE,
			Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE };

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<double[]> positions = new CopyOnWriteArrayList<double[]>();
	private final List<Integer> regions = new CopyOnWriteArrayList<Integer>();
	private SensorManager sensorManager;
	private IPSManager manager;

	@Before
	public void setUp() {
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int type : SENSORS) {
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
		}
	}

	@After
	public void tearDown() {
		if (manager != null) {
			manager.stop();
		}
	}

	/** LocationApi.startIps (with or without its DEBUG seed), then its DealDataThread. */
	private void start(int site, int region, boolean debugSeed) {
		// a manager left running would keep its beacon timer, whose silence switches the shared region
		tearDown();
		manager = new IPSManager(app);
		manager.subscriber = new IPSManager.IPositionReport() {
			@Override
			public void positionChanged(int type, double x, double y, double direction, int pathId) {
				positions.add(new double[] { type, x, y, direction, pathId });
			}

			@Override
			public void regionChanged(int regionId) {
				regions.add(regionId);
			}
		};
		manager.initialize();
		manager.setLogPath(new File(app.getFilesDir(), "log").getPath());
		manager.setEnableLog(false);
		manager.setDataBasepath(System.getProperty("stub.data.dir"));
		manager.setInitialRegion(site, region);
		manager.usePathProjection = false;
		manager.useBeaconCorrection = true;
		manager.usePathCorrection = false;
		manager.useAreaCorrection = true;
		manager.useMagneticCorrectionI = false;
		manager.useMagneticCorrectionII = true;
		manager.useRegionAutoSwitch = true;
		manager.setAngleDeviation(site == AIRPORT ? 1.2217304763960306 : Math.PI);
		if (debugSeed) {
			manager.setDebugInitialPosition(site, region, 70, -49, 0);
		}
		manager.start();
		manager.loadRegion(region);
		manager.loadSite(site);
	}

	/** An iBeacon advertisement (flags, then Apple's manufacturer data) as the LE scan delivers it. */
	private static byte[] iBeacon(int major, int minor) {
		ByteBuffer b = ByteBuffer.allocate(30);
		b.put(new byte[] { 2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15 });
		b.put(new byte[16]).putShort((short) major).putShort((short) minor).put((byte) -59);
		return b.array();
	}

	/** Airport region-1 beacons by index and RSSI, delivered to the locator's LE scan callback. */
	private void hearBeacons(String mac, int... indexAndRssi) {
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		for (int i = 0; i < indexAndRssi.length; i += 2) {
			String address = String.format(mac, indexAndRssi[i]);
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), indexAndRssi[i + 1],
					iBeacon(1, indexAndRssi[i]));
		}
	}

	private void sense(int type, float... values) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/** A phone held flat, its top at the given magnetic azimuth, in a field of the given downward part. */
	private void holdFlat(double azimuth, double down) {
		sense(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
		sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		sense(Sensor.TYPE_MAGNETIC_FIELD, (float) (-35 * Math.sin(azimuth)), (float) (35 * Math.cos(azimuth)), (float) -down);
	}

	/** Walks for the given time: vertical acceleration of 2 m/s² at 2 steps per second. */
	private void walk(long millis) throws InterruptedException {
		long t0 = System.currentTimeMillis();
		for (long t = 0; t < millis; t = System.currentTimeMillis() - t0) {
			sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, (float) (2 * Math.sin(2 * Math.PI * 2 * t / 1000.0)));
			Thread.sleep(5);
		}
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 0);
	}

	private List<double[]> reports(int type) {
		List<double[]> result = new ArrayList<double[]>();
		for (double[] p : positions) {
			if (p[0] == type) {
				result.add(p);
			}
		}
		return result;
	}

	private interface Condition {
		boolean holds();
	}

	private static void await(Condition c, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void loadsSiteAndRegionFiles() {
		start(AIRPORT, 1, false);
		manager.loadRegion(2);
		assertEquals(Arrays.asList(1, 2), manager.getRegionIdList());
		assertEquals(1, manager.getCurrentFloor(1));
		assertEquals(2, manager.getCurrentFloor(2));
		assertEquals(1, PositionState.getInstance().getFloorId());
		SiteData data = SiteData.getInstance();
		assertEquals(6, data.getBTFeatures(2).size());
		assertEquals(60.0, data.getBTFeatures(2).get("C0:00:01:02:00:02").x, 1e-6);
		assertEquals(49, data.getDetailedWifiFeatures(1, 1).size());
		SiteData.Path corridor = data.getPathes(1).get(1);
		assertEquals(240.0, corridor.length, 1e-6);
		assertEquals(-Math.PI / 2, corridor.direction, 1e-9);
		assertEquals(4.0, corridor.width, 1e-6);

		start(EXHIBITION, 1, false);
		assertEquals(Arrays.asList(1), manager.getRegionIdList());
		assertEquals(0, manager.getCurrentFloor(2));
		assertEquals(159.0, data.getPathes(1).get(1).beginY, 1e-6);
	}

	@Test
	public void beaconsGiveWeightedCentroidAndRegion() throws InterruptedException {
		start(AIRPORT, 1, false);
		// beacons 1, 2, 3 at x = 20, 60, 120 on the corridor y = -49; an unknown beacon is ignored
		hearBeacons("C0:00:01:01:00:%02X", 1, -70, 2, -62, 3, -72);
		hearBeacons("C0:00:09:09:00:%02X", 1, -50);
		await(() -> !regions.isEmpty(), 5000);
		assertEquals(Arrays.asList(1), regions);
		double sum = 1 / 70.0 + 1 / 62.0 + 1 / 72.0;
		assertEquals((20 / 70.0 + 60 / 62.0 + 120 / 72.0) / sum, PositionState.getInstance().getX(), 1e-6);
		assertEquals(-49, PositionState.getInstance().getY(), 1e-6);

		// the fix seeds the steps, whose positions go to the subscriber
		holdFlat(Math.PI / 2 - 1.2217304763960306, 30);
		walk(1500);
		await(() -> !reports(2).isEmpty(), 2000);
		assertTrue(reports(2).get(0)[1] > 65.9);
	}

	@Test
	public void wifiScanGivesFixOnItsPath() throws InterruptedException {
		start(AIRPORT, 1, false);
		// the levels of the fingerprint at offset 30 of corridor 1, (30,-49), with lower-case BSSIDs
		List<ScanResult> scan = new ArrayList<ScanResult>();
		for (SiteData.WifiFeature f : SiteData.getInstance().getDetailedWifiFeatures(1, 1)) {
			if (f.offset == 30) {
				for (Map.Entry<String, Integer> ap : f.featureVector.entrySet()) {
					scan.add(ShadowScanResult.newInstance("ap", ap.getKey().toLowerCase(), "", ap.getValue(), 2412));
				}
			}
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		await(() -> !reports(1).isEmpty(), 3000);
		double[] fix = reports(1).get(0);
		assertEquals(1, (int) fix[4]);
		assertEquals(-49, fix[2], 1e-6);
		assertEquals(30, fix[1], 5.01);
	}

	@Test
	public void stepsAdvanceAlongTheHeading() throws InterruptedException {
		start(AIRPORT, 1, true);
		// azimuth 20° plus the airport's deviation of 70° heads along the corridor, +x
		holdFlat(Math.PI / 2 - 1.2217304763960306, 30);
		walk(3000);
		await(() -> reports(2).size() >= 5, 2000);
		List<double[]> steps = reports(2);
		assertTrue(steps.size() >= 4);
		double farthest = 70;
		for (double[] step : steps) {
			assertEquals(Math.PI / 2, step[3], 0.01);
			assertEquals(-49, step[2], 0.5);
			farthest = Math.max(farthest, step[1]);
		}
		// strides of 0.4 to 1 m
		assertEquals(70 + 0.7 * steps.size(), farthest, 0.3 * steps.size());
	}

	@Test
	public void areaCorrectionPullsFixIntoCorridor() throws InterruptedException {
		start(AIRPORT, 1, true);
		// beacons at (20,-49), (60,-49), (80,-15): centroid (53.33,-37.67), 11.33 m off corridor 1
		hearBeacons("C0:00:01:01:00:%02X", 1, -70, 2, -70, 5, -70);
		await(() -> PositionState.getInstance().getX() < 60, 5000);
		// pulled to the corridor's width, 4 m, from its axis y = -49
		assertEquals(160 / 3.0, PositionState.getInstance().getX(), 1e-6);
		assertEquals(-45, PositionState.getInstance().getY(), 1e-6);
	}

	@Test
	public void weakOrTooFewBeaconsGiveNoFix() throws InterruptedException {
		start(AIRPORT, 1, false);
		// two accepted samples, one more than 10 dB below the strongest, one at the floor
		hearBeacons("C0:00:01:01:00:%02X", 1, -70, 2, -72, 3, -85, 4, -100);
		Thread.sleep(2500);
		await(() -> false, 200);
		assertTrue(regions.isEmpty());
	}

	@Test
	public void unknownRegionAndMissingFileGiveNoTables() {
		start(AIRPORT, 1, false);
		SiteData data = SiteData.getInstance();
		Map<String, SiteData.BTFeature> beacons = data.getBTFeatures(1);
		manager.loadRegion(7);
		assertTrue(beacons == data.getBTFeatures(1));
		assertNull(data.getBTFeatures(7));
		assertNull(data.getWifiFeatures(7));
		assertNull(data.getDetailedWifiFeatures(7, 1));
		assertNull(data.getDetailedWifiFeatures(1, 9));
		assertNull(data.getPathes(7));
		assertNull(data.getMagneticFeatures(7)[0]);
		assertEquals(0, manager.getCurrentFloor(7));
	}

	// ---- site file shapes, sensors, timer and file helpers ----

	@Test
	public void siteFloorsAndRegionRastersKeepTheirOwnSizes() {
		start(AIRPORT, 1, false);
		SiteData data = SiteData.getInstance();
		// a 1 x 1 raster for another region leaves region 1's 101 rows of 241 columns
		ByteBuffer raster = ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(1).putInt(1).putFloat(1).putInt(1);
		raster.flip();
		data.parseMagFeatureII(9, raster);
		assertEquals(241, data.getMagneticFeatures(1)[2]);
		assertEquals(101, data.getMagneticFeatures(1)[3]);

		// a site file that fails to load leaves no floors; then floor 1 is 1 x 1 and floor 2 is 1 x 2
		data.loadSite(new File(app.getFilesDir(), "none.dat").getPath());
		assertEquals(0, manager.getCurrentFloor(1));
		ByteBuffer topo = ByteBuffer.allocate(30).putInt(2).put((byte) 1).putInt(18).put((byte) 1).put((byte) 1)
				.put((byte) 2).putInt(22).put((byte) 1).put((byte) 2).putInt(1).putInt(2).putInt(3);
		topo.flip();
		data.parseToplogical(topo);
		assertEquals(Arrays.asList(1, 2, 3), data.getRegions());
		assertEquals(2, manager.getCurrentFloor(3));
	}

	@Test
	public void noOrientationBeforeGravityAndField() {
		start(AIRPORT, 1, false);
		SensorAdapter adapter = SensorAdapter.getInstance();
		adapter.gravityValue = new float[3];
		adapter.magneticFieldValue = new float[3];
		adapter.magneticFieldReady = false;
		sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		assertFalse(adapter.magneticFieldReady);
		holdFlat(0, 30);
		assertTrue(adapter.magneticFieldReady);
	}

	@Test(expected = IllegalStateException.class)
	public void initializeAgainCancelsTheOldTimer() throws Exception {
		start(AIRPORT, 1, false);
		Field field = IPSManager.class.getDeclaredField("PDRtimer");
		field.setAccessible(true);
		Timer old = (Timer) field.get(manager);
		manager.initialize();
		old.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0);
	}

	@Test
	public void createFileAndDecompression() throws Exception {
		File dir = new File(app.getFilesDir(), "zip");
		// a bare name lands in the working folder; a folder that can't be made gives false
		assertTrue(Utility.createFile("createFile.tmp", new byte[] { 1 }));
		assertTrue(new File("createFile.tmp").delete());
		assertTrue(Utility.createFile(new File(dir, "a.zip").getPath(), new byte[0]));
		assertFalse(Utility.createFile(new File(dir, "a.zip/sub/b.dat").getPath(), new byte[] { 1 }));

		// an archive whose first entry is its folder
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")))) {
			zip.putNextEntry(new ZipEntry("region/"));
			zip.putNextEntry(new ZipEntry("region/8510000101.dat"));
			zip.write(new byte[] { 1, 2, 3 });
		}
		assertEquals("region/8510000101.dat", Utility.decompression(dir.getPath(), "a.zip"));
		assertEquals(3, new File(dir, "region/8510000101.dat").length());
	}

	// Locator cases (com.talbelix.ips.locator): magnetic matchers, timers of the beacon and Wi-Fi locators

	@Test
	public void magneticMatchersKeepNewestSampleAndRasterEdge() {
		start(AIRPORT, 1, false);
		MagneticLocator magnetic = new MagneticLocator(app);
		magnetic.setManager(manager);
		float[] flat = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		PositionState.getInstance().setPathId(1);
		PositionState.getInstance().setX(41);
		PositionState.getInstance().setY(-49);
		// five segments of three samples near the steel at (40,-49); the norm peaks at the newest
		// sample of the fourth, which is the middle segment of the fifth correct()
		for (int i = 0; i < 15; i++) {
			magnetic.preprocess(new float[] { i == 11 ? 40 : 0, 35, -55 }, -1, flat);
			if (i % 3 == 2) {
				magnetic.correct();
			}
		}
		assertEquals(40, PositionState.getInstance().getX(), 1e-6);

		// plain floor at full confidence: pulled to the centre of columns 233 to 240, the last one
		PositionState.getInstance().setX(238);
		magnetic.correct(new float[] { 0, 120, 0 }, 0, flat);
		assertEquals(236.5, PositionState.getInstance().getX(), 1e-6);
	}

	private static int timerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getName().startsWith("Timer-") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void stopEndsLocatorTimersAndStartRenewsThem() throws InterruptedException {
		start(AIRPORT, 1, false);
		int running = timerThreads();
		manager.stop();
		await(() -> timerThreads() <= running - 2, 2000);
		assertTrue(timerThreads() <= running - 2);
		manager.start();
		hearBeacons("C0:00:01:01:00:%02X", 1, -70, 2, -62, 3, -72);
		await(() -> !regions.isEmpty(), 5000);
		assertEquals(Arrays.asList(1), regions);
	}
}
