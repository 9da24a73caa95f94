/*
 * Request body for a live position: a list of Info entries, each with a time, x and y values, site
 * and floor. Info has setters only and is never read here.
 */
package com.synovex.locationlibrary.entity;

import java.util.ArrayList;

/**
 * 实时位置，POST /Positions/ 的请求体（字段名即JSON键）
 */
public class CurrentLocationBean {
	private ArrayList<Info> infos;

	public ArrayList<Info> getInfos() {
		return infos;
	}

	public void setInfos(ArrayList<Info> infos) {
		this.infos = infos;
	}

	public class Info {
		/**
		 * The value is fourteen digits in this pattern, with no separators.
		 */
		String time; // yyyyMMddHHmmss
		double xvalue;
		double yvalue;
		int siteid;
		/**
		 * The capitals stay, since the field name is the JSON key.
		 */
		int floorID;

		public void setTime(String time) {
			this.time = time;
		}

		public void setXvalue(double xvalue) {
			this.xvalue = xvalue;
		}

		public void setYvalue(double yvalue) {
			this.yvalue = yvalue;
		}

		public void setSiteid(int siteid) {
			this.siteid = siteid;
		}

		public void setFloorID(int floorID) {
			this.floorID = floorID;
		}
	}
}
