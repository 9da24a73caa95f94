package com.synovex.locationlibrary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * The tool is getting sensor status of the device.
 * Needs the all sensors your need storage in the SENSORS,the sensors type can find in Sensor obj which
 * in android.hardware pakage.It has subables that related to different sensors.
 */
public class SensorUtils {

    private static final String TAG = "SensorUtils";
    /**
     * Cached across calls with the same Activity; a call with another Activity replaces it, so
     * sensor lookups and dialogs use the Activity of the latest call.
     */
    private static SensorUtils sensorUtils = null;

    /**
     * Storage your needed sensor type in the array, it will check the sensor status whether support.
     */
    public static int[] SENSORS = new int[]{Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD,Sensor.TYPE_GRAVITY, Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE};

    private Activity activity;
    private SensorManager sensorManager;

    private SensorUtils(Activity activity) {
        this.activity = activity;
        this.sensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
    }

    /**
     * Return the util obj that used to check sensor status.
     *
     * @param activity
     * @return
     */
    public static SensorUtils getInstance(Activity activity) {
        // A call with a different Activity gets a new instance bound to that Activity.
        if (sensorUtils == null || sensorUtils.activity != activity) {
            sensorUtils = new SensorUtils(activity);
        }
        return sensorUtils;
    }

    /**
     * use the method can check the sensor whether exist that you set before in the device which is
     * stored int SENSORS field.
     */
    public void checkSensorsExist(){
        // Null means every type in SENSORS has a default sensor, so the dialog appears only when
        // at least one is missing.
        String name = getUnexistSensors();
        if (name != null){
            if (!"".equals(name)){
                showAlertDialog(name);
            }
        }
    }

    /**
     * Get sensors that device not support.
     *
     * @return
     */
    public String getUnexistSensors() {
        // Builds a '/'-joined list of missing sensor names in SENSORS order, so two missing
        // sensors give their two names joined by '/'. Returns null, not "", when nothing is
        // missing. A new type added to SENSORS needs a case in getSensorNameByType.
        String name = null;
        for (int sensorId : SENSORS) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorId);
            if (sensor == null) {
                if (name == null) {
                    name = getSensorNameByType(sensorId);
                } else {
                    name += "/" + getSensorNameByType(sensorId);
                }
            }
        }
        return name;
    }

    /**
     * Return the sensor name .
     *
     * @param sensorType
     * @return
     */
    public String getSensorNameByType(int sensorType) {
        // Covers exactly the types in SENSORS. Any other type gives null.
        String name = null;
        switch (sensorType) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                name = "磁场传感器";
                break;
            case Sensor.TYPE_GRAVITY:
                name = "重力传感器";
                break;
            case Sensor.TYPE_ORIENTATION:
                name = "方向传感器";
                break;
            case Sensor.TYPE_GYROSCOPE:
                name = "陀螺仪";
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                name = "线性加速度传感器";
                break;
            case Sensor.TYPE_PRESSURE:
                name = "气压传感器";
                break;
        }
        return name;
    }

    /**
     * Return the sensor name according by sensor id.
     *
     * @param sensorId
     * @return
     */
    public String getSensorNameById(int sensorId) {
        // Ids are positions in SENSORS, with 0..5 following the array order. Reordering SENSORS
        // breaks this mapping and getSensorTypeById. Ids out of range give null.
        String name = null;
        switch (sensorId) {
            case 0:
                name = "线性加速度传感器";
                break;
            case 1:
                name = "陀螺仪";
                break;
            case 2:
                name = "磁场传感器";
                break;
            case 3:
                name = "重力传感器";
                break;
            case 4:
                name = "方向传感器";
                break;
            case 5:
                name = "气压传感器";
                break;
        }
        return name;
    }

    /**
     * Return the sensor type according by sensor id.
     *
     * @param sensorId
     * @return
     */
    public int getSensorTypeById(int sensorId) {
        // Returns -1 for ids outside 0..5. The ids are indexes into SENSORS and into the
        // getSensorsCheckResult array.
        int type = -1;
        switch (sensorId) {
            case 0:
                type = Sensor.TYPE_LINEAR_ACCELERATION;
                break;
            case 1:
                type = Sensor.TYPE_GYROSCOPE;
                break;
            case 2:
                type = Sensor.TYPE_MAGNETIC_FIELD;
                break;
            case 3:
                type = Sensor.TYPE_GRAVITY;
                break;
            case 4:
                type = Sensor.TYPE_ORIENTATION;
                break;
            case 5:
                type = Sensor.TYPE_PRESSURE;
                break;
        }
        return type;
    }

    /**
     * Show the sensor except prompt dialog.
     *
     * @param txt
     */
    public void showAlertDialog(String txt) {
        // Needs a live Activity window. The message embeds the '/'-joined names from
        // getUnexistSensors.
        new AlertDialog.Builder(activity)
                .setTitle("警告")
                .setMessage("设备没有" + txt + "，可能会致使定位精度下降甚至无法正常使用。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Return the sensor that device has .
     *
     * @return
     */
    public int[] getSensorsCheckResult(){
        // The result is parallel to SENSORS: arr[k] is 1 when SENSORS[k] has a default sensor,
        // else 0. For example, with only pressure absent the result is {1,1,1,1,1,0}.
        int[] arr = new int[SENSORS.length];
        int i = 0;
        for (int sensorId : SENSORS) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorId);
            if (sensor == null) {
                arr[i] = 0;
            } else {
                arr[i] = 1;
            }
            i ++;
        }
        return arr;
    }
}
