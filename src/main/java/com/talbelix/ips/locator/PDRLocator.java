/*
 * Turns accelerometer and yaw samples into dead-reckoned positions on a map. Each call to process
 * feeds one sample to the native step analyzer. When that reports a step, the shared PositionState
 * moves one stride along the heading, which is yaw plus the stored angle deviation, optionally
 * snapped to the nearest path. The new position, heading and path id are written back, logged and
 * reported as a PDR Track. initialize must run before the setters or process, since they all use
 * the analyzer it creates.
 */
package com.talbelix.ips.locator;

import com.talbelix.ips.PositionState;
import com.talbelix.ips.IPSManager;
import com.talbelix.ips.IndoorMap;
import com.talbelix.ips.Logger;
import com.talbelix.ips.SiteData;
import com.talbelix.ips.Track;

public class PDRLocator {
	static private final String TAG = "com.talbelix.ips.locator.PDRLocator";
	
	private static final double sigX = 25;
	private static final double sigV = 0.014434;
	private static final double sigR = 0.001819;
	private static final double Tao = 1.5;
	
	public boolean usePathProjection;
	
	private IPSManager manager;
	private StepAnalyzer stepAnalyzer;
	private KalmanFilter kalmanFilter;
	
	public PDRLocator() {
		usePathProjection = true;
	}
		
	public void initialize() {
		try {
			stepAnalyzer = new StepAnalyzer();
			kalmanFilter = new KalmanFilter();
			
			kalmanFilter.setParameters(Tao, sigR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setManager(IPSManager manager) {
		this.manager = manager;
	}
	
	public void setHeight(double height) {
		try {
			stepAnalyzer.setHeight(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setFootSize(double size) {
		try {
			stepAnalyzer.setFootSize(size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setKParams(double paramA, double paramB) {
		try {
			stepAnalyzer.setParamForK(paramA, paramB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void process(double ax, double az, double yaw, double timestamp, int step) {
		try {
			// Only a true result from the analyzer moves the position; any other sample produces
			// no update and no report.
			if (stepAnalyzer.next(ax, az, timestamp, step)) {
				double heading = yaw + PositionState.getInstance().getAngleDeviation();
			
				// Stays 0 when projection is off or no path is found, so 0 is then stored and
				// reported as the path id.
				int pathIndex = 0;
				double stride = stepAnalyzer.getStrideLength();
				stepAnalyzer.getStrideTime();
				int strideCount = stepAnalyzer.getStrideCount();
				
				double x = 0, y = 0;
				// Reading the old X/Y and writing the new values under one lock on the shared
				// state keeps other code that synchronizes on it from seeing or making a
				// half-applied step.
				synchronized (PositionState.getInstance()) {
					// Heading is measured from the +y axis toward +x: with stride 0.7, heading 0
					// adds 0.7 to y, and heading π/2 adds 0.7 to x.
					x = PositionState.getInstance().getX() + Math.sin(heading) * stride;
					y = PositionState.getInstance().getY() + Math.cos(heading) * stride;
					
					if (usePathProjection) {
						// snap the heading to the nearest path and recompute the step
						SiteData.Path path = IndoorMap.getInstance().queryNearestPath(x, y, heading);
						if (path != null) {
							heading = IndoorMap.getInstance().correctHeading(path.pathId, heading);
							pathIndex = path.pathId;
							// The step is recomputed from the unchanged previous position with the
							// corrected heading, not from the first estimate.
							x = PositionState.getInstance().getX() + Math.sin(heading) * stride;
							y = PositionState.getInstance().getY() + Math.cos(heading) * stride;
						}
					}
					
					PositionState.getInstance().setX(x);
					PositionState.getInstance().setY(y);
					PositionState.getInstance().setHeading(heading);
					PositionState.getInstance().setPathId(pathIndex);
				}
				
				Logger.log(Logger.LOGGER_TYPE_FILE, "track", 
						String.format("pdr,%f,%f,%f,%d",
								x, y, timestamp, strideCount));
					
				Track track = new Track();
				track.type = Track.TrackType.TrackTypePDR;
				track.x = x;
				track.y = y;
				track.heading = heading;
				track.pathId = pathIndex;
				// Track carries wall-clock milliseconds, while the log line above uses the sensor
				// timestamp passed in.
				track.timestamp = System.currentTimeMillis();
				
				if (manager != null) {
					manager.onPDRLocationReport(track);
				}	
								
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
