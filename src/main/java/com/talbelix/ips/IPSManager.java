/*
 * Runs indoor positioning: it creates the beacon, Wi-Fi, step (PDR), magnetic and attitude
 * components, hands each of them this manager through setManager, and does the same with the
 * shared IndoorMap and sensor singletons. It then drives a timer task every SAMPLE_INTERVAL ms.
 * Each tick reads sensor values, either live or from a recorded CSV, and derives vertical
 * acceleration, vertical turn rate and heading. It feeds the magnetic and attitude preprocessors
 * and advances the step locator once a position is seeded. The on...Report callbacks merge fixes
 * into the PositionState singleton as the use* flags select, and forward tracks to the subscriber
 * on new threads. initialize() must run before start(), and loadSite and loadRegion need
 * setDataBasepath and setInitialRegion first.
 */
package com.talbelix.ips;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Environment;

import com.talbelix.ips.locator.AttitudeMonitor;
import com.talbelix.ips.locator.BTBeaconLocator;
import com.talbelix.ips.locator.MagneticLocator;
import com.talbelix.ips.locator.PDRLocator;
import com.talbelix.ips.locator.WifiLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IPSManager {
	/**
	 * Only stores the context; the locators and the timer are created in initialize(), so start(),
	 * resetPosition() and the callbacks need initialize() to have run first.
	 */
	public IPSManager(Context context) {
		this.context = context;
	}

	private static final String TAG = IPSManager.class.getName();

	public static final String VERSION = "0.8.7";
	public static final int METHOD_TYPE_BTBEACON = 1;
	public static final int METHOD_TYPE_WIFI = 2;
	public static final int METHOD_TYPE_PDR = 3;
	public static final int METHOD_TYPE_MAGNETIC_CORRECT = 4;
	public static final int METHOD_TYPE_MAP_CORRECT = 5;

	/**
	 * When true, each tick replays the next row of a recorded CSV instead of reading
	 * SensorAdapter, and the step locator also runs while the attitude is static.
	 */
	public boolean useSimulation = false;
	/**
	 * Also sends beacon and map-correction fixes to the subscriber; PDR, Wi-Fi and magnetic fixes
	 * are reported whether or not this is set.
	 */
	public boolean useReportAll = false;
	/**
	 * Copied into pdrLocator only inside start(), so a change made later takes effect at the next
	 * start().
	 */
	public boolean usePathProjection = true;
	/**
	 * Gates path snapping of beacon headings and feeding beacon and PDR tracks into IndoorMap;
	 * Wi-Fi fixes are path-matched whatever its value.
	 */
	public boolean usePathCorrection = true;
	public boolean useAreaCorrection = false;
	public boolean useBeaconCorrection = false;
	public boolean useMagneticCorrectionI = false;
	public boolean useMagneticCorrectionII = false;
	/**
	 * On beacon silence, toggles the region between 1 and 2 and re-seeds the position.
	 */
	public boolean useRegionAutoSwitch = false;

	/**
	 * Called on a fresh thread per report, so implementations may run concurrently and can receive
	 * reports in a different order than they were issued.
	 */
	public IPositionReport subscriber = null;

	private static final int SAMPLE_INTERVAL = 20; // 20ms，50Hz
	public static final int DEBUG_LEVEL = 2;

	private AttitudeMonitor attitudeMonitor;
	private BTBeaconLocator beaconLocator;
	private WifiLocator wifiLocator;
	private PDRLocator pdrLocator;
	private MagneticLocator magneticLocator;

	/**
	 * Latest derived values written by the timer task; process() feeds them to pdrLocator and the
	 * beacon and Wi-Fi callbacks use orientation as their starting heading.
	 */
	private double acceleration = 0;
	private double rotationRate = 0;
	private double orientation = 0;
	/**
	 * Gates process(); set by the first beacon or Wi-Fi fix or by setDebugInitialPosition, and
	 * cleared by initialize(), stop() and resetPosition().
	 */
	private boolean initialPositionSet = false;
	/**
	 * Incremented once per PDR report; the beacon and magnetic throttles compare it with their
	 * last-check values.
	 */
	private int stepCount = 0;
	private int attitude = 0;
	private int magneticLastCheck = 0;
	/**
	 * Last magnetic fix that was applied to PositionState, starting at the origin; later magnetic
	 * fixes are measured against it, not against the current position.
	 */
	private double lastUpdatedX = 0;
	private double lastUpdatedY = 0;
	private int beaconLastCheck = 0;

	private Context context;
	private Timer PDRtimer;
	private ProcessTimerTask processTimerTask;
	/**
	 * Sample counter reset by initialize(); it indexes the next simulation row and is logged and
	 * passed to pdrLocator with each sample.
	 */
	private int count;
	private String lastMatchedFeature;

	/**
	 * Filled once from the CSV on the first simulated tick; each row holds 28 numbers.
	 */
	private List<List<Double>> simulationData = new ArrayList<List<Double>>();

	/**
	 * Builds everything afresh. Exceptions are only printed, so a failure partway leaves the later
	 * fields as they were from an earlier call, or null.
	 */
	public void initialize() {
		try {
			// Timer.cancel discards the old timer's tasks, so a repeated initialize() leaves no
			// earlier task still firing.
			if (PDRtimer != null) {
				PDRtimer.cancel();
			}
			PDRtimer = new Timer();
			count = 0;
			initialPositionSet = false;
			SensorAdapter.getInstance().initialize(context);
			pdrLocator = new PDRLocator();
			pdrLocator.initialize();
			pdrLocator.setManager(this);
			stepCount = 0;

			beaconLocator = new BTBeaconLocator(context);
			beaconLocator.initialize();
			beaconLocator.setManager(this);

			wifiLocator = new WifiLocator(context);
			wifiLocator.initialize();
			wifiLocator.setManager(this);

			magneticLocator = new MagneticLocator(context);
			magneticLocator.initialize();
			magneticLocator.setManager(this);

			attitudeMonitor = new AttitudeMonitor(context);
			attitudeMonitor.setManager(this);

			IndoorMap.getInstance().initialize(context);
			IndoorMap.getInstance().manager = this;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only ever enables file logging; passing false leaves the current logger setting as it is.
	 */
	public void setEnableLog(boolean bEnable) {
		if (bEnable) {
			Logger.setParameter(Logger.LOGGER_TYPE_FILE, Logger.LOGGER_PARA_ENABLED, "true");
		}
	}

	public void setAngleDeviation(double angleDeviation) {
		PositionState.getInstance().setAngleDeviation(angleDeviation);
	}

	private String dataBasepath;

	/**
	 * Must be set before loadSite or loadRegion; with it unset, String.format writes "null" as the
	 * directory.
	 */
	public void setDataBasepath(String basepathSpec) {
		dataBasepath = basepathSpec;
	}

	public void setInitialRegion(int siteId, int regionId) {
		PositionState.getInstance().setSiteId(siteId);
		PositionState.getInstance().setRegionId(regionId);
	}

	/**
	 * Builds the path from the site id padded to 8 digits, e.g. site 42 gives base/00000042.dat.
	 * It then looks up the floor of the region already in PositionState, so setInitialRegion
	 * should come first.
	 */
	public void loadSite(int siteId) {
		String siteFileSpec = String.format("%s/%08d.dat", dataBasepath, siteId);
		SiteData.getInstance().loadSite(siteFileSpec);
		int floorId = SiteData.getInstance().queryFloor(PositionState.getInstance().getRegionId());
		PositionState.getInstance().setFloorId(floorId);
	}

	public void loadRegion(int regionId) {
		// Appends the region padded to 2 digits after the stored site id, e.g. site 42 and region
		// 3 give base/0000004203.dat.
		String regionFileSpec = String.format("%s/%08d%02d.dat", dataBasepath, PositionState.getInstance().getSiteId(), regionId);
		SiteData.getInstance().loadRegion(regionFileSpec);
	}

	public int getCurrentFloor(int regionId) {
		return SiteData.getInstance().queryFloor(regionId);
	}

	public List<Integer> getRegionIdList() {
		return SiteData.getInstance().getRegions();
	}

	/**
	 * Writes the argument into PositionState's region id, then clears the seed so the next beacon
	 * or Wi-Fi fix places the user again.
	 */
	public void setFloor(int floorId) {
		PositionState.getInstance().setRegionId(floorId);
		resetPosition();
	}

	/**
	 * Seeds the position directly, so process() runs without waiting for a beacon or Wi-Fi fix.
	 */
	public void setDebugInitialPosition(int siteId, int regionId, double x, double y, double heading) {
		PositionState.getInstance().setX(x);
		PositionState.getInstance().setY(y);
		PositionState.getInstance().setHeading(heading);
		PositionState.getInstance().setSiteId(siteId);
		PositionState.getInstance().setRegionId(regionId);
		initialPositionSet = true;
	}

	/**
	 * Creates the directory tree when absent, then points the file logger at it with csv output.
	 */
	public void setLogPath(String logDirSpec) {
		try {
			File f = new File(logDirSpec);
			if (!f.exists()) {
				f.mkdirs();
			}
			Logger.setParameter(Logger.LOGGER_TYPE_FILE, Logger.LOGGER_PARA_PATH_PREFIX, logDirSpec);
			Logger.setParameter(Logger.LOGGER_TYPE_FILE, Logger.LOGGER_PARA_FILE_TYPE, "csv");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * TimerTask instances cannot be scheduled twice, so a new one replaces any current task. It is
	 * scheduled with zero delay and a period of SAMPLE_INTERVAL on the timer made in initialize().
	 */
	public void start() {
		try {
			SensorAdapter.getInstance().start();
			beaconLocator.start();
			wifiLocator.scanContinuously(true);
			wifiLocator.start();
			// Cancelling first keeps two process tasks from running on the timer at the same time.
			if (processTimerTask != null) {
				processTimerTask.cancel();
				processTimerTask = null;
			}
			processTimerTask = new ProcessTimerTask();
			PDRtimer.schedule(processTimerTask, 0, SAMPLE_INTERVAL);// 预处理和推算定时器
			pdrLocator.usePathProjection = usePathProjection;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels only the task; PDRtimer stays alive, so a later start() can schedule on it again.
	 * Clearing the seed makes the next fix re-place the user.
	 */
	public void stop() {
		try {
			if (processTimerTask != null) {
				processTimerTask.cancel();
				processTimerTask = null;
			}
			beaconLocator.stop();
			wifiLocator.stop();
			SensorAdapter.getInstance().stop();
			initialPositionSet = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses process() until the next fix re-seeds, and turns continuous Wi-Fi scanning back on,
	 * since onWifiLocationReport turns it off after seeding.
	 */
	public void resetPosition() {
		initialPositionSet = false;
		wifiLocator.scanContinuously(true);
	}

	/**
	 * Runs on the Timer's own thread, one sample per period: read or replay sensors, then advance
	 * the step locator when allowed.
	 */
	private class ProcessTimerTask extends TimerTask {

		@Override
		public void run() {
			if (false == useSimulation) {
				preprocess();
			} else {
				simulate();
			}
			// The step locator runs only after a position has been seeded. Outside simulation it
			// is also held back while the attitude monitor reports ATTITUDE_STAY_STATIC.
			if (initialPositionSet && ((useSimulation) || (AttitudeMonitor.ATTITUDE_STAY_STATIC != attitude))) {
				process();
			}
		}
	}

	/**
	 * Columns as read: 1-3 acceleration, 4-6 gravity, 7-9 rotation rate, 10-12 magnetic field,
	 * 15-23 rotation matrix, 24-26 orientation, 27 timestamp. Once all rows are used, nothing is
	 * updated and count stops advancing.
	 */
	private void simulate() {
		float[] gravityValue;
		float[] magneticFieldValue;
		float[] accelerationValue;
		double rawRotationRateValue[] = new double[3];
		double[] rotationRateValue;
		double[] orientationValue;
		float[] R = new float[9];
		// separate output for getRotationMatrix so the recorded rotation matrix R is kept
		float[] computedR = new float[9];
		float[] I = new float[9];
		float inclinationValue;
		double timestamp;

		try {
			// An empty list triggers loading, so a file with no lines is opened again on every
			// tick.
			if (0 == simulationData.size()) {
				String dataSpec = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "sensor_raw_test.csv");
				FileInputStream fis = new FileInputStream(dataSpec);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
					String line = null;
					while (true) {
						line = reader.readLine();
						if (null == line) {
							break;
						}
						// Each line needs at least 28 comma-separated numbers. A parse error ends
						// loading with the rows read so far kept, and the list is then non-empty,
						// so it is not reloaded.
						String fields[] = line.split("[,]");
						List<Double> row = new ArrayList<Double>();
						for (int i = 0; i < 28; i++) {
							row.add(Double.parseDouble(fields[i]));
						}
						simulationData.add(row);
					}
				}
			}
			if (count < simulationData.size()) {
				List<Double> row = simulationData.get(count);
				timestamp = row.get(27);
				R[0] = row.get(15).floatValue();
				R[1] = row.get(16).floatValue();
				R[2] = row.get(17).floatValue();
				R[3] = row.get(18).floatValue();
				R[4] = row.get(19).floatValue();
				R[5] = row.get(20).floatValue();
				R[6] = row.get(21).floatValue();
				R[7] = row.get(22).floatValue();
				R[8] = row.get(23).floatValue();
				accelerationValue = new float[] { row.get(1).floatValue(), row.get(2).floatValue(), row.get(3).floatValue() };
				// 取出加速度z轴分量
				if (accelerationValue != null) {
					// The third row of R dotted with device acceleration gives the world vertical
					// component; e.g. a phone lying flat has that row as (0,0,1), so the result
					// equals the device z value.
					acceleration = R[6] * accelerationValue[0] + R[7] * accelerationValue[1] + R[8] * accelerationValue[2];
				}
				// 目前采用Z轴分量作为转动角速度合量，而非rotationRateMagnitude
				rawRotationRateValue[0] = row.get(7).floatValue();
				rawRotationRateValue[1] = row.get(8).floatValue();
				rawRotationRateValue[2] = row.get(9).floatValue();
				if (rawRotationRateValue != null) {
					rotationRateValue = rawRotationRateValue;
					// The same projection turns the gyro vector into the turn rate about the
					// vertical axis.
					rotationRate = R[6] * rotationRateValue[0] + R[7] * rotationRateValue[1] + R[8] * rotationRateValue[2];
				}
				// orientation
				orientationValue = new double[3];
				orientationValue[0] = row.get(24).floatValue();
				orientationValue[1] = row.get(25).floatValue();
				orientationValue[2] = row.get(26).floatValue();
				// Only the first orientation component is kept as the heading passed to the step
				// locator.
				orientation = orientationValue[0];

				magneticFieldValue = new float[] { row.get(10).floatValue(), row.get(11).floatValue(), row.get(12).floatValue() };
				gravityValue = new float[] { row.get(4).floatValue(), row.get(5).floatValue(), row.get(6).floatValue() };
				inclinationValue = 0;
				if ((gravityValue != null) && (magneticFieldValue != null)) {
					// getRotationMatrix returns false for unusable inputs such as free fall;
					// inclination then stays 0.
					boolean success = SensorManager.getRotationMatrix(computedR, I, gravityValue, magneticFieldValue);
					if (success) {
						inclinationValue = SensorManager.getInclination(I);
					}
				}
				attitudeMonitor.preprocess(accelerationValue, magneticFieldValue);
				magneticLocator.preprocess(magneticFieldValue, inclinationValue, R);

				// Incremented before logging, so logged sample numbers start at 1.
				count++;
				// Uses the same column layout the replay reads, with the counter in column 0 and
				// zeros in 13-14, so a live log can later be replayed.
				Logger.log(Logger.LOGGER_TYPE_FILE, "sensor_raw",
						String.format(
								"%d,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f", count, accelerationValue[0], accelerationValue[1], accelerationValue[2],
								gravityValue[0], gravityValue[1], gravityValue[2], rawRotationRateValue[0], rawRotationRateValue[1], rawRotationRateValue[2], magneticFieldValue[0], magneticFieldValue[1],
								magneticFieldValue[2], 0.0, 0.0, R[0], R[1], R[2], R[3], R[4], R[5], R[6], R[7], R[8], orientationValue[0], orientationValue[1], orientationValue[2], timestamp));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the latest values from the SensorAdapter singleton and derives them as simulate()
	 * does. If any array is still null, the exception skips the rest of the tick, including
	 * count++.
	 */
	private void preprocess() {
		float[] gravityValue;
		float[] magneticFieldValue;
		float[] accelerationValue;
		double rawRotationRateValue[] = new double[3];
		double[] rotationRateValue;
		double[] orientationValue;
		float[] rotationMatrix;
		float inclinationValue;
		double timestamp;

		try {
			timestamp = SensorAdapter.getInstance().timestamp;
			rotationMatrix = SensorAdapter.getInstance().rotationMatrix;
			accelerationValue = SensorAdapter.getInstance().accelerationValue;
			// 取出加速度z轴分量
			if (accelerationValue != null) {
				acceleration = rotationMatrix[6] * accelerationValue[0] + rotationMatrix[7] * accelerationValue[1] + rotationMatrix[8] * accelerationValue[2];
			}
			// 目前采用Z轴分量作为转动角速度合量，而非rotationRateMagnitude
			rawRotationRateValue[0] = SensorAdapter.getInstance().rotationRateValue[0];
			rawRotationRateValue[1] = SensorAdapter.getInstance().rotationRateValue[1];
			rawRotationRateValue[2] = SensorAdapter.getInstance().rotationRateValue[2];
			if (rawRotationRateValue != null) {
				rotationRateValue = rawRotationRateValue;
				rotationRate = rotationMatrix[6] * rotationRateValue[0] + rotationMatrix[7] * rotationRateValue[1] + rotationMatrix[8] * rotationRateValue[2];
			}
			// orientation
			orientationValue = new double[3];
			orientationValue[0] = SensorAdapter.getInstance().orientationValue[0];
			orientationValue[1] = SensorAdapter.getInstance().orientationValue[1];
			orientationValue[2] = SensorAdapter.getInstance().orientationValue[2];
			orientation = orientationValue[0];
			magneticFieldValue = SensorAdapter.getInstance().magneticFieldValue;
			gravityValue = SensorAdapter.getInstance().gravityValue;
			// Taken ready-made from the adapter; simulate() computes it from gravity and magnetic
			// field instead.
			inclinationValue = SensorAdapter.getInstance().inclinationValue;
			attitudeMonitor.preprocess(accelerationValue, magneticFieldValue);
			magneticLocator.preprocess(magneticFieldValue, inclinationValue, rotationMatrix);

			count++;
			Logger.log(Logger.LOGGER_TYPE_FILE, "sensor_raw",
					String.format(
							"%d,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f", count, accelerationValue[0], accelerationValue[1], accelerationValue[2],
							gravityValue[0], gravityValue[1], gravityValue[2], rawRotationRateValue[0], rawRotationRateValue[1], rawRotationRateValue[2], magneticFieldValue[0], magneticFieldValue[1],
							magneticFieldValue[2], inclinationValue, 0.0, rotationMatrix[0], rotationMatrix[1], rotationMatrix[2], rotationMatrix[3], rotationMatrix[4], rotationMatrix[5],
							rotationMatrix[6], rotationMatrix[7], rotationMatrix[8], orientationValue[0], orientationValue[1], orientationValue[2], timestamp));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void process() {
		try {
			pdrLocator.process(acceleration, rotationRate, orientation, SensorAdapter.getInstance().timestamp, count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Projects the current position onto the path, assuming path.length equals the begin-end
	 * distance. For path (0,0)-(10,0) and position (4,3): r=(4·10+3·0)/10=4, giving the point
	 * (4,0) at distance 3. That is below 18, so the position moves there and takes the path id.
	 * Points rejected by Utility.isPointOnSegment are left as they are.
	 */
	private void positionCorrect(int pathId) {
		double beginX;
		double beginY;
		double endX;
		double endY;
		SiteData.Path path;
		double d;

		path = IndoorMap.getInstance().queryPath(pathId);
		beginX = path.beginX;
		endX = path.endX;
		beginY = path.beginY;
		endY = path.endY;
		double x0 = PositionState.getInstance().getX();
		double y0 = PositionState.getInstance().getY();
		if (Utility.isPointOnSegment(beginX, beginY, endX, endY, x0, y0)) {
			double r = ((x0 - beginX) * (endX - beginX) + (y0 - beginY) * (endY - beginY)) / path.length;
			double x = beginX + (endX - beginX) * r / path.length;
			double y = beginY + (endY - beginY) * r / path.length;
			d = Math.sqrt((x - x0) * (x - x0) + (y - y0) * (y - y0));
			if (d < 18) {
				PositionState.getInstance().setX(x);
				PositionState.getInstance().setY(y);
				PositionState.getInstance().setPathId(pathId);
			}
		}
	}

	/**
	 * Starts from the sensor heading. With path correction the heading is aligned to the nearest
	 * path, but the beacon x and y stay as reported. The first fix seeds PositionState and reports
	 * the current region.
	 */
	public void onBeaconLocationReport(Track infixTrack) {
		try {
			double x = infixTrack.x;
			double y = infixTrack.y;
			double heading = orientation;
			int pathId = 0;
			if (usePathCorrection) {
				SiteData.Path path = IndoorMap.getInstance().queryNearestPath(x, y, orientation);
				if (null != path) {
					pathId = path.pathId;
					heading = IndoorMap.getInstance().correctHeading(pathId, heading);
					PositionState.getInstance().setPathId(path.pathId);
					infixTrack.pathId = path.pathId;
				}
				// The track is recorded even when no path was found, in which case pathId stays 0.
				IndoorMap.getInstance().addTrack(infixTrack);
			}
			if (useAreaCorrection) {
				IndoorMap.getInstance().correctPosition(x, y, heading);
			}
			if (!initialPositionSet) {
				PositionState.getInstance().setX(x);
				PositionState.getInstance().setY(y);
				PositionState.getInstance().setHeading(heading);
				PositionState.getInstance().setPathId(pathId);
				initialPositionSet = true;
				reportRegionChange(PositionState.getInstance().getRegionId());
			}
			if (useBeaconCorrection) {
				// Blends only when more than 10 steps have passed since the last blend. The
				// confidence acts as a weight: with old x 10, beacon x 20 and confidence 0.3, new
				// x = 10+(20−10)·0.3 = 13. A weight of 1 jumps to the beacon and 0 keeps the old
				// value.
				if ((10) < (stepCount - beaconLastCheck)) {
					beaconLastCheck = stepCount;
					double rate = infixTrack.confidence;
					// Locks the monitor that setX and setY also take, so reading and writing both
					// coordinates happens as one unit against other blocks holding it.
					synchronized (PositionState.getInstance()) {
						x = PositionState.getInstance().getX() + (x - PositionState.getInstance().getX()) * rate;
						y = PositionState.getInstance().getY() + (y - PositionState.getInstance().getY()) * rate;
						PositionState.getInstance().setX(x);
						PositionState.getInstance().setY(y);
						PositionState.getInstance().setHeading(heading);
						PositionState.getInstance().setPathId(pathId);
					}
				}
			}
			if (useReportAll) {
				// Reports the blended coordinates when a blend just happened, otherwise the raw
				// beacon ones.
				infixTrack.x = x;
				infixTrack.y = y;
				infixTrack.heading = heading;
				infixTrack.pathId = pathId;
				reportPosition(infixTrack);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any region other than 1 becomes 1, and region 1 becomes 2.
	 */
	public void onBeaconEnterSlience() {
		try {
			if (useRegionAutoSwitch) {
				if ((1) == PositionState.getInstance().getRegionId()) {
					PositionState.getInstance().setRegionId(2);
					Logger.log(Logger.LOGGER_TYPE_FILE, "switch", String.format("switch,%d,%d", 1, 2));
				} else {
					PositionState.getInstance().setRegionId(1);
					Logger.log(Logger.LOGGER_TYPE_FILE, "switch", String.format("switch,%d,%d", 2, 1));
				}
				resetPosition();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike beacon fixes, these are always path-matched and recorded. The first fix seeds the
	 * position and stops continuous scanning, and every fix is reported.
	 */
	public void onWifiLocationReport(Track infixTrack) {
		try {
			double x = infixTrack.x;
			double y = infixTrack.y;
			double heading = orientation;
			SiteData.Path path = IndoorMap.getInstance().queryNearestPath(x, y, heading);
			if (null != path) {
				heading = IndoorMap.getInstance().correctHeading(path.pathId, heading);
				PositionState.getInstance().setPathId(path.pathId);
				infixTrack.pathId = path.pathId;
			}
			IndoorMap.getInstance().addTrack(infixTrack);
			if (!initialPositionSet) {
				initialPositionSet = true;
				PositionState.getInstance().setX(infixTrack.x);
				PositionState.getInstance().setY(infixTrack.y);
				PositionState.getInstance().setHeading(heading);
				wifiLocator.scanContinuously(false);
			}
			reportPosition(infixTrack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type is the ordinal of the track's type enum, so its number depends on the enum's
	 * declaration order.
	 */
	public interface IPositionReport {
		void positionChanged(final int type, final double x, final double y, final double direction, final int pathId);

		void regionChanged(final int regionId);
	}

	/**
	 * Starts one thread per report. The thread reads the Track's fields when it runs, so a change
	 * to the same object before then shows up in the report.
	 */
	private void reportPosition(final Track track) {
		try {
			if (null != subscriber) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						subscriber.positionChanged(track.type.ordinal(), track.x, track.y, track.heading, track.pathId);
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reportRegionChange(final int regionId) {
		try {
			if (null != subscriber) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						subscriber.regionChanged(regionId);
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports before counting the step, and the throttles below see the count including this step.
	 */
	public void onPDRLocationReport(Track track) {
		try {
			reportPosition(track);
			stepCount++;
			if (usePathCorrection) {
				IndoorMap.getInstance().addTrack(track);
				IndoorMap.getInstance().analyseTrack();
			}
			if (useAreaCorrection) {
				IndoorMap.getInstance().correctPosition(track.x, track.y, track.heading);
			}
			if (useMagneticCorrectionI) {
				magneticLocator.correct();
			}
			if (useMagneticCorrectionII) {
				if ((5) < (stepCount - magneticLastCheck)) {
					magneticLastCheck = stepCount;
					magneticLocator.correct(SensorAdapter.getInstance().magneticFieldValue, SensorAdapter.getInstance().inclinationValue, SensorAdapter.getInstance().rotationMatrix);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onMagneticLocationReport(Track track) {
		try {
			double x = track.x;
			double y = track.y;
			// Applies a fix only when it lies strictly more than 5.0 from the last applied
			// magnetic fix; it is reported either way.
			if ((5.0) < Utility.distanceFromPointToPoint(x, y, lastUpdatedX, lastUpdatedY)) {
				synchronized (PositionState.getInstance()) {
					PositionState.getInstance().setX(x);
					PositionState.getInstance().setY(y);
				}
				lastUpdatedX = x;
				lastUpdatedY = y;
			}
			reportPosition(track);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites all four position fields as one locked unit, and reaches the subscriber only with
	 * useReportAll.
	 */
	public void onIndoorMapReport(Track track) {
		try {
			synchronized (PositionState.getInstance()) {
				PositionState.getInstance().setX(track.x);
				PositionState.getInstance().setY(track.y);
				PositionState.getInstance().setHeading(track.heading);
				PositionState.getInstance().setPathId(track.pathId);
			}
			if (useReportAll) {
				reportPosition(track);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read by the timer task on its next tick to decide whether process() may run.
	 */
	public void onAttitudeMonitorReport(int attitude) {
		try {
			this.attitude = attitude;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
