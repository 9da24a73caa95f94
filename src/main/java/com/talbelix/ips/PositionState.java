/*
 * Holds the process-wide position estimate that the manager and locators share: coordinates,
 * heading, site, region, floor, path and an angle deviation. getInstance is synchronized, so
 * concurrent first calls still produce a single instance. setX and setY lock the instance, the
 * same monitor callers take for multi-field updates; the other accessors take no lock.
 */
package com.talbelix.ips;

public class PositionState {

	private static PositionState instance = null;

	public static synchronized PositionState getInstance() {
		if (null == instance) {
			instance = new PositionState();
		}
		return instance;
	}

	private PositionState() {
	}

	private double x;
	private double y;
	private double heading;
	private int siteId;
	private int regionId;
	private int floorId;
	private int pathId;
	private double angleDeviation;

	public double getX() {
		return x;
	}

	/**
	 * The monitor is reentrant, so a caller already synchronized on the instance can call this
	 * without blocking itself.
	 */
	public void setX(double x) {
		synchronized (this) {
			this.x = x;
		}
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		synchronized (this) {
			this.y = y;
		}
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public int getRegionId() {
		return regionId;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public int getFloorId() {
		return floorId;
	}

	public void setFloorId(int floorId) {
		this.floorId = floorId;
	}

	public int getPathId() {
		return pathId;
	}

	public void setPathId(int pathId) {
		this.pathId = pathId;
	}

	public double getAngleDeviation() {
		return angleDeviation;
	}

	public void setAngleDeviation(double angleDeviation) {
		this.angleDeviation = angleDeviation;
	}
}
