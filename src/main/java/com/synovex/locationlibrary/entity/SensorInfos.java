/*
 * One barometer reading with two times: the event time and the moment it was taken. The fields are
 * public, so they can be set directly as well as through the setters.
 */
package com.synovex.locationlibrary.entity;

/**
 * [气压计信息]
 */
public class SensorInfos {

	public float pressure = 0; // 气压 hPa
	/**
	 * This is nanoseconds while currentTimestamp is milliseconds, so convert one before comparing
	 * the two.
	 */
	public long timestamp = 0; // 事件时间 ns
	public long currentTimestamp = 0; // 获取时的时间戳 ms

	public float getPressure() {
		return pressure;
	}
	public void setPressure(float pressure) {
		this.pressure = pressure;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setCurrentTimestamp(long currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}
	@Override
	public String toString() {
		return "SensorInfos{" +
				"pressure=" + pressure +
				", timestamp=" + timestamp +
				", currentTimestamp=" + currentTimestamp +
				'}';
	}
}
