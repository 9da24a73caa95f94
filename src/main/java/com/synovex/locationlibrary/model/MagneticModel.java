/*
 * Parses the magnetic section of a region file into per-path groups of magnetic features.
 * readMagneticBuffer reads a count, then for each group a one-byte path id, a feature count and
 * that many fixed 28-byte feature records, building one Magnetic per group with its
 * MagneticFeature list. The groups accumulate in magneticList, and getMagnetic later finds a group
 * by path id, the same id space the path section uses. Reading twice into one instance appends the
 * second section's groups after the first.
 */
package com.synovex.locationlibrary.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 地磁数据模型
 */

public class MagneticModel {
    private static final String TAG = "MagneticModel";

    List<Magnetic> magneticList = null;

    public MagneticModel() {
        magneticList = new ArrayList<>();
    }

    /**
     * Expects the slice to start at the group count; data shorter than the counts promise ends in
     * a BufferUnderflowException that is not caught here.
     */
    public void readMagneticBuffer(ByteBuffer magBuff) {
        // Each group takes 5 + 28 × featureCount bytes, so a group with two features takes 5 + 56
        // = 61 bytes.
        int count = magBuff.getInt();
        Log.e(TAG, "magnetic count = " + count);
        for (int i = 0; i < count; i++) {
            Magnetic magnetic = new Magnetic();
            // Signed byte read, so path ids above 127 become negative; getMagnetic compares
            // against this widened value.
            int pathId = magBuff.get();
            magnetic.setPathId(pathId);
            // The count is kept on the Magnetic and also drives the loop, so after parsing it
            // equals the list size.
            int featureCount = magBuff.getInt();
            magnetic.setFeatureCount(featureCount);
            for (int j = 0; j < featureCount; j++) {

                MagneticFeature magneticFeature = new MagneticFeature();
                // Feature layout: four floats (16 bytes), four one-byte type codes (4), then x and
                // y floats (8), 28 bytes in all; the floats widen to the double fields.
                float norm = magBuff.getFloat();
                magneticFeature.setNorm(norm);
                float mY = magBuff.getFloat();
                magneticFeature.setMagneticFieldY(mY);
                float mZ = magBuff.getFloat();
                magneticFeature.setMagneticFieldZ(mZ);

                float inc = magBuff.getFloat();
                magneticFeature.setInclination(inc);
                // Type codes are signed single bytes, stored unchanged.
                int normType = magBuff.get();
                magneticFeature.setNormType(normType);
                int mYType = magBuff.get();
                magneticFeature.setMagneticFieldYType(mYType);
                int mZType = magBuff.get();
                magneticFeature.setMagneticFieldZType(mZType);
                int incType = magBuff.get();
                magneticFeature.setInclinationType(incType);
                float x = magBuff.getFloat();
                magneticFeature.setX(x);
                float y = magBuff.getFloat();
                magneticFeature.setY(y);
                magnetic.addMagneticFeature(magneticFeature
                );
                // Logged once per feature with its group's path id.
                Log.e(TAG, "magnetic:" + String.format("%s,%f,%f,%f,%f,%s,%s,%s,%s,%f,%f", pathId, norm, mY, mZ, inc,
                        normType,
                        mYType, mZType, incType, x, y));
            }

            // The group is added only after all its features are read, so a partial group is never
            // listed.
            magneticList.add(magnetic);
        }
    }

    /**
     * One group of features sharing a path id; featureCount is the count read from the file.
     */
    class Magnetic {
        private int pathId = 0;
        private int featureCount = 0;
        /**
         * Created empty by the constructor; setMagneticFeatureList replaces it wholesale while
         * addMagneticFeature appends.
         */
        List<MagneticFeature> magneticFeatureList = null;

        public Magnetic() {
            magneticFeatureList = new ArrayList<>();
        }

        public int getPathId() {
            return pathId;
        }

        public void setPathId(int pathId) {
            this.pathId = pathId;
        }

        public int getFeatureCount() {
            return featureCount;
        }

        public void setFeatureCount(int featureCount) {
            this.featureCount = featureCount;
        }

        public List<MagneticFeature> getMagneticFeatureList() {
            return magneticFeatureList;
        }

        public void setMagneticFeatureList(List<MagneticFeature> magneticFeatureList) {
            this.magneticFeatureList = magneticFeatureList;
        }

        public void addMagneticFeature(MagneticFeature magneticFeature) {
            magneticFeatureList.add(magneticFeature);
        }

        @Override
        public String toString() {
            return "Magnetic{" +
                    "pathId=" + pathId +
                    ", featureCount=" + featureCount +
                    ", magneticFeatureList=" + magneticFeatureList +
                    '}';
        }
    }

    /**
     * One magnetic feature point: four measured values, a type code for each, and an x/y position.
     */
    class MagneticFeature {
        private double norm = 0;
        private double magneticFieldY = 0;
        private double magneticFieldZ = 0;
        private double inclination = 0;
        private int normType;
        private int magneticFieldYType;
        private int magneticFieldZType;
        private int inclinationType;
        private double x;
        private double y;

        public double getNorm() {
            return norm;
        }

        public void setNorm(double norm) {
            this.norm = norm;
        }

        public double getMagneticFieldY() {
            return magneticFieldY;
        }

        public void setMagneticFieldY(double magneticFieldY) {
            this.magneticFieldY = magneticFieldY;
        }

        public double getMagneticFieldZ() {
            return magneticFieldZ;
        }

        public void setMagneticFieldZ(double magneticFieldZ) {
            this.magneticFieldZ = magneticFieldZ;
        }

        public double getInclination() {
            return inclination;
        }

        public void setInclination(double inclination) {
            this.inclination = inclination;
        }

        public int getNormType() {
            return normType;
        }

        public void setNormType(int normType) {
            this.normType = normType;
        }

        public int getMagneticFieldYType() {
            return magneticFieldYType;
        }

        public void setMagneticFieldYType(int magneticFieldYType) {
            this.magneticFieldYType = magneticFieldYType;
        }

        public int getMagneticFieldZType() {
            return magneticFieldZType;
        }

        public void setMagneticFieldZType(int magneticFieldZType) {
            this.magneticFieldZType = magneticFieldZType;
        }

        public int getInclinationType() {
            return inclinationType;
        }

        public void setInclinationType(int inclinationType) {
            this.inclinationType = inclinationType;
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

        @Override
        public String toString() {
            return "MagneticFeature{" +
                    "norm=" + norm +
                    ", magneticFieldY=" + magneticFieldY +
                    ", magneticFieldZ=" + magneticFieldZ +
                    ", inclination=" + inclination +
                    ", normType=" + normType +
                    ", magneticFieldYType=" + magneticFieldYType +
                    ", magneticFieldZType=" + magneticFieldZType +
                    ", inclinationType=" + inclinationType +
                    ", x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    public List<Magnetic> getMagneticList() {
        return magneticList;
    }

    /**
     * Returns the first group with a matching id, or null when none matches; with duplicate ids,
     * later groups are never returned.
     */
    public Magnetic getMagnetic(int pathId) {
        for (Magnetic magnetic : magneticList) {
            if (magnetic.getPathId() == pathId)
                return magnetic;
        }

        return null;
    }
}
