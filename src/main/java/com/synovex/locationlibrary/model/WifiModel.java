/*
 * Decodes the WiFi section of a site file into two lists of fingerprints, one for discrete points
 * and one for points along paths. readWifiBuffer reads the point block and then the path block
 * from the same buffer, in that order, advancing its position with each field read. Each
 * fingerprint is a WifiFeature that maps MAC text to RSSI. Repeated calls append to the existing
 * lists rather than replacing them.
 */
package com.synovex.locationlibrary.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wifi指纹定位数据模型
 * */
public class WifiModel {
    private static final String TAG = "WifiModel";
    /**
     * Fingerprints with absolute x and y coordinates, filled by the first block of readWifiBuffer.
     */
    List<WifiFeature> wifiPointList = null;
    /**
     * Fingerprints located by an offset along a path, filled by the second block.
     */
    List<WifiFeature> wifiPathList = null;

    public WifiModel() {
        wifiPointList = new ArrayList<>();
        wifiPathList = new ArrayList<>();
    }

    public List<WifiFeature> getWifiPointList() {
        return wifiPointList;
    }

    public List<WifiFeature> getWifiPathList() {
        return wifiPathList;
    }

    /*
     * 根据站点文件中wifi数据节的ByteBuffer对象，获取station中wifi离散点指纹以及wifi路径点指纹信息。
     * */
    public void readWifiBuffer(ByteBuffer wifiBuff){
        // Point record layout: pathId (1 byte), x (4), y (4), featureCount (4), then featureCount
        // × (6-byte MAC + 4-byte RSSI); for example, 3 features give 13 + 30 = 43 bytes.
        int pointCount = wifiBuff.getInt();
        Log.e(TAG, "wifi pointCount = " + pointCount);

        for (int i = 0; i < pointCount; ++i){
            WifiFeature tmpFeature = new WifiFeature();
            tmpFeature.setFeatureVector(new HashMap<String, Double>());

            // The byte is sign-extended, so values above 127 read as negative path IDs.
            int pathId = wifiBuff.get();
            tmpFeature.setPathId(pathId);
            float x = wifiBuff.getFloat();
            tmpFeature.setX(x);
            float y = wifiBuff.getFloat();
            tmpFeature.setY(y);
            int featureCount = wifiBuff.getInt();

            for (int j = 0; j < featureCount; ++j){
                // Each of the six bytes is formatted as two lowercase hex digits; Formatter treats
                // negative Byte values as unsigned for %x, so a byte of -1 gives "ff".
                String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                        wifiBuff.get(), wifiBuff.get(), wifiBuff.get(),
                        wifiBuff.get(), wifiBuff.get(), wifiBuff.get());
                float rssi = wifiBuff.getFloat();
                // If a MAC repeats inside one record, the later RSSI overwrites the earlier one.
                tmpFeature.getFeatureVector().put(mac, (double)rssi);
                Log.e(TAG, "wifi point:" + String.format("%s,%s,%s,%s,%s,%f",
                        pathId, x, y, featureCount, mac, tmpFeature.getRssiFromHashMap(mac)));
            }
            wifiPointList.add(tmpFeature);
        }

        // Path block layout: pathCount, then for each path a pathId byte, a point count, and
        // points made of an offset float, a feature count and features.
        int pathCount = wifiBuff.getInt();
        Log.e(TAG, "wifi pathCount = " + pathCount);

        for (int i = 0; i < pathCount; ++i){
            int pathId = wifiBuff.get();
            // Reuses pointCount for the number of points on this path.
            pointCount = wifiBuff.getInt();

            for (int j = 0; j < pointCount; ++j){
                WifiFeature tmpFeature = new WifiFeature();
                tmpFeature.setPathId(pathId);
                tmpFeature.setFeatureVector(new HashMap<String, Double>());
                // Path points store only the offset along the path; x and y stay at 0.
                float xOffSet = wifiBuff.getFloat();
                tmpFeature.setOffset(xOffSet);
                int featureCount = wifiBuff.getInt();

                for (int k = 0; k < featureCount; ++k){
                    String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                            wifiBuff.get(), wifiBuff.get(), wifiBuff.get(),
                            wifiBuff.get(), wifiBuff.get(), wifiBuff.get());
                    float rssi = wifiBuff.getFloat();
                    tmpFeature.getFeatureVector().put(mac, (double)rssi);
                    Log.e(TAG, "wifi path:" + String.format("%s,%s,%s,%s",
                            pathId, featureCount, mac, tmpFeature.getRssiFromHashMap(mac)));
                }
                wifiPathList.add(tmpFeature);
            }
        }
    }



    /**
     * One fingerprint: a path ID, either x/y or an offset, and a map from MAC text to RSSI.
     */
    class WifiFeature{
        private int pathId;
        private double x;
        private double y;
        private double offset;
        private Map<String, Double> featureVector;

        public int getPathId() {
            return pathId;
        }

        public void setPathId(int pathId) {
            this.pathId = pathId;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public double getOffset() {
            return offset;
        }

        public void setOffset(double offset) {
            this.offset = offset;
        }

        public Map<String, Double> getFeatureVector() {
            return featureVector;
        }

        public void setFeatureVector(Map<String, Double> featureVector) {
            this.featureVector = featureVector;
        }

        /**
         * Scans the entries linearly for an exact MAC match and returns -1 if none is found, so a
         * stored RSSI of -1 cannot be told apart from a missing MAC.
         */
        public double getRssiFromHashMap(String bssid){
            for (Map.Entry<String, Double> entry : featureVector.entrySet()){
                if (entry.getKey().equals(bssid)){
                    return entry.getValue();
                }
            }
            return -1;
        }
    }
}
