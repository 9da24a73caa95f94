/*
 * Holds the Wi-Fi access points the phone scanned, as a list of WifiInfos. Each entry records
 * SSID, BSSID, level and two times, with getters only for type and mac.
 */
package com.synovex.locationlibrary.entity;

import java.util.ArrayList;

/**
 * 手机自身扫描到的WiFi信息
 */
public class WifiList {
	/**
	 * This is null until set, and the getter returns this same list, not a copy.
	 */
	private ArrayList<WifiInfos> wifiInfosArrayList;

	public ArrayList<WifiInfos> getWifiInfosArrayList() {
		return wifiInfosArrayList;
	}

	public void setWifiInfosArrayList(ArrayList<WifiInfos> wifiInfosArrayList) {
		this.wifiInfosArrayList = wifiInfosArrayList;
	}

	@Override
	public String toString() {
		return "WifiList{" +
				"wifiInfosArrayList=" + wifiInfosArrayList +
				'}';
	}

	/**
	 * This is an inner class tied to an enclosing WifiList. name and mac start as empty strings,
	 * not null, so unset values print as '' in toString, while type starts at -1.
	 */
	public class WifiInfos {
		int type = -1; // 类型
		String name = ""; // SSID
		String mac = ""; // BSSID
		int level = 0; // 强度
		long timestamp = 0; // 扫描结果的时间戳
		long currentTimestamp = 0; // 获取时的时间戳

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getMac() {
			return mac;
		}

		public void setMac(String mac) {
			this.mac = mac;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public void setCurrentTimestamp(long currentTimestamp) {
			this.currentTimestamp = currentTimestamp;
		}

		@Override
		public String toString() {
			return "WifiInfos{" +
					"type=" + type +
					", name='" + name + '\'' +
					", mac='" + mac + '\'' +
					", level=" + level +
					", timestamp=" + timestamp +
					", currentTimestamp=" + currentTimestamp +
					'}';
		}
	}
}
