/*
 * Holds the cell stations the phone itself scanned, as a list plus the time it was taken. Setters
 * fill both and toString prints them.
 */
package com.synovex.locationlibrary.entity;

import java.util.ArrayList;

/**
 * 手机自身扫描到的基站信息
 */
public class BaseStationList {
	/**
	 * This is null until setBaseStationInfosArrayList is called, and the getter hands out this
	 * same list object, so changes made through it show here.
	 */
	private ArrayList<BaseStationInfos> baseStationInfosArrayList;
	private long timestamp = 0; // 获取时的时间戳

	public ArrayList<BaseStationInfos> getBaseStationInfosArrayList() {
		return baseStationInfosArrayList;
	}

	public void setBaseStationInfosArrayList(
			ArrayList<BaseStationInfos> baseStationInfosArrayList) {
		this.baseStationInfosArrayList = baseStationInfosArrayList;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "BaseStationList{" +
				"baseStationInfosArrayList=" + baseStationInfosArrayList +
				", timestamp=" + timestamp +
				'}';
	}

	/**
	 * This is an inner, non-static class, so each instance belongs to an enclosing
	 * BaseStationList. A field never set prints in toString as -1 for type and 0 for the others.
	 */
	public class BaseStationInfos {
		int type = -1; // 类型：1 注册的小区，0 其他
		int mcc = 0;
		int mnc = 0;
		int lac = 0;
		int cid = 0;
		int bsss = 0; // 信号强度 dBm

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getMcc() {
			return mcc;
		}

		public void setMcc(int mcc) {
			this.mcc = mcc;
		}

		public int getMnc() {
			return mnc;
		}

		public void setMnc(int mnc) {
			this.mnc = mnc;
		}

		public int getLac() {
			return lac;
		}

		public void setLac(int lac) {
			this.lac = lac;
		}

		public int getCid() {
			return cid;
		}

		public void setCid(int cid) {
			this.cid = cid;
		}

		public int getBsss() {
			return bsss;
		}

		public void setBsss(int bsss) {
			this.bsss = bsss;
		}

		@Override
		public String toString() {
			return "BaseStationInfos{" +
					"type=" + type +
					", mcc=" + mcc +
					", mnc=" + mnc +
					", lac=" + lac +
					", cid=" + cid +
					", bsss=" + bsss +
					'}';
		}
	}
}
