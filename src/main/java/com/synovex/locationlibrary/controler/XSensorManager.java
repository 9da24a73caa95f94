package com.synovex.locationlibrary.controler;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.synovex.locationlibrary.entity.SensorInfos;
import com.synovex.locationlibrary.util.SensorUtils;

/**
 * Forwards sensor events to a SensorsEvent callback, dropping those that arrive sooner than
 * duration after the last one forwarded. No event is forwarded until startSensors is called.
 */
public class XSensorManager implements SensorEventListener {
	
	private static final String TAG="XSensorManager";
	private long[] lastTimestampArr;
	private int[] sensorsFrequancyArr;
	private Activity activity;
	private SensorsEvent sensorsEvent;
	private SensorManager mSensorManager;
	public XSensorManager(Activity activity,SensorsEvent sensorsEvent) {
		this.activity=activity;
		this.sensorsEvent=sensorsEvent;
		mSensorManager=(SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * register sensors by the list of sensor type
	 * @param sensors_type the type of sensors, a value of 0 or less means not register
	 * @param sensors_frequancy the frequency of sensors
	 * @return false if either array is null or does not hold 6 entries, otherwise true
	 */
	public boolean registerSensorsByType(int[] sensors_type,int[] sensors_frequancy){
		boolean isValid=false;
		// Both arrays must hold exactly 6 entries. Otherwise nothing is registered and the stored
		// frequency and timestamp arrays keep their previous values.
		if (sensors_type == null || sensors_frequancy == null || sensors_type.length != 6
				|| sensors_frequancy.length != 6) {
			isValid=false;
		}else {
			isValid=true;
			sensorsFrequancyArr=sensors_frequancy;
			lastTimestampArr=new long[SensorUtils.SENSORS.length];
			int index=0;
			for (int i : sensors_type) {
				// Entries of 0 or less are skipped. A positive entry with no sensor on the device
				// is reported through onSensorError rather than failing the whole call.
				if (i > 0) {
					Sensor mSensor = mSensorManager.getDefaultSensor(i);
					if (mSensor != null) {
						mSensorManager.registerListener(this, mSensor, sensors_frequancy[index]);
					} else {
						Log.e(TAG, "There are no sensor:"+SensorUtils.getInstance(activity).getSensorNameByType(i));
						sensorsEvent.onSensorError(i, "no sensor");
					}
				}
				index++;
			}
		}
		return isValid;
	}
	
	/**
	 * register sensors by sensor id list,1 means register
	 * @param sensors_id the id of sensors,1 means register, any other value means not register
	 * @param sensors_frequancy the frequency of registered sensors
	 * @return false if either array is null or does not hold 6 entries, otherwise true
	 */
	public boolean registerSensorsById(int[] sensors_id,int[] sensors_frequancy){
		boolean isValid=false;
		if (sensors_id == null || sensors_frequancy == null || sensors_id.length != 6
				|| sensors_frequancy.length != 6) {
			isValid=false;
		}else {
			isValid=true;
			sensorsFrequancyArr=sensors_frequancy;
			lastTimestampArr=new long[SensorUtils.SENSORS.length];
			int index=0;
			// Each entry's array position, not its value, selects the sensor type through
			// getSensorTypeById. index therefore advances for every entry, registered or not.
			for (int i : sensors_id) {
				if (i == 1) {
					int sensor_type=SensorUtils.getInstance(activity).getSensorTypeById(index);
					Sensor mSensor = mSensorManager.getDefaultSensor(sensor_type);
					if (mSensor != null) {
						mSensorManager.registerListener(this, mSensor, sensors_frequancy[index]);
					} else {
						Log.e(TAG, "There are no sensor:"+SensorUtils.getInstance(activity).getSensorNameByType(sensor_type));
						sensorsEvent.onSensorError(sensor_type, "no sensor");
					}
				}
				index++;
			}
		}
		return isValid;
	}
	
	long lastTimestamp=0;
	/**
	 * 500 ms in nanoseconds, which fits in an int (500,000,000).
	 */
	long duration=500*1000*1000;
	// duration is given in milliseconds and stored in nanoseconds
	public void registerPressureSensor(int duration){
		// The 1000L forces long arithmetic. For example, 3000 ms becomes 3,000,000,000 ns, which
		// would overflow an int.
		this.duration=duration*1000L*1000;
		Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (mSensor != null) {
			mSensorManager.registerListener(this, mSensor, Sensor.TYPE_PRESSURE);
		} else {
			Log.e(TAG, "There are no sensor:"+SensorUtils.getInstance(activity).getSensorNameByType(Sensor.TYPE_PRESSURE));
			sensorsEvent.onSensorError(Sensor.TYPE_PRESSURE, "no sensor");
		}
	}



	boolean isStart=false;
	public void startSensors(){
		if (!isStart) {
			// Clearing lastTimestamp lets the first event after a start be forwarded at once.
			lastTimestamp=0;
			isStart=true;
		}
	}
	
	public void unregisterSensors(){
		if (isStart) {
			isStart=false;
			lastTimestamp=0;
			lastTimestampArr=null;
			sensorsFrequancyArr=null;
		}
		mSensorManager.unregisterListener(this);
	}
	


    @Override
    public void onSensorChanged(SensorEvent event) {
    	// Events that arrive before startSensors or after unregisterSensors are ignored.
    	if (isStart) {
    		switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:
				dealSensorData(event);
				break;
			case Sensor.TYPE_GYROSCOPE:
				dealSensorData(event);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				dealSensorData(event);
				break;
			case Sensor.TYPE_LINEAR_ACCELERATION:
				dealSensorData(event);
				break;
			case Sensor.TYPE_PRESSURE:
				dealSensorData(event);
				break;
			case Sensor.TYPE_GRAVITY:
				dealSensorData(event);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	
	private void dealSensorData(SensorEvent event) {
		// All handled sensor types share this one lastTimestamp. The duration gate therefore
		// applies to their combined stream, and every event reaches onPressureSensorEvent with
		// values[0] as its value.
		if (lastTimestamp == 0) {
			lastTimestamp = event.timestamp;
			SensorInfos sensorsInfos = new SensorInfos();
			sensorsInfos.setPressure(event.values[0]);
			sensorsInfos.setTimestamp(event.timestamp);
			sensorsInfos.setCurrentTimestamp(System.currentTimeMillis());
			sensorsEvent.onPressureSensorEvent(sensorsInfos);
		} else {
			// event.timestamp is in nanoseconds, the same unit as duration.
			if (event.timestamp-lastTimestamp>duration) {
				lastTimestamp = event.timestamp;
				SensorInfos sensorsInfos = new SensorInfos();
				sensorsInfos.setPressure(event.values[0]);
				sensorsInfos.setTimestamp(event.timestamp);
				sensorsInfos.setCurrentTimestamp(System.currentTimeMillis());
				sensorsEvent.onPressureSensorEvent(sensorsInfos);
			}
		}
		
	}
	
	public interface SensorsEvent{
		/**
		 * invoked with the first value of a sensor and afterwards at most once per duration
		 * @param sensorInfos store the specific sensor value
		 */
		void onPressureSensorEvent(SensorInfos sensorInfos);
		/**
		 * get sensor error
		 * @param sensor_type actually type of a non-existent sensor 
		 * @param reason the reason for error
		 */
		void onSensorError(int sensor_type, String reason);

	}
}
