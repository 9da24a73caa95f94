/*
 * Holds one GPS reading: whether a fix was obtained, latitude and longitude, satellite count,
 * speed, height, angle, accuracy and fix time, each a public field with a plain getter and setter.
 * Because the fields are public, direct writes and the setters change the same state, and toString
 * prints every field.
 */
package com.synovex.locationlibrary.entity;

import java.io.Serializable;

/**
 * [gps 信息]
 */
public class GpsInfos implements Serializable {

	public boolean fixed = false; //定位是否成功
	public float latitude = 0; // 纬度
	/**
	 * The field and its accessors keep the spelling lontitude, so callers must use getLontitude
	 * and setLontitude.
	 */
	public float lontitude = 0; // 经度
	public int stars = 0; // 有效卫星数
	/**
	 * No unit is stated for speed, height, angle or accuracy; each just stores the float it is
	 * given, starting at 0.
	 */
	public float speed = 0;
	public float height = 0;
	public float angle = 0;
	public float accuracy = 0;
	public long fixTime = 0;
	
	public boolean isFixed() {
		return fixed;
	}
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public float getLontitude() {
		return lontitude;
	}
	public void setLontitude(float lontitude) {
		this.lontitude = lontitude;
	}
	public int getStars() {
		return stars;
	}
	public void setStars(int stars) {
		this.stars = stars;
	}
	public float getSpeed() {
		return speed;
	}
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getAngle() {
		return angle;
	}
	public void setAngle(float angle) {
		this.angle = angle;
	}
	public float getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public long getFixTime() {
		return fixTime;
	}
	public void setFixTime(long fixTime) {
		this.fixTime = fixTime;
	}
	@Override
	public String toString() {
		return "GpsInfos{" +
				"fixed=" + fixed +
				", latitude=" + latitude +
				", lontitude=" + lontitude +
				", stars=" + stars +
				", speed=" + speed +
				", height=" + height +
				", angle=" + angle +
				", accuracy=" + accuracy +
				", fixTime=" + fixTime +
				'}';
	}
}
