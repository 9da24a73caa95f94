/*
 * Request body for the first fix: device id, coordinates, height, pressure and three lists of
 * nearby cell stations, Bluetooth beacons and Wi-Fi access points. The class has only setters plus
 * a toString that prints every field. Station holds one cell.
 */
package com.synovex.locationlibrary.entity;

import java.util.List;

/**
 * 首次定位数据，POST /Locate/ 的请求体（字段名即JSON键）
 */
public class FirstLocationBean {
	private String imei;
	private double lng;
	private double lat;
	private double high;
	/**
	 * pressure is a double here while SensorInfos keeps it as a float, so copying it across widens
	 * the value.
	 */
	private double pressure;
	private List<Station> stations;
	private List<String> blues; // major_minor_uuid
	private List<String> wifis; // BSSID

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setHigh(double high) {
		this.high = high;
	}

	public void setPressure(double pressure) {
		this.pressure = pressure;
	}

	public void setStations(List<Station> stations) {
		this.stations = stations;
	}

	public void setBlues(List<String> blues) {
		this.blues = blues;
	}

	public void setWifis(List<String> wifis) {
		this.wifis = wifis;
	}

	@Override
	public String toString() {
		return "FirstLocationBean{" +
				"imei='" + imei + '\'' +
				", lng=" + lng +
				", lat=" + lat +
				", high=" + high +
				", pressure=" + pressure +
				", stations=" + stations +
				", blues=" + blues +
				", wifis=" + wifis +
				'}';
	}

	/**
	 * Unlike BaseStationList.BaseStationInfos, mcc and mnc are strings here and the cell id is
	 * named ci, so a value moved between the two must be converted and renamed.
	 */
	public class Station {
		boolean curcell; // 是否为注册的小区
		String mcc;
		String mnc;
		int lac;
		int ci;
		int bsss;

		public void setCurcell(boolean curcell) {
			this.curcell = curcell;
		}

		public void setMcc(String mcc) {
			this.mcc = mcc;
		}

		public void setMnc(String mnc) {
			this.mnc = mnc;
		}

		public void setLac(int lac) {
			this.lac = lac;
		}

		public void setCi(int ci) {
			this.ci = ci;
		}

		public void setBsss(int bsss) {
			this.bsss = bsss;
		}

		/**
		 * mcc and mnc are printed in quotes, matching their String type.
		 */
		@Override
		public String toString() {
			return "Station{" +
					"curcell=" + curcell +
					", mcc='" + mcc + '\'' +
					", mnc='" + mnc + '\'' +
					", lac=" + lac +
					", ci=" + ci +
					", bsss=" + bsss +
					'}';
		}
	}
}
