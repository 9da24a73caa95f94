/*
 * Java bindings to step detection in the native library "ipscore", loaded once when the class
 * initializes. Every method is native, so units and behaviour live there. PDRLocator calls next
 * per sample and reads stride length and count after it returns true.
 */
package com.talbelix.ips.locator;


public class StepAnalyzer {
	static { 
		System.loadLibrary("ipscore"); 
	}	
	
	public native void setHeight(double h);
    
    public native void setFootSize(double footSize);
    
    public native void setParamForK(double A, double B);
	
    public native void setInitialHeading(double h);
    
    public native void setInitialPosition(double x, double y);
    
    public native boolean next(double ax, double az, double timestamp, int step);
    
    public native double getX();
    
    public native double getY();
    
    public native double getHeading();
    
    public native int getStrideCount();
    
    public native double getStrideLength();
    
    public native double getStrideTime();
    
    public native void resetPosition(double x, double y);
    
    public native void resetHeading(double h);
    
    public native void reset();
}
