/*
 * Classifies vertical movement from sliding windows of accelerometer and magnetometer samples and
 * reports it to the IPSManager. preprocess keeps the latest 30 samples of each and runs process on
 * every 31st call. process reduces each window to the mean and variance of the vector lengths and
 * picks static, lift, escalator or stairs from them. A movement is confirmed only when the
 * PositionState coordinates lie within 5 units of a landmark in the matching table. setManager
 * must be called before the first report.
 */
package com.talbelix.ips.locator;

import android.content.Context;

import com.talbelix.ips.PositionState;
import com.talbelix.ips.IPSManager;
import com.talbelix.ips.Logger;
import com.talbelix.ips.Utility;

import java.util.ArrayList;
import java.util.List;

public class AttitudeMonitor {
	
	/**
	 * If the acceleration-norm mean is below 1.0 or its variance is below 0.15, process looks for
	 * escalators, lifts or static. Otherwise it looks only for stairs.
	 */
	private static final float ACCELERATION_MEAN_THRESHOLD = (float) 1.0;
	private static final float ACCELERATION_VAR_THRESHOLD = (float) 0.15;
	
	public static final String POSITION_REPORT_BROADCAST = "com.talbelix.ips.AttitudeMonitor.AttitudeChanged";
	
	/**
	 * Codes sent to onAttitudeMonitorReport; 0 is sent when no case matches.
	 */
	public static final int ATTITUDE_STAY_STATIC = 1;
	public static final int ATTITUDE_UPDOWN_LIFT = 2;
	public static final int ATTITUDE_UPDOWN_ESCALATOR = 3;
	public static final int ATTITUDE_UPDOWN_STAIRS = 4;
	
	private IPSManager manager = null;
	private Context context = null;
	
	/**
	 * Each holds at most 30 entries, oldest first, storing the arrays as passed in rather than
	 * copies.
	 */
	private List<float[]> accelerationBuffer = new ArrayList<float[]>();
	private List<float[]> magneticFieldBuffer = new ArrayList<float[]>();
	
