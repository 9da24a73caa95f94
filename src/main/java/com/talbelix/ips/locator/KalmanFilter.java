/*
 * Loading happens in the static initializer, so a missing ipscore library fails once, when the
 * class is first initialized, before any native method can run.
 */
package com.talbelix.ips.locator;

/**
 * 卡尔曼滤波的JNI接口,实现位于本地库ipscore
 */
public class KalmanFilter {
	
	static {
		System.loadLibrary("ipscore");
	}
	
	public native void initialize(
			double dX,
			double dY,
			double dVX,
			double dVY,
			double dAX,
			double dAY
			);

	public native void setParameters(
			double dQ,
			double dR
			);
	
	public native void step(
			double dT,
			double dX,
			double dY
			);
	
	public native double getFilteredX();
	
	public native double getFilteredY();

}
