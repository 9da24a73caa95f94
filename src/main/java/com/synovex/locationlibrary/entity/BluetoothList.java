/*
 * Holds the Bluetooth devices the phone itself found in a scan, as a list of BluetoothInfos
 * records that carry iBeacon-style fields plus a capture timestamp. The outer class only stores
 * and prints the list, and the setter keeps the caller's list object, so later changes to that
 * list show through the getter. BluetoothInfos is a non-static inner class, so each record must be
 * created through an enclosing instance, as list.new BluetoothInfos(). toString nests each
 * record's own toString output.
 */
package com.synovex.locationlibrary.entity;

import java.util.ArrayList;

/**
 * 手机自身扫描到的蓝牙信息
 */
public class BluetoothList {
	/**
	 * Null until the setter runs; toString then prints "null" for it.
	 */
	private ArrayList<BluetoothInfos> bluetoothInfosArrayList;

	public ArrayList<BluetoothInfos> getBluetoothInfosArrayList() {
		return bluetoothInfosArrayList;
	}

	public void setBluetoothInfosArrayList(
			ArrayList<BluetoothInfos> bluetoothInfosArrayList) {
		this.bluetoothInfosArrayList = bluetoothInfosArrayList;
	}

	@Override
	public String toString() {
		return "BluetoothList{" +
				"bluetoothInfosArrayList=" + bluetoothInfosArrayList +
				'}';
	}

	public class BluetoothInfos {
		/**
		 * Starts at -1, unlike the numeric fields below that start at 0, so a record whose type
		 * was never set reads -1.
		 */
		int type = -1; // 类型
		String iBeaconProximityUuid = ""; // UUID
		/**
		 * The 0-65535 range is not enforced here, and the setter stores any int it is given, as
		 * does the minor setter.
		 */
		int iBeaconMajor = 0; // 0-65535
		int iBeaconMinor = 0; // 0-65535
		int iBeaconRssi = 0; // 强度
		int iBeaconTxPower = 0; // 发射功率
		/**
		 * String fields start empty rather than null, so a fresh record prints '' instead of null
		 * in toString.
		 */
		String iBeaconBluetoothAddress = ""; // 蓝牙地址
		String iBeaconName = ""; // 蓝牙名称
		long timestamp = 0; // 获取时的时间戳

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getiBeaconProximityUuid() {
			return iBeaconProximityUuid;
		}

		public void setiBeaconProximityUuid(String iBeaconProximityUuid) {
			this.iBeaconProximityUuid = iBeaconProximityUuid;
		}

		public int getiBeaconMajor() {
			return iBeaconMajor;
		}

		public void setiBeaconMajor(int iBeaconMajor) {
			this.iBeaconMajor = iBeaconMajor;
		}

		public int getiBeaconMinor() {
			return iBeaconMinor;
		}

		public void setiBeaconMinor(int iBeaconMinor) {
			this.iBeaconMinor = iBeaconMinor;
		}

		public int getiBeaconRssi() {
			return iBeaconRssi;
		}

		public void setiBeaconRssi(int iBeaconRssi) {
			this.iBeaconRssi = iBeaconRssi;
		}

		public int getiBeaconTxPower() {
			return iBeaconTxPower;
		}

		public void setiBeaconTxPower(int iBeaconTxPower) {
			this.iBeaconTxPower = iBeaconTxPower;
		}

		public String getiBeaconBluetoothAddress() {
			return iBeaconBluetoothAddress;
		}

		public void setiBeaconBluetoothAddress(String iBeaconBluetoothAddress) {
			this.iBeaconBluetoothAddress = iBeaconBluetoothAddress;
		}

		public String getiBeaconName() {
			return iBeaconName;
		}

		public void setiBeaconName(String iBeaconName) {
			this.iBeaconName = iBeaconName;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public String toString() {
			return "BluetoothInfos{" +
					"type=" + type +
					", iBeaconProximityUuid='" + iBeaconProximityUuid + '\'' +
					", iBeaconMajor=" + iBeaconMajor +
					", iBeaconMinor=" + iBeaconMinor +
					", iBeaconRssi=" + iBeaconRssi +
					", iBeaconTxPower=" + iBeaconTxPower +
					", iBeaconBluetoothAddress='" + iBeaconBluetoothAddress + '\'' +
					", iBeaconName='" + iBeaconName + '\'' +
					", timestamp=" + timestamp +
					'}';
		}
	}
}