	/**
	 * Static, so every instance shares the 31-call cadence.
	 */
	private static int count = 0;
	
	
	/**
	 * {x, y} pairs in the frame of PositionState.getInstance().getX()/getY(). A position matches when it is
	 * within 5 units of a point.
	 */
	private float[][] lifts = {
		
		{80.12742f, -97.95841f},
		{175.59106f, -97.99433f},
		
		{132.17361f, 1.912544f},
		{126.29879f, 1.909458f},
		{123.42807f, 1.9126459f},
		{129.22844f, 1.9063066f},
		
		{73.50579f, 1.9256834f},
		{70.48303f, 1.9369212f},
		{185.18858f, 1.9235591f},
		{182.16582f, 1.9347969f},
		
		{230.1677f, -60.75338f},
		
		{437.14966f, -157.483f},
		{137.30208f, -166.36089f},
		
		{26.41835f, -62.492657f}
		
	};
	
	
	/**
	 * Same {x, y} form and 5-unit radius as lifts, and tested before them.
	 */
	private float[][] escalators = {
		
		{16.588333f, -47.124104f},
		{19.362589f, 4.889307f},
		{239.17603f, -46.003895f},
		{187.89235f, -84.609146f}
		
	};
	
	
	private float[][] stairs = {
		
		{187.88925f, -82.13911f},
		{76.45765f, -100.88593f},
		{179.30862f, -100.8808f},
		{140.4695f, -108.89166f},
		
		{20.049677f, -49.245575f},
		{235.70059f, -48.153324f},
		{191.5435f, -68.13499f},
		{64.182625f, -68.02004f}
		
	};
	
	
	public AttitudeMonitor(Context context) {
		this.context = context;
	}
	
	
	public void setManager(IPSManager manager) {
		this.manager = manager;
	}
	
	
	public void preprocess(float[] accelerationValue, float[] magneticField) {
		
		try {
			
			Logger.log(
					Logger.LOGGER_TYPE_FILE, 
					"attitude", 
					String.format("input,%f,%f,%f,%f,%f,%f", 
							accelerationValue[0],
							accelerationValue[1],
							accelerationValue[2],
							magneticField[0],
							magneticField[1],
							magneticField[2]
							)
					);
			
			this.accelerationBuffer.add(accelerationValue);
			
			if (30 < this.accelerationBuffer.size()) {
				this.accelerationBuffer.remove(0);
			}
			
			this.magneticFieldBuffer.add(magneticField);
			
			if (30 < this.magneticFieldBuffer.size()) {
				this.magneticFieldBuffer.remove(0);
			}
			
			count++;
			
			// count reaches 31 on the 31st call after a reset, so process sees the latest 30
			// samples.
			if (30 < count) {
				
				count = 0;
				
				this.process();
				
			}							
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	public void process() {
		
		try {
			
			// The statistics are computed on these snapshots of the windows.
			List<float[]> accelerationBufferCopy = new ArrayList<float[]>(this.accelerationBuffer);
			List<float[]> magneticFieldBufferCopy = new ArrayList<float[]>(this.magneticFieldBuffer);
			
			List<Double> accelerationNorms = Utility.calculateNorm(accelerationBufferCopy, 3);
			
			double accelerationNormMean = Utility.calculateMean(accelerationNorms);
			double accelerationNormVar = Utility.calculateVar(accelerationNorms, accelerationNormMean);
			
			List<Double> magneticFieldNorms = Utility.calculateNorm(magneticFieldBufferCopy, 3);
			
			double magneticFieldNormMean = Utility.calculateMean(magneticFieldNorms);
			double magneticFieldNormVar = Utility.calculateVar(magneticFieldNorms, magneticFieldNormMean);
			
			// Log of the magnetic norms' standard deviation over their mean. Example: mean 50 and
			// variance 1 give ln(1 / 50) ≈ -3.91, which is above -4, so the field counts as
			// changing. Ratios below e^-4 ≈ 0.018 give static or no match.
			double factor = Math.log(Math.sqrt(magneticFieldNormVar) / magneticFieldNormMean);
			
			Logger.log(
					Logger.LOGGER_TYPE_FILE, 
					"attitude", 
					String.format("values,%f,%f,%f,%f,%f", 
							accelerationNormMean,
							accelerationNormVar,
							magneticFieldNormMean,
							magneticFieldNormVar,
							factor
							)
					);
			
			int attitude = 0;
			
			if (ACCELERATION_MEAN_THRESHOLD > accelerationNormMean || ACCELERATION_VAR_THRESHOLD > accelerationNormVar) {
				
				if (-4 < factor) {
				
					// Escalators are tested first, so a position within 5 units of both an
					// escalator and a lift reports escalator.
					for (int i = 0; i < this.escalators.length; i++) {  

						double x = PositionState.getInstance().getX();
						double y = PositionState.getInstance().getY();
						
						double pX = this.escalators[i][0];
						double pY = this.escalators[i][1];
						
						double distance = Utility.distanceFromPointToPoint(x, y, pX, pY);
						
						if (5 > distance) {
							
							attitude = ATTITUDE_UPDOWN_ESCALATOR;
							
							break;
							
						}
						
					}
					
					if (0 == attitude) {
						
						for (int i = 0; i < this.lifts.length; i++) {
							
							double x = PositionState.getInstance().getX();
							double y = PositionState.getInstance().getY();
							
							double pX = this.lifts[i][0];
							double pY = this.lifts[i][1];
							
							double distance = Utility.distanceFromPointToPoint(x, y, pX, pY);
							
							if (5 > distance) {
								
								attitude = ATTITUDE_UPDOWN_LIFT;
								
								break;
								
							}
							
						}
						
					} 
					
				} else {
					
					attitude = ATTITUDE_STAY_STATIC;
					
				}
				
			} else {
				
				// Stairs are checked only when the magnetic field varies; otherwise attitude stays
				// 0.
				if (-4 < factor) {
					
					for (int i = 0; i < this.stairs.length; i++) {
						
						double x = PositionState.getInstance().getX();
						double y = PositionState.getInstance().getY();
						
						double pX = this.stairs[i][0];
						double pY = this.stairs[i][1];
						
						double distance = Utility.distanceFromPointToPoint(x, y, pX, pY);
						
						if (5 > distance) {
							
							attitude = ATTITUDE_UPDOWN_STAIRS;
							
							break;
							
						}
						
					}
					
				}
				
			}
			
			Logger.log(
					Logger.LOGGER_TYPE_FILE, 
					"attitude", 
					String.format("attitude,%d", 
							attitude
							)
					);
			
			// attitude is never negative, so this test always passes and 0 is reported too. A null
			// manager throws here, and the exception is only printed.
			if (-1 < attitude) {
				
				this.manager.onAttitudeMonitorReport(attitude);
				
			}
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
