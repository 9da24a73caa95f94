/*
 * Keeps the latest readings of five Android sensors in public fields for other code to read.
 * initialize must run before start, which registers one listener for all five at game rate, and
 * stop unregisters it. Each event refreshes its own value and a seconds timestamp, and refreshes
 * the orientation when gravity and magnetic data allow.
 */
package com.talbelix.ips;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorAdapter {
  private static final String TAG = "com.talbelix.ips.SensorAdapter";
  private static SensorAdapter instance;

  private SensorManager sensorManager;
  private Sensor accelerationSensor;
  private Sensor gravitySensor;
  private Sensor gyroscopeSensor;
  private Sensor magneticSensor;
  private Sensor pressureSensor;
  /**
   * Each event replaces these arrays with fresh copies instead of writing into them, so a
   * reference taken earlier keeps the older values.
   */
  public float[] accelerationValue = new float[3];
  public float[] gravityValue = new float[3];
  public float[] magneticFieldValue = new float[3];
  public float[] rotationRateValue = new float[3];
  /**
   * These buffers are overwritten in place whenever a rotation matrix can be built.
   */
  public float[] rotationMatrix = new float[9];
  public float[] inclinationMatrix = new float[9];
  public float[] orientationValue = new float[3];
  public float inclinationValue;
  public float pressureValue;
  /**
   * Wall-clock time of the latest event of any type, in seconds with a millisecond fraction, not
   * the event's own timestamp.
   */
  public double timestamp;
  /**
   * Set only to true, after the first successful rotation matrix; stop does not clear it.
   */
  public boolean magneticFieldReady = false;

  private SensorEventListener listener = new SensorEventListener() {

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      try {
        timestamp = System.currentTimeMillis() / 1000.0;

        switch (event.sensor.getType()) {
        case Sensor.TYPE_LINEAR_ACCELERATION:
          accelerationValue = event.values.clone();
          break;
        case Sensor.TYPE_MAGNETIC_FIELD:
          magneticFieldValue = event.values.clone();
          break;
        case Sensor.TYPE_GYROSCOPE:
          rotationRateValue = event.values.clone();
          break;
        case Sensor.TYPE_GRAVITY:
          gravityValue = event.values.clone();
          break;
        case Sensor.TYPE_PRESSURE:
          pressureValue = event.values[0];
          break;
        }

        // Recomputed after every event of any type from the latest gravity and magnetic copies,
        // once they give a rotation matrix (both start as zero vectors, which give none).
        // orientationValue receives azimuth, pitch and roll in radians.
        if (null != gravityValue && null != magneticFieldValue
            && SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                gravityValue, magneticFieldValue)) {
          SensorManager.getOrientation(rotationMatrix, orientationValue);

          inclinationValue = SensorManager.getInclination(inclinationMatrix);

          magneticFieldReady = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private SensorAdapter() {
  }

  public static SensorAdapter getInstance() {
    if (null == instance)
      instance = new SensorAdapter();

    return instance;
  }

  /**
   * Exceptions here are swallowed without output, leaving later fields unset.
   */
  public void initialize(Context context) {
    try {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

      accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
      gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
      gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
      magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);//磁场
      pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);//气压
    } catch (Exception e) {
    }
  }

  public void start() {
    try {
      // Needs initialize first; otherwise sensorManager is null and the exception is printed.
      sensorManager.registerListener(listener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);//获取sensor的变化
      sensorManager.registerListener(listener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);//重力
      sensorManager.registerListener(listener, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);//陀螺仪
      sensorManager.registerListener(listener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
      sensorManager.registerListener(listener, pressureSensor, SensorManager.SENSOR_DELAY_GAME);//压力
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void stop() {
    try {
      // Detaches the listener from every sensor at once; failures, including a call before
      // initialize, are ignored.
      sensorManager.unregisterListener(listener);
    } catch (Exception e) {
    }
  }
}
